/*
 * Main screen of a voice-chat client that drives a background ClientService through Messenger
 * messages. onStart starts and binds the service. Once connected, the activity sends MSG_HANDSHAKE
 * so that the service can reply to the Handler, which turns EVT_* events into UI updates: title,
 * user list, talker banner, and the colour and enabled state of the push-to-talk button. Menu
 * actions and dialogs send MSG_CONNECT, MSG_DISCONNECT, MSG_SET_STATUS and the TX requests,
 * reading login data, channel and status from the default SharedPreferences. The isConnected,
 * isTalking, myStatus and nowTalkingClientIdx fields are state shared between these incoming
 * events and outgoing requests.
 */
package org.torvovan.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.torvovan.FRNMap;

public class GRNClientActivity extends Activity  {

	private static final String LOG_TAG = "GRNClientActivity";

	/**
	 * Each filter tints the push-to-talk image with SRC_ATOP: gray for disabled, green for ready
	 * to transmit, yellow for a start request awaiting confirmation, and red for transmitting.
	 */
	private static final PorterDuffColorFilter F_GRAY   = new PorterDuffColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_ATOP);
	private static final PorterDuffColorFilter F_GREEN  = new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
	private static final PorterDuffColorFilter F_YELLOW = new PorterDuffColorFilter(0xFFFFFF00, PorterDuff.Mode.SRC_ATOP);
	private static final PorterDuffColorFilter F_RED    = new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);

	private ListView lv;
	/**
	 * Backs the list view; the adapter wraps this same instance, so updateClientList changes its
	 * contents in place instead of replacing it.
	 */
	private ArrayList<FRNMap> userList = new ArrayList<FRNMap>(); 
	/**
	 * Filled from EVT_CHANNEL_LIST and read only when the channel dialog is built.
	 */
	private ArrayList<String> channelList = new ArrayList<String>(); 
	private TextView nowTalking;
	/**
	 * Taken from arg1 of the client-list, voice and TX events; doSetStatus treats 0 as nobody
	 * talking and only then enables the button.
	 */
	private int nowTalkingClientIdx = 0;
	private ImageButton pttButton;

	/**
	 * Set on service connection and cleared on disconnect or in onStop, so onStop unbinds at most
	 * once per binding.
	 */
	public boolean mBound;

	/**
	 * Outgoing channel to the service that requests such as doConnect, doSetStatus and the TX
	 * calls send through; it is null until onServiceConnected runs.
	 */
	public Messenger server_msg = null;

//----------------------- ServiceConnection definitions -----------------------
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			server_msg = new Messenger(service);
			mBound = true;
			
			// register this activity as a receiver of service messages
			Message msg = Message.obtain();
			// MSG_HANDSHAKE registers the replyTo messenger with the service; the handler receives
			// nothing until this message is sent.
			msg.what = ClientService.MSG_HANDSHAKE;
			msg.replyTo = new Messenger(handler);
			try {
				server_msg.send(msg);
			} catch (RemoteException e) {
				Log.i("error","error");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			server_msg = null;
			mBound = false;
		}
	};

