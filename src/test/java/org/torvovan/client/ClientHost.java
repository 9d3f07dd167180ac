/*
 * Starts the app under Robolectric and provides the static helpers that every test uses to drive
 * it. start() creates ClientService and registers its binder, then launches the activity; idle()
 * and waitFor() move the main looper while the app's own threads run; menu(), select() and pick()
 * act as the user does. open() and back() run the lifecycle order Android uses when one screen
 * covers another. run() reads system properties, replays menu steps, then prints the screen, saves
 * a PNG and disconnects.
 */
package org.torvovan.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host under Robolectric: it does Android's part and no more. It creates ClientService,
 * answers the app's bindService with that service's binder, and launches GRNClientActivity as the
 * launcher would. Run on its own (README's start command) it shows the main screen: it prints what
 * the screen says and saves a screenshot to target/main-screen.png. Before the launch,
 * -Dpref.KEY=value stores a preference; after it, -Dmenu=menu_connect,menu_status:0 selects those
 * menu items in turn, ":n" picking row n of the dialog that the item opens (an item that opens
 * another screen brings it up, and the next items are that screen's), and -Dstay=N keeps the app
 * running N seconds more before it shows the screen and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientHost {
	public ClientService service;
	public ActivityController<GRNClientActivity> controller;
	public GRNClientActivity activity;

	/**
	 * The binder is registered before the activity is built, so a bindService made while setup()
	 * runs the activity's lifecycle already finds it.
	 */
	public static ClientHost start() {
		ClientHost h = new ClientHost();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, ClientService.class);
		h.service = Robolectric.setupService(ClientService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), h.service.onBind(bind));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		h.controller = Robolectric.buildActivity(GRNClientActivity.class, launch).setup();
		h.activity = h.controller.get();
		// Runs what the launch posted to the main thread before the caller looks at the screen.
		idle();
		return h;
	}

	/** Runs what the main thread has due, frames included. */
	public static void idle() {
		// Each call moves the looper clock 20 ms ahead and runs every task due by then; tasks that
		// are due later stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is ten seconds of wall time, not looper time. Each round idles the looper,
		// checks the condition, then sleeps 20 ms so that background threads can make progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public static void pref(String key, String value) {
		// Uses commit rather than apply, so the value is stored before this returns and before the
		// app reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString(key, value).commit();
	}

	/** The options menu as the system creates and prepares it when the user opens it. */
	public static Menu menu(Activity a) {
		Menu m = new RoboMenu(a);
		// A fresh menu is built on every call: onCreatePanelMenu adds the items and onPreparePanel
		// lets the activity enable them for its present state, so the result reflects that state
		// now.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Opens the menu and taps the item, as a user does; a disabled item does nothing. */
	public static boolean select(Activity a, int id) {
		MenuItem item = menu(a).findItem(id);
		// The && short-circuits, so a disabled item never reaches onMenuItemSelected and the
		// result is false.
		boolean done = item.isEnabled() && a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return done;
	}

	/** Taps row n of the dialog on screen. */
	public static void pick(int n) {
		// The latest dialog is taken as an AlertDialog with a list; row n's child view, its
		// position and its id are all n.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(n), n, n);
		idle();
	}

	/** Brings up the activity that the main screen started last, over the main screen. */
	public <T extends Activity> ActivityController<T> open(Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// opened only once.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("not started: " + cls.getSimpleName());
		// Pauses the old screen, creates and resumes the new one, then stops the old one, which is
		// the order Android uses.
		controller.pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		controller.stop();
		idle();
		return c;
	}

	/** Back from that activity to the main screen. */
	public void back(ActivityController<?> top) {
		// Mirrors open(): the top screen is paused, the main screen is restarted and resumed, and
		// only then is the top screen stopped and destroyed.
		top.pause();
		controller.restart().resume();
		top.stop().destroy();
		idle();
	}

	/** What a toast shows: its text, or the channel and message of the app's own view. */
	public static String text(Toast t) {
		View v = t.getView();
		TextView name = v == null ? null : (TextView) v.findViewById(R.id.channelName);
		// A toast with no view, or with a view that lacks channelName, falls back to the plain
		// text that Robolectric's shadow keeps in its private field.
		if (name == null) return ReflectionHelpers.getField(shadowOf(t), "text");
		return name.getText() + ": " + ((TextView) v.findViewById(R.id.channelMessage)).getText();
	}

	/** The texts that a view shows, one a line. */
	static void texts(View v, StringBuilder s) {
		// Walks depth first, so lines come out in layout order; TextViews with empty text are
		// skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append("  ").append(((TextView) v).getText()).append('\n');
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	public ListView users() {
		return (ListView) activity.findViewById(R.id.userList);
	}

	/** The icon that the user list shows for row i, as its drawable's resource id. */
	public int icon(int i) {
		ListView list = users();
		// getView with a null convertView builds a new row, so the result reflects the adapter's
		// data now, whatever the list has laid out.
		ImageView v = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.userType);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** What the main screen says: title, talker bar, users with their icons, PTT and menu. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		s.append("Title: ").append(activity.getTitle()).append('\n');
		s.append("Talker bar: ").append(((TextView) activity.findViewById(R.id.nowTalking)).getText()).append('\n');
		ListView users = users();
		for (int i = 0; i < users.getCount(); i++) {
			int icon = icon(i);
			// An id above zero is printed as its resource entry name; any other value prints as
			// muted.
			s.append("User [").append(icon > 0 ? activity.getResources().getResourceEntryName(icon) : "muted").append("]\n");
			texts(users.getAdapter().getView(i, null, users), s);
		}
		s.append("PTT: ").append(activity.findViewById(R.id.pttButton).isEnabled() ? "enabled" : "disabled").append('\n');
		Menu m = menu(activity);
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			s.append("Menu: ").append(it.getTitle()).append(it.isEnabled() ? "" : " (disabled)").append('\n');
		}
		return s.toString();
	}

	static void linger(long millis) throws InterruptedException {
		// Works in 50 ms steps, so 2000 gives 40 rounds and 0 gives none; each step also moves the
		// looper clock 20 ms.
		for (long i = 0; i < millis; i += 50) {
			idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		// For example, -Dpref.Callsign=K1ABC stores Callsign=K1ABC; substring(5) drops the "pref."
		// prefix. This is done before start() so the app reads these values at launch.
		for (String k : System.getProperties().stringPropertyNames())
			if (k.startsWith("pref.")) pref(k.substring(5), System.getProperty(k));
		ClientHost h = start();
		Activity top = h.activity;
		ActivityController<? extends Activity> opened = null;
		String menu = System.getProperty("menu", "");
		// "".split(",") returns a single empty string, so an empty property has to be turned into
		// no items.
		for (String item : menu.isEmpty() ? new String[0] : menu.split(",")) {
			String[] p = item.split(":");
			System.out.println("> " + item);
			// Resolves a name such as menu_status to its id within top's package.
			select(top, top.getResources().getIdentifier(p[0], "id", top.getPackageName()));
			// "menu_status:0" splits into the item name and "0", so row 0 of the dialog the item
			// opened is tapped.
			if (p.length > 1) pick(Integer.parseInt(p[1]));
			// peek leaves the intent in the queue, so open() can still take it.
			Intent next = shadowOf(h.activity).peekNextStartedActivity();
			// A screen is opened only while the main screen is on top; after that, the items are
			// selected on the opened screen.
			if (next != null && top == h.activity) {
				opened = h.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
				top = opened.get();
			}
			linger(2000);
		}
		// stay is given in seconds, so -Dstay=5 lingers 5000 ms; if it is absent, nothing is
		// waited.
		linger(1000 * Long.getLong("stay", 0));
		StringBuilder s = new StringBuilder();
		if (top != h.activity) s.append("On top: ").append(top.getTitle()).append('\n');
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was dismissed is left out of the report.
		if (d != null && d.isShowing()) {
			s.append("Dialog:\n");
			texts(d.getWindow().getDecorView(), s);
		}
		Notification n = shadowOf(h.service).getLastForegroundNotification();
		// The notification is reported only while the service is still in the foreground.
		if (n != null && !shadowOf(h.service).isForegroundStopped())
			s.append("Notification: ").append(n.tickerText).append('\n');
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			s.append("Toast: ").append(text(t)).append('\n');
		System.out.print(s.append(h.screen()));
		View root = h.activity.getWindow().getDecorView();
		// The bitmap takes the size the decor view was laid out at.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The main screen has to be resumed again before its menu is used to disconnect; the final
		// linger gives the disconnect time to run.
		if (opened != null) h.back(opened);
		select(h.activity, R.id.menu_disconnect);
		linger(1000);
	}
}
