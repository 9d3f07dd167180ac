/*
 * Runs a tone from the shadowed microphone through AndroidAudioDevice's recording and playback and
 * measures what reaches the Audio shadow.
 */
package org.torvovan.client;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torvovan.AndroidAudioDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio.class)
public class GSMCodecTest {

	/** Records three frames of a tone, GSM-encoded, and plays them back decoded. */
	private short[] roundTrip(int amplitude) {
		Audio.played.clear();
		Audio.microphone(amplitude);
		AndroidAudioDevice dsp = new AndroidAudioDevice(RuntimeEnvironment.getApplication());
		// Three frames of 325 bytes are recorded, then played in the same order; the third frame
		// played is the one measured.
		byte[][] frames = new byte[3][325];
		dsp.startRecording();
		for (byte[] f : frames)
			dsp.record(f);
		dsp.stopRecording();
		dsp.startPlaying();
		for (byte[] f : frames)
			dsp.play(f);
		dsp.stopPlaying();
		assertEquals(3, Audio.played.size());
		return Audio.played.get(2);
	}

	@Test
	public void toneKeepsItsEnergyAndSilenceStaysSilent() {
		// The input RMS of a sine with amplitude 8000 is 8000/√2, about 5657.
		double in = 8000 / Math.sqrt(2);
		double out = Audio.rms(roundTrip(8000));
		System.out.println("tone rms in " + in + " out " + out);
		// The output may differ from the input by at most 25%, so the RMS must lie between about
		// 4243 and 7071.
		assertEquals(1.0, out / in, 0.25);
		assertTrue(Audio.rms(roundTrip(0)) < 50);
	}
}
