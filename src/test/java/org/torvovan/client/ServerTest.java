/*
 * Base class that starts a fresh server on a free port before each test and stops it afterwards.
 * account() writes the app's settings to reach that server, connected() logs the app in through
 * its menu, and peer() starts a second ClientService that logs in by messages and records the
 * events it sends back. The server's password map must hold an email before that user can log in.
 */
package org.torvovan.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.torvovan.FRNMap;

import stubs.FrnServer;

/** Tests against the server stand-in, run in this JVM on a free port for each test. */
public abstract class ServerTest {
	protected FrnServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks for a free port; server.port() reports the port actually bound, which
		// account() and peer() use.
		server = new FrnServer(0, 10025, Arrays.asList("Lobby", "Net 1"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Gives the app's user an account and the settings to reach the stand-in. */
	protected void account(String callsign, String email) {
		// The app logs in with its email and "secret", so the server's map must hold the same
		// pair.
		server.passwords.put(email, "secret");
		ClientHost.pref("Callsign", callsign);
		ClientHost.pref("Name", "Op");
		ClientHost.pref("Email", email);
		ClientHost.pref("Password", "secret");
		ClientHost.pref("City", "Town");
		ClientHost.pref("ServerHost", "localhost:" + server.port());
		ClientHost.pref("DefaultChannel", "Lobby");
	}

	/** Starts the app and connects it from its menu. */
	protected ClientHost connected() {
		account("K1ABC", "k1abc@example.org");
		ClientHost h = ClientHost.start();
		ClientHost.select(h.activity, R.id.menu_connect);
		// One user in the list means only the app itself has joined Lobby.
		ClientHost.waitFor(() -> h.activity.getTitle().toString().endsWith(":Lobby") && h.users().getCount() == 1);
		return h;
	}

	/**
	 * A second client on the channel: a ClientService of its own with its own Protocol, driven by
	 * messages as the app drives its service. Its events are kept in the list.
	 */
	protected ClientService peer(String callsign, List<Message> events) throws Exception {
		server.passwords.put(callsign + "@example.org", "peer");
		ClientService svc = Robolectric.setupService(ClientService.class);
		FRNMap u = new FRNMap();
		u.put("ON", callsign + ", Peer");
		u.put("EA", callsign + "@example.org");
		u.put("BC", "Crosslink");
		u.put("CT", "Port - Pier");
		u.put("NN", "Nowhere");
		u.put("DS", "second client");
		u.put("PW", "peer");
		Bundle b = new Bundle();
		b.putString("host", "localhost");
		b.putInt("port", server.port());
		b.putString("channel", "Lobby");
		Message m = Message.obtain(null, ClientService.MSG_CONNECT, u);
		m.setData(b);
		// Replies are handled on the main looper, so they arrive only while idle() or waitFor()
		// runs it. Message.obtain(msg) copies each one, because the looper recycles the original
		// after handleMessage.
		m.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				events.add(Message.obtain(msg));
			}
		});
		svc.server_msg.send(m);
		// myId is set once the peer's login has finished, so callers get a peer that is already on
		// the channel.
		ClientHost.waitFor(() -> svc.frnprotocol.myId != null);
		return svc;
	}

	protected ClientService peer(String callsign) throws Exception {
		return peer(callsign, new CopyOnWriteArrayList<>());
	}

	protected static void send(ClientService svc, int what, int arg1) throws Exception {
		// The value travels in arg1; for example, status 2 with MSG_SET_STATUS.
		svc.server_msg.send(Message.obtain(null, what, arg1, 0));
	}
}
