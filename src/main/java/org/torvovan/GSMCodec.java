/*
 * Wraps a native GSM codec loaded from the gsm library: create sets it up, encode and decode pass
 * the arrays straight to native code, and destroy tears it down and zeroes the two long fields.
 */
package org.torvovan;

/**
 * 	GSM wrapper class. Keeps shared state to the native jni calls.
 */
public class GSMCodec {
	private final static String LOG_TAG = "GSMCodec";

	private long    encoder             = 0;
	private long    decoder             = 0;

	static {
		System.loadLibrary("gsm");
	}

	/**
	 *  Constructors/Destructors
	 */
	public void create() {
		// Native setup runs unless both fields are already nonzero.
		if(encoder == 0 || decoder == 0) { 
			jni_gsm_create();
		}
	}

	public void encode(short[] src, byte[] dst) {
		jni_gsm_encode(src,dst);
	}

	public void decode(byte[] src, short[] dst) {
		jni_gsm_decode(src,dst);
	}

	public void destroy() {
		jni_gsm_destroy();
		encoder = 0;
		decoder = 0;
	}

	@Override
	protected void finalize() throws Throwable {
		// Teardown here runs only when both fields are nonzero, so an earlier destroy call is not
		// repeated.
		if(encoder != 0 && decoder != 0) {
			destroy();
		}
	}
	
	/**
	 *  JNI Library
	 */
	private native void jni_gsm_create();
	private native void jni_gsm_encode(short[] src, byte[] dst);
	private native void jni_gsm_decode(byte[] src, short[] dst);
	private native void jni_gsm_destroy();

}
