/*
 * Runs a second client against the app with the Audio shadow as both microphone and speaker. The
 * test checks that the app plays a peer's voice at the tone's level, that absent status blocks
 * both listening and PTT, and how the PTT button and talker bar change colour while the app or the
 * peer is transmitting.
 */
package org.torvovan.client;

import static org.junit.Assert.*;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio.class)
public class VoiceTest extends ServerTest {
	/**
	 * The RMS of the 8000-amplitude microphone sine, about 5657, against which played buffers are
	 * compared.
	 */
	static final double TONE = 8000 / Math.sqrt(2);
	ClientHost h;
	ImageButton ptt;
	TextView bar;

	@Before
	public void twoClients() {
		// The microphone is set before connecting, so any recording the app starts already reads
		// the tone.
		Audio.microphone(8000);
		h = connected();
		ptt = (ImageButton) h.activity.findViewById(R.id.pttButton);
		bar = (TextView) h.activity.findViewById(R.id.nowTalking);
	}

	static PorterDuffColorFilter filter(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	int barColor() {
		return ((ColorDrawable) bar.getBackground()).getColor();
	}

	@Test
	public void hearsAnotherClient() throws Exception {
		ClientService peer = peer("K2XYZ");
		ClientHost.waitFor(() -> h.users().getCount() == 2);
		Audio.played.clear();
		send(peer, ClientService.MSG_START_TX, 0);
		ClientHost.waitFor(() -> bar.getText().toString().equals("K2XYZ, Peer"));
		// The talker bar turns red while another user is talking, and the PTT button is disabled.
		assertEquals(0xFFFF0000, barColor());
		assertFalse(ptt.isEnabled());
		ClientHost.waitFor(() -> Audio.played.size() >= 3);
		// The third played buffer must keep the tone's level within 25%.
		assertEquals(1.0, Audio.rms(Audio.played.get(2)) / TONE, 0.25);
		send(peer, ClientService.MSG_STOP_TX, 0);
		ClientHost.waitFor(() -> bar.getText().toString().equals("Idle"));
		assertEquals(0xFF00FF00, barColor());
		assertTrue(ptt.isEnabled());
		assertEquals(filter(0xFF00FF00), ptt.getColorFilter());
	}

	@Test
	public void absentHearsNothingAndGetsNoPtt() throws Exception {
		ClientHost.select(h.activity, R.id.menu_status);
		ClientHost.pick(2);
		ClientService peer = peer("K2XYZ");
		// The test waits until the app's own status is 2 as well as for the peer, so the
		// transmission starts after the status change.
		ClientHost.waitFor(() -> h.users().getCount() == 2 && h.service.frnprotocol.myStatus == 2);
		Audio.played.clear();
		send(peer, ClientService.MSG_START_TX, 0);
		ClientHost.waitFor(() -> bar.getText().toString().equals("K2XYZ, Peer"));
		// The transmission is held for a second, so any audio the app would play has time to
		// arrive before the check that nothing was played.
		Thread.sleep(1000);
		send(peer, ClientService.MSG_STOP_TX, 0);
		ClientHost.waitFor(() -> bar.getText().toString().equals("Idle"));
		assertTrue(Audio.played.isEmpty());
		assertFalse(ptt.isEnabled());
	}

	@Test
	public void talksWithPtt() throws Exception {
		List<Message> events = new CopyOnWriteArrayList<>();
		peer("K2XYZ", events);
		ClientHost.waitFor(() -> h.users().getCount() == 2);
		Audio.played.clear();
		ptt.performClick();
		// Yellow appears at once on the click; red follows once the transmission is under way.
		assertEquals(filter(0xFFFFFF00), ptt.getColorFilter());
		ClientHost.waitFor(() -> filter(0xFFFF0000).equals(ptt.getColorFilter()));
		ClientHost.waitFor(() -> Audio.played.size() >= 3);
		assertEquals(1.0, Audio.rms(Audio.played.get(2)) / TONE, 0.25);
		ptt.performClick();
		assertEquals(filter(0xFF00FF00), ptt.getColorFilter());
		// The second click ends the transmission; the peer must see an EVT_VOICE event whose obj
		// is null, and the app must leave its talking state with the green filter back.
		ClientHost.waitFor(() -> events.stream().anyMatch(m -> m.what == ClientService.EVT_VOICE && m.obj == null));
		ClientHost.waitFor(() -> !h.activity.isTalking);
		assertEquals(filter(0xFF00FF00), ptt.getColorFilter());
	}
}
