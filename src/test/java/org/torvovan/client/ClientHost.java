package org.torvovan.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host under Robolectric: it does Android's part and no more. It creates ClientService,
 * answers the app's bindService with that service's binder, and launches GRNClientActivity as the
 * launcher would. Run on its own (README's start command) it shows the main screen: it prints what
 * the screen says and saves a screenshot to target/main-screen.png. Before the launch,
 * -Dpref.KEY=value stores a preference; after it, -Dmenu=menu_connect,menu_status:0 selects those
 * menu items in turn, ":n" picking row n of the dialog that the item opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientHost {
	public ClientService service;
	public ActivityController<GRNClientActivity> controller;
	public GRNClientActivity activity;

	public static ClientHost start() {
		ClientHost h = new ClientHost();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, ClientService.class);
		h.service = Robolectric.setupService(ClientService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), h.service.onBind(bind));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		h.controller = Robolectric.buildActivity(GRNClientActivity.class, launch).setup();
		h.activity = h.controller.get();
		idle();
		return h;
	}

	/** Runs what the main thread has due, frames included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public static void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString(key, value).commit();
	}

	/** The options menu as the system creates and prepares it when the user opens it. */
	public static Menu menu(Activity a) {
		Menu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Opens the menu and taps the item, as a user does; a disabled item does nothing. */
	public static boolean select(Activity a, int id) {
		MenuItem item = menu(a).findItem(id);
		boolean done = item.isEnabled() && a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return done;
	}

	/** Taps row n of the dialog on screen. */
	public static void pick(int n) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(n), n, n);
		idle();
	}

	/** Brings up the activity that the app started last, over the one that started it. */
	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("not started: " + cls.getSimpleName());
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		idle();
		return c;
	}

	/** What a toast shows: its text, or the texts of its own view. */
	public static String text(Toast t) {
		String s = ShadowToast.getTextOfLatestToast() != null && t == ShadowToast.getLatestToast() ? ShadowToast.getTextOfLatestToast() : null;
		if (s != null) return s;
		View v = t.getView();
		return ((TextView) v.findViewById(R.id.channelName)).getText() + ": " + ((TextView) v.findViewById(R.id.channelMessage)).getText();
	}

	public String screen() {
		StringBuilder s = new StringBuilder();
		s.append("Title: ").append(activity.getTitle()).append('\n');
		s.append("Talker bar: ").append(((TextView) activity.findViewById(R.id.nowTalking)).getText()).append('\n');
		ListView users = (ListView) activity.findViewById(R.id.userList);
		for (int i = 0; i < users.getCount(); i++) {
			org.torvovan.FRNMap u = (org.torvovan.FRNMap) users.getItemAtPosition(i);
			s.append("User: ").append(u.get("ON")).append(" | ").append(u.get("CT")).append(" | ").append(u.get("NN")).append(" | ").append(u.get("DS")).append('\n');
		}
		s.append("PTT: ").append(activity.findViewById(R.id.pttButton).isEnabled() ? "enabled" : "disabled").append('\n');
		Menu m = menu(activity);
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			s.append("Menu: ").append(it.getTitle()).append(it.isEnabled() ? "" : " (disabled)").append('\n');
		}
		return s.toString();
	}

	@Test
	public void run() throws Exception {
		for (String k : System.getProperties().stringPropertyNames())
			if (k.startsWith("pref.")) pref(k.substring(5), System.getProperty(k));
		ClientHost h = start();
		String menu = System.getProperty("menu", "");
		for (String item : menu.isEmpty() ? new String[0] : menu.split(",")) {
			String[] p = item.split(":");
			System.out.println("> " + item);
			select(h.activity, h.activity.getResources().getIdentifier(p[0], "id", h.activity.getPackageName()));
			if (p.length > 1) pick(Integer.parseInt(p[1]));
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end) { idle(); Thread.sleep(50); }
		}
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("Toast: " + text(t));
		System.out.print(h.screen());
		View root = h.activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		h.controller.pause().stop().destroy();
	}
}
