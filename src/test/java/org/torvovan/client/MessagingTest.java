/*
 * Drives MessagingActivity over a live connection with one or two peer services. The main screen
 * opens the messaging screen, either from the menu (channel tab) or by a long press on a user
 * (that user's tab). The test types into the current tab and presses Send, then compares the tab's
 * lines with the EVT_TEXT events that peers receive. Received messages are also checked as toasts,
 * and the test checks that they survive leaving the screen and the sender's disconnect.
 */
package org.torvovan.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.torvovan.FRNMap;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends ServerTest {

	static TabHost tabs(ActivityController<MessagingActivity> m) {
		return (TabHost) m.get().findViewById(android.R.id.tabhost);
	}

	/** Types the text into the tab on screen and presses its Send button. */
	static void send(ActivityController<MessagingActivity> m, String text) {
		// Only the tab on screen is used; its compose box and Send button belong to that tab's
		// content view.
		View tab = tabs(m).getCurrentView();
		((EditText) tab.findViewById(R.id.msgcompose)).setText(text);
		tab.findViewById(R.id.msgsend).performClick();
		ClientHost.idle();
	}

	/** The lines that the tab on screen shows. */
	static List<String> lines(ActivityController<MessagingActivity> m) {
		// Every child of the messages layout is expected to be a TextView holding one line.
		LinearLayout l = (LinearLayout) tabs(m).getCurrentView().findViewById(R.id.messages);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++)
			r.add(((TextView) l.getChildAt(i)).getText().toString());
		return r;
	}

	/**
	 * Keeps only the text events, marking a broadcast with "A " and a private message with "P ",
	 * so "hello all" sent to everyone becomes "A hello all".
	 */
	static List<String> texts(List<Message> events) {
		List<String> r = new ArrayList<>();
		for (Message e : events)
			if (e.what == ClientService.EVT_TEXT)
				r.add((e.getData().getBoolean("broadcast") ? "A " : "P ") + e.getData().getString("body"));
		return r;
	}

	ActivityController<MessagingActivity> messages(ClientHost h) {
		ActivityController<MessagingActivity> m = h.open(MessagingActivity.class);
		// Tabs appear only after the activity has its data, so the test waits for at least one tab
		// before using it.
		ClientHost.waitFor(() -> tabs(m).getTabWidget().getTabCount() > 0);
		return m;
	}

	@Test
	public void broadcastFromTheChannelTab() throws Exception {
		ClientHost h = connected();
		List<Message> peerEvents = new CopyOnWriteArrayList<>();
		peer("K2XYZ", peerEvents);
		ClientHost.waitFor(() -> h.users().getCount() == 2);
		assertTrue(ClientHost.select(h.activity, R.id.menu_messages));
		ActivityController<MessagingActivity> m = messages(h);
		// An empty tag marks the channel tab.
		assertEquals("", tabs(m).getCurrentTabTag());
		// Whitespace alone must send nothing; the later assert expects the peer to have exactly
		// one text event.
		send(m, "   ");
		send(m, "hello all");
		ClientHost.waitFor(() -> lines(m).contains("K1ABC, Op: hello all"));
		ClientHost.waitFor(() -> !texts(peerEvents).isEmpty());
		assertEquals(List.of("A hello all"), texts(peerEvents));
	}

	@Test
	public void privateFromAPeersTab() throws Exception {
		ClientHost h = connected();
		List<Message> peerEvents = new CopyOnWriteArrayList<>(), otherEvents = new CopyOnWriteArrayList<>();
		peer("K2XYZ", peerEvents);
		peer("K3QRS", otherEvents);
		ClientHost.waitFor(() -> h.users().getCount() == 3);
		ListView list = h.users();
		// The long press is fired straight through the listener on row 1 with no view, which
		// selects the first peer.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ActivityController<MessagingActivity> m = messages(h);
		FRNMap peer = (FRNMap) list.getItemAtPosition(1);
		assertEquals("K2XYZ, Peer", peer.get("ON"));
		// A peer's tab is tagged with that user's ID.
		assertEquals(peer.get("ID"), tabs(m).getCurrentTabTag());
		send(m, "just you");
		ClientHost.waitFor(() -> !texts(peerEvents).isEmpty());
		assertEquals(List.of("P just you"), texts(peerEvents));
		// The half second gives a message sent to the wrong user time to arrive before the assert
		// that K3QRS got none.
		Thread.sleep(500);
		assertTrue(texts(otherEvents).isEmpty());
	}

	@Test
	public void receivedMessagesToastAndFillTheScreen() throws Exception {
		ClientHost h = connected();
		ClientService peer = peer("K2XYZ");
		ClientHost.waitFor(() -> h.users().getCount() == 2);
		// The second line is longer than 1024 bytes.
		String longer = "x".repeat(1500);
		for (String body : List.of("good morning", longer)) {
			Bundle b = new Bundle();
			b.putString("to", "");
			b.putString("body", body);
			// An empty "to" makes this a broadcast, which the app shows as "Broadcast message from
			// …".
			Message msg = Message.obtain(null, ClientService.MSG_SEND_TXT);
			msg.setData(b);
			peer.server_msg.send(msg);
			// Toasts are matched by text, so each body must be found among all toasts shown so
			// far, not only the latest.
			ClientHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
					.anyMatch(t -> ClientHost.text(t).equals("Broadcast message from K2XYZ, Peer: " + body)));
		}
		List<String> shown = List.of("K2XYZ, Peer: good morning", "K2XYZ, Peer: " + longer);
		assertTrue(ClientHost.select(h.activity, R.id.menu_messages));
		ActivityController<MessagingActivity> m = messages(h);
		assertEquals(shown, lines(m));
		// The test returns to the main screen before the status change, so the main screen is the
		// one updating the icon.
		h.back(m);
		send(peer, ClientService.MSG_SET_STATUS, 1);
		ClientHost.waitFor(() -> h.icon(1) == R.drawable.xp);
		// Messages from a sender who has left keep the sender's name.
		send(peer, ClientService.MSG_DISCONNECT, 0);
		ClientHost.waitFor(() -> h.users().getCount() == 1);
		assertTrue(ClientHost.select(h.activity, R.id.menu_messages));
		assertEquals(shown, lines(messages(h)));
	}
}