//===============================================================================================
	Handler handler = new Handler() {
		// Runs on the main thread for each event the service sends to the replyTo messenger. Host,
		// port, channel and text fields arrive in the data Bundle, lists and user maps in obj, and
		// talker indexes in arg1.
		public void handleMessage(Message msg){
			Bundle b =  msg.getData();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			FRNMap user; 
			boolean bcast; 
			String body;
			switch (msg.what) {
				case ClientService.EVT_CONNECTED: // logged in
					user = (FRNMap) msg.obj;
					// A Bundle carrying a host means a successful login: the title becomes
					// host:port:channel, e.g. host "h", port 10024 and channel "c" give
					// "h:10024:c", and a toast shows the channel with the user's "MT" entry.
					// Otherwise the title shows not connected and the user's "AL" entry is
					// toasted.
					if (b!=null && b.getString("host")!=null){
						GRNClientActivity.this.setTitle(
							String.format("%s:%d:%s",
								b.getString("host"),
								b.getInt("port"),
								b.getString("channel")
							)
						);
						makeLoginToast(b.getString("channel"),user.get("MT"));
					}
					else{
						GRNClientActivity.this.setTitle(R.string.not_connected);
						Toast.makeText(GRNClientActivity.this, user.get("AL"), Toast.LENGTH_LONG).show();
					}
					// Both branches mark the activity connected, which enables the session menu
					// items, and re-apply the status saved by the status dialog; "0" is used when
					// none was saved.
					isConnected = true;
					doSetStatus(Integer.parseInt(pref.getString("DefaultStatus","0")));
					break;
				case ClientService.EVT_DISCONNECTED: // disconnected
					// Empties the user list and resets the banner to idle green; the PTT button
					// keeps whatever state it had.
					isConnected = false;
					userList.clear();
					arrayAdapter.notifyDataSetChanged();
					nowTalking.setText(R.string.idle);
					nowTalking.setBackgroundColor(0xFF00FF00);
					GRNClientActivity.this.setTitle(R.string.not_connected);
					break;
				case ClientService.EVT_CLIENT_LIST: // client list
					@SuppressWarnings("unchecked")
					ArrayList<FRNMap> clients = (ArrayList<FRNMap>) msg.obj;
					// arg1 carries the current talker index alongside the new list.
					updateClientList(clients);
					setTalker(msg.arg1);
					break;
				case ClientService.EVT_CHANNEL_LIST: // channel list
					// Cleared first so that a null obj leaves the channel dialog with no entries.
					channelList.clear();
					if (msg.obj != null){
						channelList.addAll((ArrayList<String>) msg.obj);
					}
					break;
				case ClientService.EVT_TEXT: // text message
					FRNMap src = (FRNMap) b.getParcelable("from");
					body = b.getString("body");
					bcast = b.getBoolean("broadcast");
					makeLoginToast(
							String.format("%s message from %s",
									bcast?"Broadcast":"Personal",
									src.get("ON")
							),
							body
					);
					break;
				case ClientService.EVT_VOICE: // talker changed
					setTalker(msg.arg1);
					 // allow to press TX only if the channel is idle
					if (msg.obj == null){
						nowTalking.setText(R.string.idle);
						nowTalking.setBackgroundColor(0xFF00FF00);
						// When the channel goes idle the button is re-enabled only if the own
						// status is 0 (Available); otherwise it stays as doSetStatus left it.
						if (myStatus == 0){ /* client is available */
							pttButton.setColorFilter(F_GREEN);
							pttButton.setEnabled(true);
						}
					}
					else{
						// obj is the talking user's map; its "ON" entry is shown on a red banner,
						// and the button is grayed out and disabled while the channel is busy.
						nowTalking.setText(((FRNMap) msg.obj).get("ON"));
						nowTalking.setBackgroundColor(0xFFFF0000);
						pttButton.setColorFilter(F_GRAY);
						pttButton.setEnabled(false);
					}
					break;
				case ClientService.EVT_TX_STARTED: // transmitting
					// Confirmation of doStartTX; from now on a button click sends a stop request
					// instead of a start request.
					isTalking = true;
					pttButton.setColorFilter(F_RED);
					setTalker(msg.arg1);
					break;
				case ClientService.EVT_TX_STOPPED: // transmission stopped
					// Back to green and talker 0, so a later doSetStatus(0) will enable the
					// button.
					isTalking = false;
					pttButton.setColorFilter(F_GREEN);
					setTalker(0);
					break;
			}
		}
	};
