/*
 * JNI glue of org.torvovan.GSMCodec over libgsm's GSM 06.10 codec. One call carries 200 ms of
 * 8000 Hz mono audio: 1600 samples, ten GSM frames packed in WAV49 pairs of 65 bytes, 325 bytes.
 * The encoder and decoder handles live in GSMCodec's long fields "encoder" and "decoder".
 */
#include <jni.h>
#include <stdint.h>
#include <gsm.h>

#define FRAMES  10
#define SAMPLES 160

static jfieldID field(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
}

static gsm handle(JNIEnv *env, jobject obj, const char *name)
{
	return (gsm) (intptr_t) (*env)->GetLongField(env, obj, field(env, obj, name));
}

/* Makes the named handle unless it is already set. */
static void create(JNIEnv *env, jobject obj, const char *name)
{
	int wav49 = 1;
	gsm g;

	if (handle(env, obj, name) != NULL)
		return;
	g = gsm_create();
	gsm_option(g, GSM_OPT_WAV49, &wav49);
	(*env)->SetLongField(env, obj, field(env, obj, name), (jlong) (intptr_t) g);
}

JNIEXPORT void JNICALL Java_org_torvovan_GSMCodec_jni_1gsm_1create(JNIEnv *env, jobject obj)
{
	create(env, obj, "encoder");
	create(env, obj, "decoder");
}

/* WAV49 encoding writes a pair as 32 then 33 bytes. */
JNIEXPORT void JNICALL Java_org_torvovan_GSMCodec_jni_1gsm_1encode(JNIEnv *env, jobject obj,
		jshortArray src, jbyteArray dst)
{
	gsm g = handle(env, obj, "encoder");
	jshort *in = (*env)->GetShortArrayElements(env, src, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
	int i, pos = 0;

	for (i = 0; i < FRAMES; i++) {
		gsm_encode(g, (gsm_signal *) in + i * SAMPLES, (gsm_byte *) out + pos);
		pos += (i % 2) ? 33 : 32;
	}
	(*env)->ReleaseByteArrayElements(env, dst, out, 0);
	(*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
}

/* WAV49 decoding reads a pair as 33 then 32 bytes. */
JNIEXPORT void JNICALL Java_org_torvovan_GSMCodec_jni_1gsm_1decode(JNIEnv *env, jobject obj,
		jbyteArray src, jshortArray dst)
{
	gsm g = handle(env, obj, "decoder");
	jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
	jshort *out = (*env)->GetShortArrayElements(env, dst, NULL);
	int i, pos = 0;

	for (i = 0; i < FRAMES; i++) {
		gsm_decode(g, (gsm_byte *) in + pos, (gsm_signal *) out + i * SAMPLES);
		pos += (i % 2) ? 32 : 33;
	}
	(*env)->ReleaseShortArrayElements(env, dst, out, 0);
	(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_org_torvovan_GSMCodec_jni_1gsm_1destroy(JNIEnv *env, jobject obj)
{
	gsm e = handle(env, obj, "encoder"), d = handle(env, obj, "decoder");

	if (e != NULL)
		gsm_destroy(e);
	if (d != NULL)
		gsm_destroy(d);
}
