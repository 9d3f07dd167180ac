/*
 * A bound Android service that bridges a UI activity and a Protocol connection over Messenger IPC.
 * IncomingHandler turns the activity's MSG_* requests into Protocol calls, and the public onFRN*
 * methods package EVT_* messages and send them to the Messenger saved from the last handshake or
 * connect. The service keeps the host, port, channel and user of the current connection, so a
 * newly bound activity can be resynchronised through sendCurrentState. A successful connection
 * puts the service in the foreground with a notification, and onFRNDisconnection removes it.
 */
package org.torvovan.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.torvovan.FRNMap;

public class ClientService extends Service {

	private static final String LOG_TAG = "ClientService";

	/* Control messages received from our client */
	public static final int MSG_HANDSHAKE = 0;
	public static final int MSG_CONNECT = 1;
	public static final int MSG_DISCONNECT = 2;
	public static final int MSG_SET_STATUS = 3;
	public static final int MSG_START_TX = 4;
	public static final int MSG_STOP_TX = 5;
	public static final int MSG_SEND_TXT = 6;

	/* Event messages send to our client */
	public static final int EVT_CURRENT_STATE = 1000;
	/**
	 * Event codes start at 1000, keeping them in a separate numeric range from the request codes 0
	 * to 6.
	 */
	public static final int EVT_CONNECTED = EVT_CURRENT_STATE + 1;
	public static final int EVT_DISCONNECTED = EVT_CURRENT_STATE + 2;
	public static final int EVT_CLIENT_LIST = EVT_CURRENT_STATE + 3;
	public static final int EVT_CHANNEL_LIST = EVT_CURRENT_STATE + 4;
	public static final int EVT_TEXT = EVT_CURRENT_STATE + 5;
	public static final int EVT_VOICE = EVT_CURRENT_STATE + 6;
	public static final int EVT_TX_STARTED = EVT_CURRENT_STATE + 7;
	public static final int EVT_TX_STOPPED = EVT_CURRENT_STATE + 8;

	/**
	 * Needs a Protocol to exist; frnprotocol stays null until the first MSG_CONNECT.
	 */
	public boolean 		isTalking() { return frnprotocol.isTalking(); }

	/* Notifications */
	private static final int    NOTIFICATION_ID = 314159;

