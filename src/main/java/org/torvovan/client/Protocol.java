/*
 * Runs a line-and-byte client protocol over one TCP socket on its own thread: run connects,
 * authenticates, then stays in loop until an error or until isRunning is false. Other threads
 * queue commands in sendQ through the do... methods. loop writes one queued line per pass before
 * reading the next one-byte frame type. The client list, network names and received messages are
 * kept in public fields, and changes are reported through ClientService's onFRN callbacks. Voice
 * is played or recorded through AndroidAudioDevice, and on exit all state is reset and the socket
 * closed.
 */
package org.torvovan.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.torvovan.AndroidAudioDevice;
import org.torvovan.FRNMap;

public class Protocol extends Thread {
	private static final String LOG_TAG="GRNClientProtocol";
	
	private ClientService svc;
	private String serverHost;
	private int serverPort;
	private FRNMap authInfo;
	private DataOutputStream dos;
	private DataInputStream dis;
	private Socket sock;
	
	private AndroidAudioDevice dsp;
	
	/**
	 * ISO-8859-1 maps each byte to exactly one char, so every byte value survives the trip through
	 * a String unchanged.
	 */
	public static final String encoding="ISO-8859-1";

	/**
	 * These are values of the first byte of each server frame, dispatched in loop.
	 */
	public static final byte DT_IDLE=0;
	public static final byte DT_DO_TX=1;
	public static final byte DT_VOICE_BUFFER=2;
	public static final byte DT_CLIENT_LIST=3;
	public static final byte DT_TEXT_MESSAGE=4;
	public static final byte DT_NET_NAMES=5;
	public static final byte DT_ADMIN_LIST=6;
	public static final byte DT_ACCESS_LIST=7;
	public static final byte DT_BLOCK_LIST=8;
	public static final byte DT_MUTE_LIST=9;
	public static final byte DT_ACCESS_MODE=10;
	
	public static enum roleId { NOT_LOGGED, USER, ADMIN, OWNER }; 
	public roleId myRole=roleId.NOT_LOGGED;
	
	public FRNMap authResult;
	public ArrayList<FRNMap> userlist;
	public HashMap<String, Integer> userIndex;
	public ArrayList<String> netlist;
	public ArrayList<FRNMap> messages;
	
	/**
	 * Indices are 1-based positions in userlist, and 0 means none.
	 */
	public int myIndex = 0; //Logged-in user's index
	public int talkingIndex = 0; //Index of the talking client
	public String myId = null;
	/**
	 * Taken from the S field of this client's entry on each client list; while it is 2, received
	 * voice is not played.
	 */
	public int myStatus = 2;
	
	public boolean isRunning = false;
	/**
	 * Filled from other threads and drained one line per loop pass. During transmission, any entry
	 * at all ends the send loop.
	 */
	public Queue<String> sendQ = new ConcurrentLinkedQueue<String>();
	/**
	 * One 325-byte buffer is reused for every voice frame, received or recorded.
	 */
	private byte[] gsm_frame=new byte[325];
		
	/**
	 * Splits a six-digit challenge into pairs aa, bb and cc, combines them, and reorders the
	 * digits of the result. For 123456: aa=12, bb=34, cc=56, defgh=35*14+63*60=4270, so d=0, e=4,
	 * f=2, g=7, h=0 and the result is 70204.
	 */
	public static final int responseToChallange(int challange) {
		int aa = (challange/10000) % 100;
		int bb = (challange/100) % 100;
		int cc = challange % 100;
		int defgh = (bb + 1) * (aa + 2) + (cc + 7) * (cc + 4);
		int d=(defgh/10000) % 10, e=(defgh/1000) % 10, f=(defgh / 100) % 10, g=(defgh / 10) % 10, h=(defgh / 1) % 10;		
		return g*10000 + d*1000 + f*100 + h*10 + e;
	}
	
	public static final String responseToChallange(String challange) {
		// The reply is always five digits; a result of 704 is sent as "00704".
		return String.format("%05d", Protocol.responseToChallange(Integer.valueOf(challange)));
	}
	
