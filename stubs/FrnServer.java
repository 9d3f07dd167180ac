/*
 * Runs a chat-and-voice relay over two listening sockets: the constructor binds both and starts
 * daemon threads that accept connections, plus one that sends idle packets every 250 ms. Each
 * accepted socket gets its own thread; serve reads a CT: line and answers with a challenge, and
 * only after the exact five-digit response does it enter a loop that takes TX1 as a 325-byte voice
 * frame and any other line as a command. The client list, channels, talkers and passwords are
 * shared and changed under the server's monitor, while send serializes writes per client on that
 * client's output stream. Each message sent to a client is a type byte, then an optional two-byte
 * word such as the talker's 1-based place in its channel's list, then CRLF-ended text lines.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the voice network's server, which can't be had here: a small working server that
 * speaks the protocol as the app's Protocol and GRNClientPreferencesActivity.requestPassword()
 * read and write it. The register port answers "IG:" lines: a new e-mail address gets an account,
 * whose password is printed on this console instead of being e-mailed. The client port logs
 * clients in with a challenge, keeps the channels and their client lists, and relays status,
 * voice and text.
 *
 * Start: java stubs/FrnServer.java [--port 10024] [--register-port 10025] [--channels A,B,C]
 */
public class FrnServer {
	static final String ENC = "ISO-8859-1";
	static final Pattern TAG = Pattern.compile("<([A-Z]{1,2})>(.*?)</\\1>");
	static final int FRAME = 325;

	class Client {
		final Socket sock;
		final DataOutputStream out;
		Map<String, String> info;
		String id, channel;
		int status = 0;
		boolean joined;

		Client(Socket s) throws IOException {
			sock = s;
			out = new DataOutputStream(s.getOutputStream());
		}
	}

	/** e-mail address -> password */
	public final Map<String, String> passwords = new HashMap<>();
	final List<String> channels = new ArrayList<>();
	/** The logged-in clients in the order they joined; a channel's list keeps that order. */
	final List<Client> clients = new ArrayList<>();
	/** channel -> the client talking there */
	final Map<String, Client> talkers = new HashMap<>();
	final ServerSocket clientServer, registerServer;
	final Random random = new Random();
	int nextId = 1;
	volatile boolean running = true;

	public FrnServer(int port, int registerPort, List<String> channelNames) throws IOException {
		channels.addAll(channelNames);
		clientServer = new ServerSocket(port);
		registerServer = new ServerSocket(registerPort);
		thread(() -> accept(clientServer, true));
		thread(() -> accept(registerServer, false));
		thread(this::tick);
	}

