/*
 * Checks the main screen with no server: its state before connecting, the About dialog, and that
 * user-list adapters don't share their data.
 */
package org.torvovan.client;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.torvovan.FRNMap;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void opensNotConnectedWithOnlyConnectEnabled() {
		ClientHost h = ClientHost.start();
		assertEquals("Not connected", h.activity.getTitle().toString());
		assertEquals("Idle", ((TextView) h.activity.findViewById(R.id.nowTalking)).getText().toString());
		assertEquals(0, ((ListView) h.activity.findViewById(R.id.userList)).getCount());
		ImageButton ptt = (ImageButton) h.activity.findViewById(R.id.pttButton);
		assertFalse(ptt.isEnabled());
		// A grey SRC_ATOP filter marks the PTT button as unusable.
		assertEquals(new PorterDuffColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_ATOP), ptt.getColorFilter());
		Menu m = ClientHost.menu(h.activity);
		assertTrue(m.findItem(R.id.menu_connect).isEnabled());
		// Only Connect, Settings and About may be used before a connection exists.
		for (int id : new int[] { R.id.menu_status, R.id.menu_channel, R.id.menu_messages, R.id.menu_disconnect })
			assertFalse(m.findItem(id).isEnabled());
		assertTrue(m.findItem(R.id.menu_settings).isEnabled());
		assertTrue(m.findItem(R.id.menu_about).isEnabled());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		ClientHost h = ClientHost.start();
		assertTrue(ClientHost.select(h.activity, R.id.menu_about));
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("GRN Client", ((TextView) about.findViewById(R.id.appNameText)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.appVersionText)).getText().toString());
	}

	@Test
	public void eachUserListShowsItsOwnUsers() {
		ClientHost h = ClientHost.start();
		ArrayList<FRNMap> users = new ArrayList<>();
		users.add(new FRNMap("<ID>1</ID><ON>K1ABC, Al</ON>"));
		UserListAdapter first = new UserListAdapter(h.activity, users);
		// A second adapter built over an empty list must leave the first one's count at 1, which
		// shows that the two do not share a list.
		new UserListAdapter(h.activity, new ArrayList<FRNMap>());
		assertEquals(1, first.getCount());
	}
}
