/*
 * Preference screen for the login and profile details that the main activity reads when it
 * connects. Its menu adds a request action that runs requestPassword on a background thread,
 * because that method does blocking socket I/O. The returned text is then posted back to the UI
 * thread as a toast.
 */
package org.torvovan.client;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.torvovan.FRNMap;

public class GRNClientPreferencesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_grnclient_preferences, menu);
		return true;
	}

	/**
	 * Sends the profile fields as one "IG:" line, encoded as ISO-8859-1 and ending in CRLF, and
	 * reads a single reply line. Any socket failure leaves res at "Network", giving "ERROR:
	 * Network". "OK" and "NU" map to fixed texts, and any other reply is prefixed with "ERROR: ".
	 */
	public String requestPassword(){
		FRNMap u = new FRNMap();
		String res = "Network";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Same profile fields as the main activity's connect request, but without the password.
		u.put("ON", String.format("%s, %s", pref.getString("Callsign", ""),pref.getString("Name", "")));
		u.put("EA", pref.getString("Email", ""));
		u.put("BC", pref.getString("Type", "PC Only"));
		u.put("CT", String.format("%s - %s", pref.getString("City", ""),pref.getString("Location", "")));
		u.put("NN", pref.getString("Nation", ""));
		u.put("DS", pref.getString("Description", ""));

		Socket sock = null;
		try {
			sock = new Socket("frn-register.example",10025);
			DataInputStream dis = new DataInputStream(sock.getInputStream());
			DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
			dos.write((	"IG:"
					+ u.format("ON","EA","BC","DS","NN","CT")
					+"\r\n").getBytes("ISO-8859-1"));
			dos.flush();
			res = dis.readLine();

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed in finally so that the socket is released after both success and failure.
				if (sock != null) sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// server closed the connection without replying
		if (res == null) res = "Network";

		if (res.equals("OK")) res = "OK: email sent successfully!";
		else if (res.equals("NU")) res = "ERROR: User already exists";
		else res = "ERROR: "+res;
	
		Log.v("Preferences","Paasword request returned: "+res);
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_request:
			Toast.makeText(this, "Sending request to system manager", Toast.LENGTH_LONG).show();
			(new Thread(){
				public void run(){
					final String result = requestPassword();
					// Toasts must be shown from the UI thread, so the result is handed back with
					// runOnUiThread.
					GRNClientPreferencesActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(GRNClientPreferencesActivity.this, result, Toast.LENGTH_LONG).show();
						}

					});
				}
			}).start();

			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
