/*
 * Keeps a copy of every buffer the app writes to AudioTrack in the shared list played, and gives
 * AudioRecord an endless 440 Hz sine paced in real time. Tests clear played, set the microphone,
 * run the app, then compare what went in and what came out with rms().
 */
package org.torvovan.client;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's speaker and microphone. As AudioTrack's shadow it keeps the samples that the app
 * writes; microphone() feeds AudioRecord with a tone, 200 ms a read in real time as a microphone
 * gives it.
 */
@Implements(AudioTrack.class)
public class Audio extends ShadowAudioTrack {
	public static final List<short[]> played = new CopyOnWriteArrayList<>();

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// The slice is copied so that a later reuse of the caller's buffer can't change the
		// samples kept here.
		played.add(Arrays.copyOfRange(data, offset, offset + size));
		return size;
	}

	/** A 440 Hz tone of the given amplitude. */
	public static void microphone(int amplitude) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n++ / 8000));
				// At 8000 samples a second, 8 samples make a millisecond, so a 1600-sample read
				// sleeps 200 ms; n is never reset, so the sine's phase carries on across reads.
				try { Thread.sleep(size / 8); } catch (InterruptedException e) { }
				return size;
			}
		});
	}

	public static double rms(short[] samples) {
		double sum = 0;
		for (short s : samples)
			sum += (double) s * s;
		// For a sine of amplitude A this gives about A/√2, so 8000 yields about 5657; an empty
		// array gives NaN, since it divides 0 by 0.
		return Math.sqrt(sum / samples.length);
	}
}