//===============================================================================================



	//-----------------------EventHandlers-----------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grnclient);
		lv = (ListView) findViewById(R.id.userList);

		// A long press on a user opens the messaging screen addressed to that user's "ID" entry.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> avp, View v, int position, long id){
				FRNMap tm = (FRNMap) avp.getItemAtPosition(position);
				onClientClick(tm);
				return false;
			}
		});
		userList = new ArrayList<FRNMap>();
		nowTalking = (TextView) findViewById(R.id.nowTalking);

		pttButton = (ImageButton) findViewById(R.id.pttButton);
		setTitle(R.string.not_connected);

		// The adapter must wrap the userList assigned just above, because the event handlers
		// update that instance.
		arrayAdapter = new UserListAdapter(this,userList);
		lv.setAdapter(arrayAdapter);

		// The button starts gray and disabled and only becomes usable after a login applies an
		// available status.
		pttButton.setColorFilter(F_GRAY);
		pttButton.setEnabled(false);
		pttButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yellow marks a pending request. The button turns red only when the service
				// confirms with EVT_TX_STARTED.
				if (!isTalking) {
					pttButton.setColorFilter(F_YELLOW);

					doStartTX();
				}
				else {
					doStopTX();
					// Stopping turns the button green at once, without waiting for EVT_TX_STOPPED.
					pttButton.setColorFilter(F_GREEN);
				}
			}
		});
	}


	UserListAdapter arrayAdapter;
	/**
	 * A null list or one equal to the current list keeps the current contents; in every case a new
	 * adapter is set, which redraws the list view.
	 */
	private void updateClientList(ArrayList<FRNMap> newlist){
		if (newlist!=null && !newlist.equals(userList)){
			userList.clear();
			userList.addAll(newlist);
		}
		arrayAdapter = new UserListAdapter(this,userList);
		lv.setAdapter(arrayAdapter);
	}

	private void setTalker(int newtalker){
		nowTalkingClientIdx = newtalker;
	}

	public void onClientClick(FRNMap user){
		Log.v(LOG_TAG, "Client clicked: "+user);

		openMessages(user.get("ID"));
	}


	/**
	 * Volatile because doReconnect's background thread polls it while the handler on the main
	 * thread clears it.
	 */
	protected volatile boolean isConnected = false;
	/**
	 * Uses the status dialog's codes: 0 Available, 1 Not available, 2 Absent; it also selects the
	 * checked item in that dialog.
	 */
	protected int myStatus = 1; // Not available
	//-----------------------Life Cycle-----------------------
	@Override
	protected void onStart() {
		super.onStart();

		// Starting the service as well as binding it keeps it running after onStop unbinds, so the
		// session outlives the visible screen.
		startService(new Intent(this, ClientService.class));

		Intent intent = new Intent(this, ClientService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	// ----------------------------------------- Option Menus ------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		mi = menu.findItem(R.id.menu_status);
		// Session actions are enabled only while logged in, and Connect only while not logged in.
		mi.setEnabled(isConnected);
		mi = menu.findItem(R.id.menu_channel);
		mi.setEnabled(isConnected);
		mi = menu.findItem(R.id.menu_messages);
		mi.setEnabled(isConnected);

		mi = menu.findItem(R.id.menu_disconnect);
		mi.setEnabled(isConnected);
		mi = menu.findItem(R.id.menu_connect);
		mi.setEnabled(!isConnected);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_grnclient, menu);
		return true;
	}

	//==========================================================



	protected void makeLoginToast(String channel, String message){
		// Custom toast layout: the first argument fills the heading line (a channel name or a
		// message heading), the second is rendered as HTML, and a null or empty message leaves the
		// body blank.
		View layout = getLayoutInflater().inflate(R.layout.channel_message,null);
		TextView cn = (TextView) layout.findViewById(R.id.channelName);
		TextView cm = (TextView) layout.findViewById(R.id.channelMessage);
		cn.setText(channel);
		if (message != null && !message.equals("")){
			cm.setText(Html.fromHtml(message));
		}
		else cm.setText("");
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	protected void doConnect(){
		Bundle b = new Bundle();
		Message msg = Message.obtain();
		msg.what = ClientService.MSG_CONNECT;
		msg.replyTo = new Messenger(handler);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// If callsign, password or email is missing, the settings screen opens instead and nothing
		// is sent.
		if (pref.getString("Callsign", "").equals("") ||
				pref.getString("Password", "").equals("") ||
				pref.getString("Email", "").equals("")) openSettings();
		else {
			// ServerHost may carry a port after a colon: "host.example:10026" gives host
			// "host.example" and port 10026. If the part after the colon is not a number, the
			// exception is swallowed, so the port stays 10024 and the host keeps the whole string.
			String s_host = pref.getString("ServerHost","master.freeradionetwork.it").trim().toLowerCase();
			int s_port = 10024;
			int portSeparator = s_host.indexOf(':');
			if (portSeparator>=0){
				try {
					s_port = Integer.valueOf(s_host.substring(portSeparator+1,s_host.length())).intValue();
					s_host = s_host.substring(0,portSeparator).trim().toLowerCase();
				} catch (Exception e) {
				}
			}
			// prepare user info
			FRNMap u = new FRNMap();
			// The user map sent in obj with MSG_CONNECT; "ON" holds "callsign, name" and "CT"
			// holds "city - location".
			u.put("ON", String.format("%s, %s", pref.getString("Callsign", ""),pref.getString("Name", "")));
			u.put("EA", pref.getString("Email", ""));
			u.put("BC", pref.getString("Type", "PC Only"));
			u.put("CT", String.format("%s - %s", pref.getString("City", ""),pref.getString("Location", "")));
			u.put("NN", pref.getString("Nation", ""));
			u.put("DS", pref.getString("Description", ""));
			u.put("PW", pref.getString("Password", ""));
			b.putString("host", s_host);
			b.putInt("port", s_port);
			// The channel comes from DefaultChannel, which the channel dialog rewrites before it
			// reconnects.
			b.putString("channel", pref.getString("DefaultChannel", ""));
			msg.setData(b);
			msg.obj = u;
			try {
				server_msg.send(msg);
			} catch (RemoteException e) {
				Log.i("error","error");
			}
		}
	}
	protected void doDisconnect(){
		Message msg = Message.obtain();
		msg.what = ClientService.MSG_DISCONNECT;
		try {
			server_msg.send(msg);
		} catch (RemoteException e) {
			Log.i("error","error");
		}
	}
	protected void doReconnect(){
		// Disconnect goes out first; the thread below waits for the resulting EVT_DISCONNECTED
		// before connecting again.
		doDisconnect();
		(new Thread(){
			@Override
			public void run() {
				// Polls every 100 ms until the handler sees EVT_DISCONNECTED, then connects from this thread
				// with the freshly saved channel.
				while (isConnected){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				doConnect();
			}
		}).start();

	}
	public void doSetStatus(int status){
		Message msg = Message.obtain();
		msg.what = ClientService.MSG_SET_STATUS;
		msg.arg1 = status;
		// myStatus is updated before sending so that the EVT_VOICE handler and the status dialog
		// already see the new value.
		myStatus = status;
		Log.v(LOG_TAG,"Setstatus nowtalking="+nowTalkingClientIdx);
		// The button is usable only when available and nobody is talking; e.g. status 0 with
		// talker index 3 leaves it gray and disabled.
		if (status == 0 && nowTalkingClientIdx==0){ /* client is available */
			pttButton.setColorFilter(F_GREEN);
			pttButton.setEnabled(true);
		}
		else{
			pttButton.setColorFilter(F_GRAY);
			pttButton.setEnabled(false);
		}
		try {
			server_msg.send(msg);
		} catch (RemoteException e) {
			Log.i("error","error");
		}
	}

	public boolean isTalking = false;
	public void doStartTX(){
		Message msg = Message.obtain();
		msg.what = ClientService.MSG_START_TX;
		try {
			server_msg.send(msg);
		} catch (RemoteException e) {
			Log.i("error","error");
		}
	}
	public void doStopTX(){
		Message msg = Message.obtain();
		msg.what = ClientService.MSG_STOP_TX;
		try {
			server_msg.send(msg);
		} catch (RemoteException e) {
			Log.i("error","error");
		}
	}

	/**
	 * The chosen channel is saved as DefaultChannel and applied through a full reconnect, since
	 * doConnect is where the channel is sent.
	 */
	private void doChannelDialog(){
		// prepare the list of channels
		CharSequence [] ditems = new CharSequence[channelList.size()];
		for (int i=0; i<channelList.size(); i++){
			ditems[i] = channelList.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a channel");
		builder.setItems(ditems, new DialogInterface.OnClickListener() {
			// A copy of the channels the dialog shows, so an EVT_CHANNEL_LIST arriving while it is open
			// changes nothing that an index refers to.
			final ArrayList<String> ditems = new ArrayList<String>(channelList);
			public void onClick(DialogInterface dialog, int ditem) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor e = pref.edit();
				e.putString("DefaultChannel",ditems.get(ditem));
				e.commit();
				doReconnect();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void doStatusDialog(){
		// Item indexes double as status codes, so the chosen index is stored and sent unchanged.
		final CharSequence [] ditems = {"Available", "Not available", "Absent"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick the new status");
		builder.setSingleChoiceItems(ditems, myStatus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int ditem) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor e = pref.edit();
				myStatus = ditem;
				// Saved as a string because EVT_CONNECTED parses DefaultStatus back with
				// Integer.parseInt on each login.
				e.putString("DefaultStatus",String.valueOf(ditem));
				e.commit();
				doSetStatus(myStatus);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void openSettings(){
		Intent myIntent = new Intent(this, GRNClientPreferencesActivity.class);
		startActivity(myIntent);
	}

	public void openMessages(String to){
		Intent mi = new Intent(this, MessagingActivity.class);
		// A null recipient, as from the Messages menu item, opens the messaging screen without a
		// "to" extra.
		if (to!=null) mi.putExtra("to", to);
		startActivity(mi);
	}

	public void openAboutDialog(){
		try {
			PackageManager pm = getPackageManager();
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.about_dialog,
					(ViewGroup) findViewById(R.id.about_layout));

			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			TextView ver  = (TextView) layout.findViewById(R.id.appVersionText);
			TextView name  = (TextView) layout.findViewById(R.id.appNameText);

			name.setText(getResources().getString(R.string.app_name));
			ver.setText(packageInfo.versionName);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_connect:
				doConnect();
				break;
			case R.id.menu_status:
				doStatusDialog();
				break;
			case R.id.menu_channel:
				doChannelDialog();
				break;
			case R.id.menu_messages:
				openMessages(null);
				break;
			case R.id.menu_disconnect:
				doDisconnect();
				break;
			case R.id.menu_settings:
				openSettings();
				break;
			case R.id.menu_about:
				openAboutDialog();
				break;
			default:
				// Items not listed here are passed on to the default handling.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
