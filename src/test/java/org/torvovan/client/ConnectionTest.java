/*
 * Connects the app through its menu to the local server that ServerTest runs, then checks what the
 * user sees: the title, toasts, the notification, user-list icons, PTT state and the channel and
 * status dialogs. Most tests begin with connected() and then poll with waitFor, because the
 * server's answers arrive on the app's threads.
 */
package org.torvovan.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvovan.FRNMap;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ServerTest {

	@Test
	public void connectsAndSendsTheDefaultStatus() {
		// The status is stored before connecting, so the app logs in with status 1; the PTT
		// assertion below depends on that status.
		ClientHost.pref("DefaultStatus", "1");
		ClientHost h = connected();
		assertEquals("localhost:" + server.port() + ":Lobby", h.activity.getTitle().toString());
		// The first toast shown after login is the channel's welcome, in the app's own channel
		// view.
		Toast t = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(0);
		assertEquals("Lobby: Welcome to Lobby, K1ABC, Op", ClientHost.text(t));
		Notification n = shadowOf(h.service).getLastForegroundNotification();
		assertEquals("Connected to localhost:" + server.port(), n.tickerText.toString());
		assertFalse(shadowOf(h.service).isForegroundStopped());
		// The icon is polled for because it changes only after the server sends back the user list
		// with the status.
		ClientHost.waitFor(() -> h.icon(0) == R.drawable.pp);
		assertFalse(h.activity.findViewById(R.id.pttButton).isEnabled());
	}

	@Test
	public void refusedLoginToastsTheAnswer() {
		account("K1ABC", "k1abc@example.org");
		ClientHost.pref("Password", "wrong");
		ClientHost h = ClientHost.start();
		ClientHost.select(h.activity, R.id.menu_connect);
		// The refusal is expected to reach the user as the exact text "Wrong password"; afterwards
		// Connect must become usable again.
		ClientHost.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
		ClientHost.waitFor(() -> ClientHost.menu(h.activity).findItem(R.id.menu_connect).isEnabled());
		assertEquals("Not connected", h.activity.getTitle().toString());
	}

	@Test
	public void userListFollowsTheServer() throws Exception {
		ClientService peer = peer("K2XYZ");
		account("K1ABC", "k1abc@example.org");
		ClientHost h = ClientHost.start();
		ClientHost.select(h.activity, R.id.menu_connect);
		// The screen has yet to run when the server sends the same list again: it must still
		// show the list it was handed.
		Protocol p = h.service.frnprotocol;
		// spin is used instead of waitFor so that the main thread does not run and the screen has
		// not yet taken the first list when the second one arrives.
		spin(() -> p.myId != null);
		ArrayList<FRNMap> first = p.userlist;
		peer.frnprotocol.doFRNSetStatus(0);
		// The check compares references: it passes once the protocol holds a different list object
		// than first.
		spin(() -> p.userlist != first);
		ClientHost.waitFor(() -> h.users().getCount() == 2);
		assertEquals("K2XYZ, Peer", ((FRNMap) h.users().getItemAtPosition(0)).get("ON"));
		assertEquals(R.drawable.xa, h.icon(0));
		send(peer, ClientService.MSG_SET_STATUS, 2);
		ClientHost.waitFor(() -> h.icon(0) == R.drawable.xi);
		send(peer, ClientService.MSG_DISCONNECT, 0);
		ClientHost.waitFor(() -> h.users().getCount() == 1);
	}

	/** Waits for the app's threads without running the main thread. */
	static void spin(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 500 times, 10 ms apart, which is about five seconds; the final assert
		// fails if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void pickedChannelIsSavedAndJoined() {
		ClientHost h = connected();
		assertTrue(ClientHost.select(h.activity, R.id.menu_channel));
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The two rows are the server's channels, "Lobby" and "Net 1".
		assertEquals(2, rows.getCount());
		assertEquals("Net 1", rows.getItemAtPosition(1).toString());
		ClientHost.pick(1);
		ClientHost.waitFor(() -> h.activity.getTitle().toString().equals("localhost:" + server.port() + ":Net 1"));
		assertEquals("Net 1", PreferenceManager.getDefaultSharedPreferences(h.activity).getString("DefaultChannel", ""));
	}

	@Test
	public void statusIsSavedSentAndGatesPtt() {
		ClientHost h = connected();
		assertTrue(h.activity.findViewById(R.id.pttButton).isEnabled());
		assertTrue(ClientHost.select(h.activity, R.id.menu_status));
		// Row 2 is stored as "2" and turns the PTT off at once, without waiting; the icon changes
		// only after the server round trip.
		ClientHost.pick(2);
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(h.activity).getString("DefaultStatus", ""));
		assertFalse(h.activity.findViewById(R.id.pttButton).isEnabled());
		ClientHost.waitFor(() -> h.icon(0) == R.drawable.pi);
	}

	@Test
	public void disconnectClearsTheScreen() {
		ClientHost h = connected();
		assertTrue(ClientHost.select(h.activity, R.id.menu_disconnect));
		ClientHost.waitFor(() -> h.users().getCount() == 0);
		assertEquals("Not connected", h.activity.getTitle().toString());
		assertEquals("Idle", ((TextView) h.activity.findViewById(R.id.nowTalking)).getText().toString());
		assertTrue(shadowOf(h.service).isForegroundStopped());
		Menu m = ClientHost.menu(h.activity);
		assertTrue(m.findItem(R.id.menu_connect).isEnabled());
		assertFalse(m.findItem(R.id.menu_disconnect).isEnabled());
	}
}
