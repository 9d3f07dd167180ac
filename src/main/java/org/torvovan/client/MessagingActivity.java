/*
 * Shows a chat screen with one tab for channel broadcasts and one tab per private correspondent,
 * fed by a bound ClientService through Messenger messages. onStart starts and binds the service.
 * Once the connection is up, a handshake is sent, and handler's reply fills the users cache and
 * calls initialSetup. initialSetup builds the broadcast tab and replays the stored messages
 * through onNewMessage. Later text events also go through onNewMessage, client-list events refresh
 * users, and onSendClick sends the current tab's compose text back to the service, addressed by
 * that tab's tag.
 */
package org.torvovan.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvovan.FRNMap;

public class MessagingActivity extends Activity {
	private static final String LOG_TAG="MessagingActivity";
	private Messenger server_msg;
	private boolean mBound = false;
	private String channel;
	/**
	 * Comes from the "to" intent extra. initialSetup uses it once to open a private tab for that
	 * ID, then resets it to null.
	 */
	private String openOn = null; //show specific user's tab
	//Something like cache
	private HashMap<String, FRNMap> users = new HashMap<String, FRNMap>();
	
	/**
	 * Only the optional target is read here; no tab exists until the service answers the
	 * handshake.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("to"))
			openOn = getIntent().getStringExtra("to");
		else
			openOn = null; //cleanup
		setContentView(R.layout.activity_messaging);
	}

	/**
	 * Rebuilds every tab from scratch, so a repeated state reply does not duplicate tabs. The
	 * broadcast tab gets the empty tag, which is the tag onNewMessage picks for broadcasts. Stored
	 * messages are replayed in list order, so private tabs appear in the order of their first
	 * message.
	 */
	private void initialSetup(String channel, ArrayList<Parcelable> ml) {
		TabHost th = (TabHost)findViewById(android.R.id.tabhost);
		th.setup();
		th.clearAllTabs();
		TabHost.TabSpec t = th.newTabSpec("");
		t.setIndicator(channel);
		t.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				View r = LayoutInflater.from(MessagingActivity.this).inflate(R.layout.chat, null);
				// The message container carries the tab tag. onNewMessage finds it with
				// findViewWithTag, and onSendClick reads it back to address the reply.
				r.findViewById(R.id.messages).setTag(tag);
				return r;
			} });
		th.addTab(t);
		//initialize from message list
		for (Parcelable i: ml)
			onNewMessage((FRNMap)i);
		
		//this will start correct tab, not hiding the new ones
		if (openOn != null) {
			// Handled after the replay, so the private tab it selects stays current; it also
			// creates that tab if missing. Its body is empty rather than null, so a line holding
			// only the name is still added.
			FRNMap stub = new FRNMap();
			stub.put("ID", openOn);
			stub.put("MT", "private");
			stub.put("TM", "");
			onNewMessage(stub);
			openOn = null; //prevent from selecting message tab again
		}
	}
	
	/**
	 * Routes a message map with keys ID, MT and TM, and ON when known. Broadcasts go to the
	 * empty-tag tab; private messages go to a tab tagged with the sender ID, created on first use
	 * with the sender's ON value as its label. The tab is made current and, when a body exists, a
	 * line is appended and the view scrolled to the end.
	 */
	private void onNewMessage(FRNMap msg) {
		TabHost th = (TabHost)findViewById(android.R.id.tabhost);
		String from = msg.get("ID");
		// MT must be present; any value other than "broadcast" is treated as private.
		boolean broadcast = msg.get("MT").equals("broadcast");
		String body = msg.get("TM");
		// A sender who has left is not in the client list; the message then carries the name.
		FRNMap user = users.containsKey(from) ? users.get(from) : msg;
		String tag;
		
		if (broadcast)
			tag = "";
		else {
			tag = from;
			// A tab counts as existing when some view in the tab content carries the sender ID as
			// its tag, so one ID gets at most one private tab.
			if (th.getTabContentView().findViewWithTag(tag) == null) {
				TabHost.TabSpec ts = th.newTabSpec(from);
				ts.setIndicator(user.get("ON"));
				ts.setContent(new TabHost.TabContentFactory() { 
					public View createTabContent(String tag) {
						View r = LayoutInflater.from(MessagingActivity.this).inflate(R.layout.chat, null);
						r.findViewById(R.id.messages).setTag(tag);
						return r;
					} });
				th.addTab(ts);
				Log.v(LOG_TAG, "Now TabHost has "+th.getTabWidget().getTabCount()+" tabs");
			}
		}
		
		//Now, this is hacky. Maybe LinearLayout approach can be replaced with something better?
		th.setCurrentTabByTag(tag);
		LinearLayout l = (LinearLayout)th.getTabContentView().findViewWithTag(tag);
		if (body != null) {
			TextView tt = new TextView(this);
			tt.setMovementMethod(LinkMovementMethod.getInstance());
			// Only the display name is HTML-escaped. Markup in the body is rendered, and links in
			// it are clickable through LinkMovementMethod.
			tt.setText( Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(user.get("ON")))+"</b>: "+body) );
			l.addView(tt);
			// The cast requires the message list to sit directly inside a ScrollView. The scroll
			// is posted so it runs after the new line is laid out.
			final ScrollView sv = (ScrollView)l.getParent();
			sv.post(new Runnable(){ public void run() { sv.fullScroll(ScrollView.FOCUS_DOWN); } } );
		}
	}
	
	/**
	 * Bound to the send button, whose parent holds both the message list and the compose box. The
	 * tag sent as "to" is empty for the channel and a user ID otherwise. Text that is blank after
	 * trimming is not sent, but the box is cleared either way.
	 */
	public void onSendClick(View v) {
		View p = (View)v.getParent();
		
		LinearLayout l = (LinearLayout)p.findViewById(R.id.messages);
		EditText e = (EditText)p.findViewById(R.id.msgcompose);
		String tag = (String)l.getTag();
		String body = e.getText().toString();
		
		if (!body.trim().equals("")) {
			Bundle b = new Bundle();
			Message msg = Message.obtain(); 
			msg.what = ClientService.MSG_SEND_TXT;
			// The service's replies come back to handler.
			msg.replyTo = new Messenger(handler);
			b.putString("to", tag);
			b.putString("body", e.getText().toString());
			msg.setData(b);
			try {
				server_msg.send(msg);
			} catch (RemoteException e1) { 
				Log.i("error", "error"); 
			}
		}
		e.setText("");
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
        		IBinder service) {            
            server_msg = new Messenger(service);
            mBound = true;
           
            Message msg = Message.obtain(); 
            // The EVT_CURRENT_STATE reply to this request is what first builds the tabs.
            msg.what = ClientService.MSG_HANDSHAKE; //request channel info
            msg.replyTo = new Messenger(handler);
            try {
				server_msg.send(msg);
			} catch (RemoteException e) { Log.i("error", "error"); }
        }

        public void onServiceDisconnected(ComponentName className) {
        	server_msg = null;
            mBound = false;
        }
    };
    
    @Override
    protected void onStart() {
        super.onStart();
        // Because the service is started as well as bound, it keeps running after onStop unbinds
        // it.
        startService(new Intent(this, ClientService.class));
        bindService(new Intent(this, ClientService.class), mConnection,
            Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The mBound check avoids unbinding a connection that was never established or was already
        // dropped.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
    
    Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		Bundle b = msg.getData();
    		switch (msg.what) {
    		case ClientService.EVT_CURRENT_STATE: //channel info
    			channel = b.getString("channel");
    			//populate users
    			for (Parcelable i: b.getParcelableArrayList("clients")) {
    				FRNMap tm = (FRNMap)i;
    				users.put(tm.get("ID"), tm);
    			}
    				
    			initialSetup(channel, b.getParcelableArrayList("messages"));
    			break;
    			
    		case ClientService.EVT_TEXT: //text message
    			FRNMap src = (FRNMap)b.getParcelable("from");
    			String m = b.getString("body");
    			boolean bcast = b.getBoolean("broadcast");
    			// Rebuilt into the same map shape as stored messages, so live and replayed
    			// messages take the same path.
    			FRNMap nm = new FRNMap();
    			nm.put("ID", src.get("ID"));
    			nm.put("ON", src.get("ON"));
    			nm.put("TM", m);
    			nm.put("MT", (bcast) ? "broadcast" : "private");
    			nm.put("TS", String.valueOf(System.currentTimeMillis()));
    			onNewMessage(nm);
    			break;
    			
    		case ClientService.EVT_CLIENT_LIST: //client list
    			@SuppressWarnings("unchecked")
    			ArrayList<FRNMap> ul = (ArrayList<FRNMap>)msg.obj;
    			for (FRNMap i: ul)
    				users.put(i.get("ID"), i);
    			break;
                default:
                    break;
            }
        }
    };

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_messaging, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here; every selection falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