	/**
	 *
	 * IPC interface: incoming messages from clients (activities) are received by a handler.
	 *
	 */
	// Reference to the client (activity) using the service
	private Messenger   client_msg;
	/**
	 * Requests are processed one at a time on the thread whose looper this handler was created
	 * with, so the cases below never run concurrently.
	 */
	private class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.v(LOG_TAG,"Got message: "+msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			case MSG_HANDSHAKE: {
				// Saving replyTo lets every later event reach this client; the client list, the
				// channel list and then the full state are pushed only if a Protocol already
				// exists.
				client_msg = msg.replyTo;
				// Handshake with the current state
				if(frnprotocol != null) {
					onFRNClientList(frnprotocol.userlist);
					onFRNChannelList(frnprotocol.netlist);
					sendCurrentState();
				}
			}
			break;
			case MSG_CONNECT: {
				client_msg = msg.replyTo;
				// A new Protocol is started only when none exists or the previous one has stopped
				// running; otherwise connect just rebinds client_msg and ignores the bundle.
				if(frnprotocol == null || !frnprotocol.isRunning) {
					host      = b.getString("host");
					port      = b.getInt("port");
					channel   = b.getString("channel");
					// The user description arrives as msg.obj, not in the bundle.
					user      = (FRNMap) msg.obj;
					frnprotocol = new Protocol(ClientService.this,host,port,channel,user);
					frnprotocol.start();
				}
			}
			break;
			case MSG_DISCONNECT: {
				if(frnprotocol != null) {
					// Only clears the running flag; no EVT_DISCONNECTED is sent here, since
					// onFRNDisconnection sends it.
					frnprotocol.isRunning = false;
				}
			}
			break;
			case MSG_SET_STATUS: {
				if(frnprotocol != null && frnprotocol.isRunning) {
					frnprotocol.doFRNSetStatus(msg.arg1);
				}
			}
			break;
			case MSG_START_TX: {
				if(frnprotocol != null && frnprotocol.isRunning){
					// 0: nobody is talking
					if(frnprotocol.talkingIndex == 0){
						frnprotocol.doFRNStartTX();
					}
				}
			}
			break;
			case MSG_STOP_TX: {
				if(frnprotocol != null && frnprotocol.isRunning){
					// Stop is honoured only when the current talker is this client's own index.
					if(frnprotocol.talkingIndex == frnprotocol.myIndex){
						frnprotocol.doFRNStopTX();
					}
				}
			}
			break; 
			case MSG_SEND_TXT: {
				if(frnprotocol != null && frnprotocol.isRunning){
					FRNMap t = new FRNMap();
					// The recipient is passed as an FRNMap with its ID key set to the "to" string.
					t.put("ID", b.getString("to"));
					frnprotocol.doFRNSendText(t,b.getString("body"));
				}
			}
			break;
			default:
				super.handleMessage(msg);
			}
		}
	}


	/*
	 * The outbound IPC interface:
	 * Methods to send messages to the UI (our client)
	 */


	// Send current UI state to our (maybe new) client
	public void sendCurrentState() {
		Bundle b = new Bundle();
		Message m = Message.obtain();
		m.what = EVT_CURRENT_STATE;
		b.putString("host", host);
		b.putInt("port", port);
		b.putString("channel", channel);
		// Requires both frnprotocol and client_msg to be set, which the handshake case checks
		// before calling.
		b.putParcelableArrayList("clients", frnprotocol.userlist);
		b.putStringArrayList("channels", frnprotocol.netlist);
		b.putParcelableArrayList("messages", frnprotocol.messages);
		m.setData(b);
		// A failed send is only logged, so the event is lost if the client has gone away.
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNConnection(boolean state,FRNMap reply) {
		Bundle b = new Bundle();
		Message m = Message.obtain();
		m.what = EVT_CONNECTED;
		// The reply is attached whether or not the connection succeeded, but the host, port and
		// channel bundle is set only on success, so the receiver gets an empty bundle on failure.
		m.obj = reply;

		if(state) {
			String nt = String.format("Connected to %s:%d",host,port);
			// The notification's PendingIntent reopens GRNClientActivity, and startForeground
			// keeps the service in the foreground while it is connected.
			Notification notification = new Notification(R.drawable.ic_stat_grnservice, nt,System.currentTimeMillis());
			Intent notificationIntent = new Intent(this, GRNClientActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent, 0);
			notification.setLatestEventInfo(ClientService.this,"Connected to " + channel, host + ":" + port,pendingIntent);
			startForeground(NOTIFICATION_ID,notification);

			b.putString("host", host);
			b.putInt("port", port);
			b.putString("channel", channel);
			m.setData(b);
		}

		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }

	}

	public void onFRNDisconnection() {
		// Passing true also removes the connection notification.
		stopForeground(true);
		Message m = Message.obtain();
		m.what = EVT_DISCONNECTED;
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNClientList(ArrayList<FRNMap> clients) {
		Message m = Message.obtain();
		m.what = EVT_CLIENT_LIST;
		m.obj = clients;
		// arg1 carries the current talker's index, where 0 means nobody is talking.
		m.arg1 = frnprotocol.talkingIndex;
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNChannelList(ArrayList<String> channels) {
		Message m = Message.obtain();
		m.what = EVT_CHANNEL_LIST;
		m.obj = channels;
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNTXStarted() {
		Message m = Message.obtain();
		m.what = EVT_TX_STARTED;
		m.arg1 = frnprotocol.talkingIndex;
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNTXStopped() {
		Message m = Message.obtain();
		m.what = EVT_TX_STOPPED;
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNText(FRNMap src, String body,boolean broadcast) {
		Bundle b = new Bundle();
		Message m = Message.obtain();
		m.what = EVT_TEXT;
		b.putParcelable("from", src);
		b.putString("body", body);
		b.putBoolean("broadcast", broadcast);
		m.setData(b);
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}

	public void onFRNVoice(FRNMap u) {
		Message m = Message.obtain();
		m.what = EVT_VOICE;
		m.obj = u;
		m.arg1 = frnprotocol.talkingIndex;
		try { client_msg.send(m); } catch (RemoteException e) { Log.i(LOG_TAG,"error"); }
	}


	// UI administration.
	private String host;
	private int    port;
	private String channel;
	private FRNMap user;

	public Protocol frnprotocol;

	/* This is the actual IPC service callback handler */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}

	/* IPC service callback handler */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG,"onCreate()");	
	}

	/* IPC service callback handler */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(LOG_TAG,"onDestroy()");
		if(frnprotocol != null) {
			// Only flags the protocol to stop; it does not wait for it to finish.
			frnprotocol.isRunning = false;
		}
	}

	/*
	 * Usual IPC stuff
	 */
	public final Messenger server_msg = new Messenger(new IncomingHandler()); 

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG,"Bind request: " + intent);
		// Every binding client gets the same Messenger, so all of them feed the single
		// IncomingHandler.
		return server_msg.getBinder();	
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG,"Unbind request: " + intent);
		return true; // allows rebinding in onRebind()
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(LOG_TAG,"Reind request: " + intent);
		super.onUnbind(intent);
	}
}
