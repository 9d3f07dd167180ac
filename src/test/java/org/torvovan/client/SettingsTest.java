/*
 * Drives GRNClientPreferencesActivity, opened from the main menu, through its preference list and
 * its dialogs. It checks that values are stored trimmed, that Connect without an email sends the
 * user to this screen, and that the password-request menu item toasts the server's answer.
 */
package org.torvovan.client;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {
	/**
	 * Every key must exist as a preference on the screen; the first test checks each one.
	 */
	static final String[] KEYS = { "Callsign", "Name", "Email", "Password", "Type", "City", "Location",
			"Nation", "Description", "ServerHost", "DefaultChannel", "DefaultStatus" };

	GRNClientPreferencesActivity openSettings() {
		ClientHost h = ClientHost.start();
		assertTrue(ClientHost.select(h.activity, R.id.menu_settings));
		return h.open(GRNClientPreferencesActivity.class).get();
	}

	/** Taps the preference in the settings list. */
	@SuppressWarnings("deprecation")
	static void tap(GRNClientPreferencesActivity s, String key) {
		ListView list = s.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == s.findPreference(key)) list.performItemClick(null, i, i);
		ClientHost.idle();
	}

	/** Taps the preference, types the text and presses OK. */
	@SuppressWarnings("deprecation")
	static void type(GRNClientPreferencesActivity s, String key, String text) {
		EditTextPreference p = (EditTextPreference) s.findPreference(key);
		tap(s, key);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ClientHost.idle();
	}

	static String stored(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void editsEveryPreferenceTrimmed() {
		GRNClientPreferencesActivity s = openSettings();
		for (String key : KEYS)
			assertNotNull(key, s.findPreference(key));
		type(s, "Callsign", "  K1ABC ");
		type(s, "Email", " k1abc@example.org  ");
		// "  K1ABC " must be stored as "K1ABC", with the spaces on both sides removed.
		assertEquals("K1ABC", stored("Callsign"));
		assertEquals("k1abc@example.org", stored("Email"));
		tap(s, "DefaultStatus");
		// DefaultStatus opens a list dialog; row 2 is stored as the string "2".
		ClientHost.pick(2);
		assertEquals("2", stored("DefaultStatus"));
	}

	@Test
	public void connectWithoutEmailOpensSettings() {
		ClientHost.pref("Callsign", "K1ABC");
		ClientHost.pref("Password", "123456");
		ClientHost h = ClientHost.start();
		assertTrue(ClientHost.select(h.activity, R.id.menu_connect));
		// open() fails unless the Connect item started the settings screen; the app must stay
		// unconnected.
		h.open(GRNClientPreferencesActivity.class);
		assertEquals("Not connected", h.activity.getTitle().toString());
	}

	@Test
	public void requestPasswordToastsTheServersAnswer() throws Exception {
		GRNClientPreferencesActivity s = openSettings();
		type(s, "Callsign", "K1ABC");
		type(s, "Email", "k1abc@example.org");
		String[] answers = { "OK: email sent successfully!", "ERROR: User already exists", "ERROR: Network" };
		for (String answer : answers) {
			// Stopping the server before the third request makes it fail, and the toast must read
			// "ERROR: Network".
			if (answer.equals("ERROR: Network")) server.stop();
			assertTrue(ClientHost.select(s, R.id.menu_request));
			ClientHost.waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
		}
		// The successful request left the email in the server's password map.
		assertTrue(server.passwords.containsKey("k1abc@example.org"));
	}
}