	public void sendLine(String line) throws IOException {
		line += "\r\n";
		dos.write(line.getBytes(Protocol.encoding));
		dos.flush();
	}

	/**
	 * Reads one byte at a time until LF and drops every CR. A closed stream ends it with
	 * EOFException from readByte.
	 */
	public String getLine() throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		while (true) {
			byte b = dis.readByte();
			if (b == 0x0D)
				continue;
			if (b == 0x0A)
				return r.toString(Protocol.encoding);
			r.write(b);
		}
	}
	
	public int getLineCount() throws NumberFormatException, IOException {
		// A count arrives as its own decimal line; a non-numeric line throws
		// NumberFormatException.
		return Integer.valueOf(getLine());
	}

	public ArrayList<String> getLines() throws NumberFormatException, IOException {
		ArrayList<String> r = new ArrayList<String>();
		int lc = getLineCount();
		for (int i = 0; i < lc; i++) 
			r.add(getLine());
		return r;
	}
	
	public byte getByte() throws IOException {
		return dis.readByte();
	}
	
	public int getWord() throws IOException {
		// Reads two unsigned bytes, big-endian; 0x01 0x02 gives 258.
		return dis.readUnsignedByte()*256+dis.readUnsignedByte();
	}
	
	public void connect(String host, int port) throws UnknownHostException, IOException {
		Log.v(LOG_TAG, "Server at "+host+":"+String.valueOf(port));
		sock = new Socket(host, port);
		dis = new DataInputStream(sock.getInputStream());
		dos = new DataOutputStream(sock.getOutputStream());
		serverHost = host;
		serverPort = port;
		// A new connection starts logged out, and myId is found again from the next client list.
		talkingIndex = 0;
		myIndex = 0;
		myId = null;
		myRole = roleId.NOT_LOGGED;
	}
	
	/**
	 * Sends the client description, then reads a version line that is only logged and a key-value
	 * result whose AL field sets the role. Only OK, ADMIN and OWNER count as logged in. On
	 * success, a KP challenge is answered at once and RX0 is queued as the loop's first command.
	 * The service learns the outcome either way.
	 */
	public boolean auth(FRNMap u) throws IOException {
		sendLine("CT:"+u.format());
		String latestclient = getLine();
		Log.v(LOG_TAG, "Latest client version: "+latestclient);
		authResult = new FRNMap(getLine());
		Log.v(LOG_TAG, "Auth result: "+authResult);
		String role = authResult.get("AL");
		if (role.equals("OK")) myRole = roleId.USER;
		else if (role.equals("ADMIN")) myRole = roleId.ADMIN;
		else if (role.equals("OWNER")) myRole = roleId.OWNER;
		if (myRole != roleId.NOT_LOGGED) {
			Log.v(LOG_TAG, "Successfully logged as "+myRole);
			if (authResult.containsKey("KP"))
				sendLine(Protocol.responseToChallange(authResult.get("KP")));
			sendQ.offer("RX0");
			svc.onFRNConnection(true, authResult);
		} else {
			Log.e(LOG_TAG, "Authentication failed: "+role);
			svc.onFRNConnection(false, authResult);
		}
		return myRole != roleId.NOT_LOGGED;
	}
	
	/**
	 * Each pass sends at most one queued line and then blocks on the next frame, so a queued
	 * command waits until the server sends something. Any exception ends the loop, and the finally
	 * block resets shared state and closes the socket.
	 */
	public void loop() throws IOException {
		String tx;
		userlist = new ArrayList<FRNMap>();
		netlist = new ArrayList<String>();
		messages = new ArrayList<FRNMap>();
		
		try {
		while (isRunning) {
			tx = sendQ.poll();
			if (tx != null && !tx.equals("")) {
				Log.v(LOG_TAG, "Sending: "+tx);
				sendLine(tx);
			}
			byte dt = getByte();
			switch (dt) {
			case Protocol.DT_CLIENT_LIST:
				Log.v(LOG_TAG, "Got client list");
				// The new list and index are built aside and swapped in only when complete.
				ArrayList<FRNMap> nul = new ArrayList<FRNMap>();
				HashMap<String, Integer> ni = new HashMap<String, Integer>();
				talkingIndex = getWord();
				int usercount = getLineCount();
				for (int i = 1; i <= usercount; i++) {
					FRNMap u = new FRNMap();
					u.parse(getLine());
					ni.put(u.get("ID"), i-1);
					// This client's own entry is recognised once, by ON, BC, NN and CT matching
					// the sent auth info ignoring case. Its ID is then reused for later lists.
					if ((myId == null) && u.format("ON", "BC", "NN", "CT").toUpperCase().equals(authInfo.format("ON", "BC", "NN", "CT").toUpperCase())) {
						myId = u.get("ID");
						Log.v(LOG_TAG, "Mapped my ID to "+myId);
					}
					nul.add(u);
				}
				// The index map holds 0-based positions, while myIndex is 1-based.
				int mynewindex = ni.get(myId)+1;
				ArrayList<FRNMap> oul = userlist;
				HashMap<String, Integer> oi = userIndex;
				userlist = nul; 
				userIndex = ni;
				myIndex = mynewindex;
				myStatus = Integer.valueOf(userlist.get(myIndex-1).get("S"));
				if (!oul.equals(userlist)) {
					Log.v(LOG_TAG, "Userlist changed");
					svc.onFRNClientList(userlist);
				}
				// The old list stays as it is: the screen may not have read it yet.
				if (oi != null)
					oi.clear();
				break;
				
			case Protocol.DT_TEXT_MESSAGE:
				Log.v(LOG_TAG, "Got text message");
				FRNMap tm = new FRNMap();
				// Three lines follow the count: sender ID, body, and a flag where "A" means
				// broadcast. The sender must be in the current index.
				ArrayList<String> frame = getLines();
				int idx = userIndex.get(frame.get(0));
				boolean broadcast = frame.get(2).equals("A");
				FRNMap sender = userlist.get(idx);
				String body = frame.get(1);
				tm.put("ID", sender.get("ID"));
				tm.put("ON", sender.get("ON"));
				tm.put("TM", body);
				tm.put("MT", (broadcast) ? "broadcast" : "private");
				tm.put("TS", String.valueOf(System.currentTimeMillis()));
				messages.add(tm);
				svc.onFRNText(sender, body, broadcast);
				break;
				
			case Protocol.DT_VOICE_BUFFER: 
				// The word is the speaker's 1-based index. Playback starts on the first frame of a
				// burst, and the speaker is reported only when the index lies inside the list.
				// Each 325-byte frame is acknowledged with P.
				talkingIndex = getWord();
				if (!dsp.isPlaying()) {
					Log.v(LOG_TAG, String.format("%d started talking", talkingIndex));
					dsp.startPlaying();
					if ((talkingIndex > 0) && (talkingIndex <= userlist.size()))
						svc.onFRNVoice(userlist.get(talkingIndex-1));
				}
				dis.readFully(gsm_frame);
				if (myStatus != 2) //Do not play in status 2
					dsp.play(gsm_frame);
				sendLine("P");
				break;
			
			case Protocol.DT_NET_NAMES: 
				Log.v(LOG_TAG, "Got network list");
				ArrayList<String> nnl = new ArrayList<String>();
				int netcount = getLineCount();
				for (int i = 0; i < netcount; i++)
					nnl.add(getLine());
				ArrayList<String> onl = netlist;
				netlist=nnl;
				if (!onl.equals(netlist)) {
					Log.v(LOG_TAG, "ChannelList changed");
					svc.onFRNChannelList(netlist);
				}
				break;
				
			case Protocol.DT_DO_TX:
				// The server grants transmission, and the word becomes both myIndex and
				// talkingIndex. Frames are sent as TX1 followed by 325 bytes until anything is
				// queued. The queued entry stays in sendQ for the next pass, so the empty entry
				// from doFRNStopTX is dropped there. RX0 then ends transmission.
				int word = getWord();
				myIndex = word;
				talkingIndex=word;
				Log.v(LOG_TAG, "Starting TX as "+myIndex);
				svc.onFRNTXStarted();
				dsp.startRecording();
				while (sendQ.peek() == null) {
					dsp.record(gsm_frame);
					sendLine("TX1");
					dos.write(gsm_frame);
					dos.flush();
				}
				Log.v(LOG_TAG, "Stopping TX");
				dsp.stopRecording();
				sendLine("RX0");
				talkingIndex = 0;
				svc.onFRNTXStopped();
				break;
				
			case Protocol.DT_IDLE:
				
				
				// An idle frame ends a received voice burst, and the service is told that nobody
				// is talking; every idle frame is acknowledged with P.
				if (dsp.isPlaying())  {
					Log.v(LOG_TAG, "Stopped talking");
					talkingIndex=0;
					svc.onFRNVoice(null);
					dsp.stopPlaying();
				}
				
				sendLine("P");
				break;
				
			default:
				Log.w(LOG_TAG, "Got unknown data type: "+String.valueOf(dt));
			}
		}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Protocol error");
			e.printStackTrace();
		} finally {
			Log.v(LOG_TAG, "Disconnected");
			// Clears the lists in place rather than replacing them, so holders of these references
			// see them emptied.
			sendQ.clear();
			userlist.clear();
			netlist.clear();
			messages.clear();
			if (userIndex != null)
				userIndex.clear();
			myRole=roleId.NOT_LOGGED; 
			authResult=null; 
			myIndex=0;
			talkingIndex=0;
			myId=null;
			
			if (dsp.isPlaying())
				dsp.stopPlaying();
			if (dsp.isRecording())
				dsp.stopRecording();
			
			sock.close();
		}
	}
	
	//Public methods
	public void doFRNSetStatus(int sid) {
		Log.v(LOG_TAG, "Setting status to "+sid);
		// The command is only queued; it goes out on the loop's next pass.
		sendQ.offer("ST:"+sid);
		Log.v(LOG_TAG, "Done");
	}
	
	public void doFRNStartTX() {
		sendQ.offer("TX0");
	}
	
	public void doFRNStopTX() {
		// loop never sends empty entries, so this only ends transmission.
		sendQ.offer(""); //Loop will stop if sendQ not empty
	}
	
	public void doFRNSendText(FRNMap dst, String body) {
		FRNMap m = new FRNMap();
		m.put("ID", dst.get("ID"));
		m.put("MS", body);
		// The TM command carries only the destination ID and the body.
		sendQ.offer("TM:"+m.format("ID", "MS"));
	}
	
	public boolean isTalking() {
		return dsp.isRecording();
	}
	
	//Thread interface
	public Protocol(ClientService s, String host, int port, String channel, FRNMap u) {
		super(LOG_TAG);
		svc = s;
		// The caller's map is changed in place: VX and the channel as NT are added before it
		// becomes the auth info.
		u.put("VX", "2010002");
		u.put("NT", channel);
		authInfo = u;
		serverHost = host;
		serverPort = port;
		dsp = new AndroidAudioDevice(s.getApplicationContext());
	}

	public void run() {
		boolean ok = false;
		boolean connected = false;
		
		Log.v(LOG_TAG, "Connecting...");
		try {
			// isRunning is set before connecting so loop can run, and is cleared at the end.
			// onFRNDisconnection is called in every case, including a failed connection.
			isRunning = true;
			connect(serverHost, serverPort);
			connected = true;
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, "Unknown host");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't connect");
			e.printStackTrace();
		}
		Log.v(LOG_TAG, "Authenticating...");
		if (connected) {
			try {
				ok = auth(authInfo);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error during authentication");
				e.printStackTrace();
			} 
		}
		if (ok) {
			Log.v(LOG_TAG, "Running...");
			try {
				loop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (connected) {
			// A failed login still closes the socket here, because loop's cleanup never runs.
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isRunning = false;
		svc.onFRNDisconnection();
	}
}