	public int port() {
		return clientServer.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		running = false;
		clientServer.close();
		registerServer.close();
		for (Client c : new ArrayList<>(clients))
			c.sock.close();
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	void accept(ServerSocket server, boolean client) {
		while (running) {
			try {
				Socket s = server.accept();
				thread(() -> {
					try {
						if (client) serve(s); else register(s);
					} catch (IOException e) {
						// the peer went away
					} finally {
						try { s.close(); } catch (IOException e) { }
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		Matcher t = TAG.matcher(s);
		while (t.find())
			m.put(t.group(1), t.group(2));
		return m;
	}

	static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (b.size() == 0) return null;
				break;
			}
			if (c != '\r') b.write(c);
		}
		return b.toString(ENC);
	}

	/** The answer to a login challenge that the client must give. */
	static int response(int challenge) {
		int aa = challenge / 10000 % 100, bb = challenge / 100 % 100, cc = challenge % 100;
		int v = (bb + 1) * (aa + 2) + (cc + 7) * (cc + 4);
		int d = v / 10000 % 10, e = v / 1000 % 10, f = v / 100 % 10, g = v / 10 % 10, h = v % 10;
		return g * 10000 + d * 1000 + f * 100 + h * 10 + e;
	}

	void register(Socket s) throws IOException {
		String line = readLine(new DataInputStream(s.getInputStream()));
		if (line == null || !line.startsWith("IG:")) return;
		Map<String, String> m = parse(line.substring(3));
		String email = m.get("EA"), answer = "OK";
		synchronized (this) {
			if (passwords.containsKey(email)) answer = "NU";
			else {
				String password = String.format("%06d", random.nextInt(1000000));
				passwords.put(email, password);
				System.out.println("Account " + email + " (" + m.get("ON") + "), password " + password);
			}
		}
		s.getOutputStream().write((answer + "\r\n").getBytes(ENC));
	}

	void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		Client c = new Client(s);
		String line = readLine(in);
		if (line == null || !line.startsWith("CT:")) return;
		c.info = parse(line.substring(3));
		c.channel = c.info.getOrDefault("NT", "");
		String password;
		synchronized (this) { password = passwords.get(c.info.get("EA")); }
		String al = password == null ? "Unknown e-mail address"
				: password.equals(c.info.get("PW")) ? "OK" : "Wrong password";
		int challenge = 10000 + random.nextInt(90000);
		send(c, text("2010002", "<AL>" + al + "</AL><MT>Welcome to " + c.channel + ", " + c.info.get("ON")
				+ "</MT><KP>" + challenge + "</KP>"));
		if (!al.equals("OK")) return;
		if (!String.format("%05d", response(challenge)).equals(readLine(in))) return;
		try {
			while ((line = readLine(in)) != null) {
				if (line.equals("TX1")) {
					byte[] frame = new byte[FRAME];
					in.readFully(frame);
					voice(c, frame);
				} else
					command(c, line);
			}
		} finally {
			leave(c);
		}
	}

	synchronized void command(Client c, String line) {
		if (line.equals("RX0")) {
			if (!c.joined) join(c);
			else if (talkers.get(c.channel) == c) endTalk(c);
		} else if (line.startsWith("ST:")) {
			c.status = Integer.parseInt(line.substring(3).trim());
			sendList(c.channel);
		} else if (line.equals("TX0")) {
			if (!talkers.containsKey(c.channel)) {
				talkers.put(c.channel, c);
				send(c, packet(1, index(c)));
				sendList(c.channel);
			}
		} else if (line.startsWith("TM:")) {
			Map<String, String> m = parse(line.substring(3));
			String to = m.getOrDefault("ID", "");
			for (Client r : new ArrayList<>(clients))
				if (to.isEmpty() ? r.channel.equals(c.channel) : r.id.equals(to))
					send(r, packet(4, -1, text("3", c.id, m.getOrDefault("MS", ""), to.isEmpty() ? "A" : "P")));
		}
	}

	synchronized void voice(Client c, byte[] frame) {
		if (talkers.get(c.channel) != c) return;
		for (Client r : inChannel(c.channel))
			if (r != c) send(r, packet(2, index(c), frame));
	}

	void join(Client c) {
		c.id = String.valueOf(nextId++);
		c.joined = true;
		clients.add(c);
		boolean newChannel = !c.channel.isEmpty() && !channels.contains(c.channel);
		if (newChannel) channels.add(c.channel);
		byte[] names = packet(5, -1, counted(channels));
		for (Client r : newChannel ? new ArrayList<>(clients) : List.of(c))
			send(r, names);
		sendList(c.channel);
	}

	void endTalk(Client c) {
		talkers.remove(c.channel);
		for (Client r : inChannel(c.channel))
			if (r != c) send(r, packet(0, -1));
		sendList(c.channel);
	}

	synchronized void leave(Client c) {
		if (!clients.contains(c)) return;
		if (talkers.get(c.channel) == c) endTalk(c);
		clients.remove(c);
		sendList(c.channel);
	}

	List<Client> inChannel(String channel) {
		List<Client> r = new ArrayList<>();
		for (Client c : clients)
			if (c.channel.equals(channel)) r.add(c);
		return r;
	}

	int index(Client c) {
		return inChannel(c.channel).indexOf(c) + 1;
	}

	void sendList(String channel) {
		List<Client> list = inChannel(channel);
		Client talker = talkers.get(channel);
		List<String> lines = new ArrayList<>();
		for (Client u : list)
			lines.add("<ID>" + u.id + "</ID><ON>" + u.info.get("ON") + "</ON><BC>" + u.info.get("BC")
					+ "</BC><CT>" + u.info.get("CT") + "</CT><NN>" + u.info.get("NN") + "</NN><DS>"
					+ u.info.get("DS") + "</DS><S>" + u.status + "</S><M>0</M><T>" + (u == talker ? 1 : 0) + "</T>");
		byte[] p = packet(3, talker == null ? 0 : index(talker), counted(lines));
		for (Client r : list)
			send(r, p);
	}

	/** Idles keep each client's loop turning while nobody in its channel talks. */
	void tick() {
		while (running) {
			try { Thread.sleep(250); } catch (InterruptedException e) { return; }
			synchronized (this) {
				for (Client c : new ArrayList<>(clients))
					if (!talkers.containsKey(c.channel)) send(c, packet(0, -1));
			}
		}
	}

	static byte[] text(String... lines) {
		StringBuilder b = new StringBuilder();
		for (String l : lines)
			b.append(l).append("\r\n");
		return b.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** A count line, then the lines. */
	static byte[] counted(List<String> lines) {
		List<String> all = new ArrayList<>(lines);
		all.add(0, String.valueOf(lines.size()));
		return text(all.toArray(new String[0]));
	}

	/** A type byte, then a big-endian word unless word is -1, then the rest. */
	static byte[] packet(int type, int word, byte[]... rest) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		if (word >= 0) {
			b.write(word >> 8);
			b.write(word & 0xFF);
		}
		for (byte[] r : rest)
			b.writeBytes(r);
		return b.toByteArray();
	}

	void send(Client c, byte[] data) {
		try {
			synchronized (c.out) {
				c.out.write(data);
				c.out.flush();
			}
		} catch (IOException e) {
			try { c.sock.close(); } catch (IOException x) { }
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 10024, registerPort = 10025;
		List<String> channels = new ArrayList<>(Arrays.asList("Lobby", "Net 1", "Net 2"));
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--register-port")) registerPort = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--channels")) channels = Arrays.asList(args[i + 1].split(","));
		}
		FrnServer server = new FrnServer(port, registerPort, channels);
		System.out.println("Server on port " + server.port() + ", register port " + registerPort + ", channels " + channels);
		Thread.currentThread().join();
	}
}
