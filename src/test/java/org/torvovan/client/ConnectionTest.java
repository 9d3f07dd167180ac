package org.torvovan.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.FrnServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	FrnServer server;

	@Before
	public void startServer() throws Exception {
		server = new FrnServer(0, 10025, Arrays.asList("Lobby", "Net 1"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void connects() throws Exception {
		server.passwords.put("k1abc@example.org", "123456");
		ClientHost.pref("Callsign", "K1ABC");
		ClientHost.pref("Name", "Al");
		ClientHost.pref("Email", "k1abc@example.org");
		ClientHost.pref("Password", "123456");
		ClientHost.pref("ServerHost", "localhost:" + server.port());
		ClientHost.pref("DefaultChannel", "Lobby");
		ClientHost h = ClientHost.start();
		assertTrue(ClientHost.select(h.activity, R.id.menu_connect));
		ClientHost.waitFor(() -> h.activity.getTitle().toString().equals("localhost:" + server.port() + ":Lobby"));
		ClientHost.waitFor(() -> ((android.widget.ListView) h.activity.findViewById(R.id.userList)).getCount() == 1);
		System.out.print(h.screen());
	}
}
