/*
 * Stands in for the app's server, which can't be had: a small in-memory replacement that speaks
 * the app's own protocol on loopback, used by the tests and by the README's start. Members,
 * positions, portraits and online state live in memory only and are gone when it stops.
 */
package com.dorsatia.lbs.stub;

import com.dorsatia.lbs.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wire format, as the app's net.interactive classes speak it: a request is a 256-byte,
 * zero-padded block of "Key:value\r\n" lines (Action, ContentType text|file, CharsetEncode,
 * KeepAlive, FileName, FileSize, RequestDataLength) followed by RequestDataLength body bytes
 * (UTF-8 text, or the file's bytes). A response is the same kind of block (ContentType
 * text|error, CharsetEncode gbk, ResponseDataLength, Action) followed by a GBK body, written in
 * one call so the app's single read() of the header and of each body chunk finds it whole.
 */
public class LbsServer {

	public static final int DEFAULT_PORT = 17070;

	private static final int HEADER_SIZE = 256;
	private static final int MAX_BODY = 64 * 1024 * 1024;
	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371008.8;
	private static final Charset GBK = Charset.forName("GBK");
	private static final String GUEST = "guest";

	/** One account; guests get one too (id "guest-N"), dropped when their connection ends. */
	private static final class Member {
		String id, loginName, password, userName, sex = "", email = "";
		String[] interests = { "", "", "", "", "" };
		String pic = "", tags = "", nowProvince = "", nowCity = "", birthday = "",
				constellation = "";
		boolean guest, located;
		double lon, lat;
		byte[] picData;
		/** The connection it is online on, or null when offline. */
		Conn conn;
	}

	private final ServerSocket serverSocket;
	private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<Conn>());
	/** All members by id, in creation order; guarded by {@code this}. */
	private final Map<String, Member> members = new LinkedHashMap<String, Member>();
	private final Map<String, Member> byLoginName = new HashMap<String, Member>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final AtomicInteger nextGuest = new AtomicInteger(1);
	private volatile boolean running = true;
	private boolean verbose;
	private Thread acceptThread;

	private LbsServer(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		LbsServer server = start(port);
		server.verbose = true;
		System.out.println("LbsServer listening on 127.0.0.1:" + server.getPort());
		server.acceptThread.join();
	}

	/** Binds 127.0.0.1:port (0 picks a free port), starts the accept thread and returns. */
	public static LbsServer start(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		final LbsServer server = new LbsServer(ss);
		server.acceptThread = daemon("lbs-accept-" + ss.getLocalPort(), new Runnable() {
			public void run() {
				server.acceptLoop();
			}
		});
		return server;
	}

	/** The port actually bound (useful after start(0)). */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Closes the server socket and every open connection. */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		List<Conn> open;
		synchronized (conns) {
			open = new ArrayList<Conn>(conns);
		}
		for (Conn c : open) {
			c.close();
		}
	}

	private static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = serverSocket.accept();
				final Conn c = new Conn(s);
				conns.add(c);
				if (!running) {
					c.close();
					break;
				}
				daemon("lbs-conn-" + s.getPort(), c);
			} catch (IOException e) {
				if (running) {
					log("accept failed: " + e);
				}
			}
		}
	}

	private void log(String text) {
		if (verbose) {
			System.out.println("[LbsServer] " + text);
		}
	}

	// ---------------------------------------------------------------- one connection

	private final class Conn implements Runnable {
		final Socket socket;
		final OutputStream out;
		/** The member this connection is bound to by login/regist; guarded by LbsServer.this. */
		Member member;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] head = new byte[HEADER_SIZE];
				while (running) {
					try {
						in.readFully(head);
					} catch (EOFException e) {
						break;
					}
					Map<String, String> h = parseHeader(head);
					int length = parseInt(h.get("RequestDataLength"), parseInt(h.get("FileSize"), 0));
					if (length < 0 || length > MAX_BODY) {
						log("bad body length " + length + ", closing");
						break;
					}
					byte[] body = new byte[length];
					in.readFully(body);
					String action = h.get("Action");
					log("<- " + action + " (" + length + " bytes)");
					if (!handle(this, action, h, body) || "false".equalsIgnoreCase(h.get("KeepAlive"))) {
						break;
					}
				}
			} catch (IOException e) {
				// the peer went away: same as a disconnect
			} finally {
				close();
			}
		}

		/** Header and body in one write; chat forwards come from other threads. */
		synchronized void send(String action, String contentType, String extra, byte[] body)
				throws IOException {
			String a = action == null ? "" : action;
			if (a.length() > 120) {
				a = a.substring(0, 120);
			}
			String text = "ContentType:" + contentType + "\r\nCharsetEncode:gbk\r\nResponseDataLength:"
					+ body.length + "\r\n" + extra + "Action:" + a + "\r\n";
			byte[] h = text.getBytes(StandardCharsets.UTF_8);
			byte[] all = new byte[HEADER_SIZE + body.length];
			System.arraycopy(h, 0, all, 0, Math.min(h.length, HEADER_SIZE));
			System.arraycopy(body, 0, all, HEADER_SIZE, body.length);
			out.write(all);
			out.flush();
		}

		void sendText(String action, String text) throws IOException {
			log("-> " + action + ": " + text);
			send(action, "text", "", gbk(text));
		}

		void close() {
			conns.remove(this);
			synchronized (LbsServer.this) {
				unbind(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** Answers one request; false when the connection is to be closed (logout). */
	private boolean handle(Conn c, String action, Map<String, String> h, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.UTF_8);
		try {
			if ("syn".equals(action)) {
				c.sendText(action, Long.toString(System.currentTimeMillis()));
			} else if ("login".equals(action)) {
				c.sendText(action, login(c, new JSONObject(text)).toString());
			} else if ("regist".equals(action)) {
				c.sendText(action, regist(c, new JSONObject(text)).toString());
			} else if ("modifyMember".equals(action)) {
				c.sendText(action, modifyMember(new JSONObject(text)).toString());
			} else if ("getMemberInfo".equals(action)) {
				c.sendText(action, getMemberInfo(new JSONObject(text)).toString());
			} else if ("GoogleMapService".equals(action)) {
				c.sendText(action, mapService(text).toString());
			} else if ("chat".equals(action)) {
				chat(text);
			} else if ("upload".equals(action)) {
				c.sendText(action, upload(c, h.get("FileName"), body));
			} else if ("logout".equals(action)) {
				synchronized (this) {
					unbind(c);
				}
				return false;
			} else {
				// The app's PostOffice reads no body after an error header, so the message rides in
				// the header (ASCII) and the body stays empty to keep the stream in step.
				log("-> error: unknown action " + action);
				c.send(action, "error", "Message:unknown action\r\n", new byte[0]);
			}
		} catch (JSONException e) {
			c.sendText(action, fail("请求格式错误").toString());
		}
		return true;
	}

	// ---------------------------------------------------------------- actions

	private synchronized JSONObject login(Conn c, JSONObject req) throws JSONException {
		Member m;
		if (req.optBoolean("guest", false)) {
			m = new Member();
			m.id = "guest-" + nextGuest.getAndIncrement();
			m.loginName = GUEST;
			m.userName = "游客";
			m.guest = true;
			members.put(m.id, m);
		} else {
			m = byLoginName.get(req.optString("username", ""));
			if (m == null || !m.password.equals(req.optString("password", null))) {
				return fail("用户名或密码不正确");
			}
		}
		bind(c, m);
		return success().put("memberinfo", memberInfo(m));
	}

	/** The memberinfo that login and regist answer with. */
	private static JSONObject memberInfo(Member m) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("id", m.id);
		info.put("loginName", StringUtil.enUnicode(m.loginName));
		info.put("userName", StringUtil.enUnicode(m.userName));
		info.put("sex", m.sex);
		info.put("email", m.email);
		putInterests(info, m);
		info.put("pic", m.pic);
		info.put("tags", m.tags);
		info.put("nowProvince", m.nowProvince);
		info.put("nowCity", m.nowCity);
		info.put("birthday", m.birthday);
		info.put("constellation", m.constellation);
		return info;
	}

	private synchronized JSONObject regist(Conn c, JSONObject req) throws JSONException {
		String name = req.optString("name", "").trim();
		String password = req.optString("password", "");
		if (name.length() == 0 || password.length() == 0) {
			return fail("用户名和密码不能为空");
		}
		// "guest" is taken too: the app tells a guest by that login name
		if (byLoginName.containsKey(name) || GUEST.equals(name)) {
			return fail("用户名已存在");
		}
		Member m = new Member();
		m.id = Integer.toString(nextId.getAndIncrement());
		m.loginName = name;
		m.password = password;
		m.userName = req.optString("nickName", name);
		m.sex = req.optString("sex", "");
		m.email = req.optString("email", "");
		members.put(m.id, m);
		byLoginName.put(name, m);
		bind(c, m);
		return success().put("memberinfo", memberInfo(m));
	}

	private synchronized JSONObject modifyMember(JSONObject req) throws JSONException {
		Member m = members.get(req.optString("memberid", ""));
		if (m == null) {
			return fail("用户不存在");
		}
		boolean changed = false;
		if (req.has("nickname")) {
			m.userName = req.getString("nickname");
			changed = true;
		}
		if (req.has("sex")) {
			m.sex = req.getString("sex");
			changed = true;
		}
		if (req.has("birthday")) {
			m.birthday = req.getString("birthday");
			m.constellation = req.optString("constelle", m.constellation);
			changed = true;
		}
		if (req.has("address")) {
			String address = req.getString("address");
			int colon = address.indexOf(':');
			m.nowProvince = colon < 0 ? address : address.substring(0, colon);
			m.nowCity = colon < 0 ? "" : address.substring(colon + 1);
			changed = true;
		}
		for (int i = 0; i < 5; i++) {
			if (req.has("interest" + (i + 1))) {
				m.interests[i] = req.getString("interest" + (i + 1));
				changed = true;
			}
		}
		if (req.has("sign")) {
			m.tags = req.getString("sign");
			changed = true;
		}
		return changed ? success() : fail("没有要修改的内容");
	}

	private synchronized JSONObject getMemberInfo(JSONObject req) throws JSONException {
		Member m = members.get(req.optString("memberid", ""));
		if (m == null) {
			return fail("用户不存在");
		}
		JSONObject result = success();
		result.put("id", m.id);
		result.put("userName", StringUtil.enUnicode(m.userName));
		result.put("sex", m.sex);
		putInterests(result, m);
		result.put("tags", m.tags);
		return result;
	}

	private synchronized JSONObject mapService(String xml) throws JSONException {
		String method = tag(xml, "method");
		JSONObject result = new JSONObject();
		result.put("method", method == null ? "" : method);
		Member asker = members.get(String.valueOf(tag(xml, "memberId")));
		double lon, lat;
		try {
			lon = Double.parseDouble(String.valueOf(tag(xml, "longitude")));
			lat = Double.parseDouble(String.valueOf(tag(xml, "latitude")));
		} catch (NumberFormatException e) {
			lon = lat = Double.NaN;
		}
		boolean validPoint = !Double.isNaN(lon) && !Double.isNaN(lat) && Math.abs(lat) <= 90
				&& Math.abs(lon) <= 180;
		if ("updateLocation".equals(method)) {
			if (asker == null) {
				return result.put("resulttype", "FAIL").put("message", "用户不存在");
			}
			if (!validPoint) {
				return result.put("resulttype", "FAIL").put("message", "位置格式错误");
			}
			asker.lon = lon;
			asker.lat = lat;
			asker.located = true;
			return result.put("resulttype", "SUCCESS");
		}
		if ("getOnlineUserList".equals(method)) {
			double distance;
			try {
				distance = Double.parseDouble(String.valueOf(tag(xml, "distance")));
			} catch (NumberFormatException e) {
				distance = Double.NaN;
			}
			if (!validPoint || Double.isNaN(distance)) {
				return result.put("resulttype", "FAIL").put("message", "参数格式错误");
			}
			boolean xq = "true".equalsIgnoreCase(tag(xml, "xqFlag"));
			boolean lx = "true".equalsIgnoreCase(tag(xml, "lxFlag"));
			List<Object[]> found = new ArrayList<Object[]>();
			for (Member m : members.values()) {
				if (m == asker || !m.located || (m.conn == null && !lx)
						|| (xq && !shareInterest(asker, m))) {
					continue;
				}
				double d = haversine(lat, lon, m.lat, m.lon);
				if (d <= distance) {
					found.add(new Object[] { d, m });
				}
			}
			Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			JSONArray array = new JSONArray();
			for (Object[] f : found) {
				Member m = (Member) f[1];
				JSONObject u = new JSONObject();
				u.put("id", m.id);
				u.put("userName", StringUtil.enUnicode(m.userName));
				u.put("sex", m.sex);
				u.put("lon", Double.toString(m.lon));
				u.put("lat", Double.toString(m.lat));
				u.put("onlineState", m.conn != null ? "1" : "0");
				array.put(u);
			}
			return result.put("resulttype", "SUCCESS").put("array", array);
		}
		return result.put("resulttype", "FAIL").put("message", "未知的方法");
	}

	/** Relays the body as received to the receiver's connection, if online; no answer. */
	private void chat(String text) {
		String to;
		try {
			to = new JSONObject(text).optString("toClientId", "");
		} catch (JSONException e) {
			log("chat body is not JSON, dropped");
			return;
		}
		Conn target;
		synchronized (this) {
			Member m = members.get(to);
			target = m == null ? null : m.conn;
		}
		if (target == null) {
			log("chat to " + to + ": not online, dropped");
			return;
		}
		try {
			target.sendText("chat", text);
		} catch (IOException e) {
			target.close();
		}
	}

	private synchronized String upload(Conn c, String fileName, byte[] data) {
		Member m = c.member;
		if (m == null || fileName == null || fileName.length() == 0) {
			return "FAIL";
		}
		m.picData = data;
		m.pic = fileName;
		return "SUCCESS";
	}

	// ---------------------------------------------------------------- helpers

	/** Binds the connection to m (online); call with the lock held. */
	private void bind(Conn c, Member m) {
		if (c.member != null && c.member != m) {
			unbind(c);
		}
		c.member = m;
		m.conn = c;
	}

	/** The connection's member goes offline (a guest is forgotten); call with the lock held. */
	private void unbind(Conn c) {
		Member m = c.member;
		c.member = null;
		if (m != null && m.conn == c) {
			m.conn = null;
			if (m.guest) {
				members.remove(m.id);
			}
		}
	}

	private static boolean shareInterest(Member a, Member b) {
		if (a == null) {
			return false;
		}
		for (String x : a.interests) {
			if (x.length() == 0) {
				continue;
			}
			for (String y : b.interests) {
				if (x.equals(y)) {
					return true;
				}
			}
		}
		return false;
	}

	static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static void putInterests(JSONObject o, Member m) throws JSONException {
		for (int i = 0; i < 5; i++) {
			o.put("interest" + (i + 1), m.interests[i]);
		}
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("resulttype", "SUCCESS");
	}

	private static JSONObject fail(String message) {
		try {
			return new JSONObject().put("resulttype", "FAIL").put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of {@code <name>...</name>} (or "" for {@code <name/>}), null when absent. */
	static String tag(String xml, String name) {
		int open = xml.indexOf("<" + name + ">");
		if (open < 0) {
			return xml.contains("<" + name + "/>") ? "" : null;
		}
		int start = open + name.length() + 2;
		int end = xml.indexOf("</" + name + ">", start);
		if (end < 0) {
			return null;
		}
		return xml.substring(start, end).trim().replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** "Key:value" lines split at the first ':', up to the zero padding. */
	static Map<String, String> parseHeader(byte[] head) {
		int n = 0;
		while (n < head.length && head[n] != 0) {
			n++;
		}
		Map<String, String> h = new HashMap<String, String>();
		for (String line : new String(head, 0, n, StandardCharsets.UTF_8).split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				h.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return h;
	}

	private static int parseInt(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** GBK bytes; a char GBK lacks goes out as a JSON-style \\uXXXX escape rather than '?'. */
	static byte[] gbk(String text) {
		CharsetEncoder enc = GBK.newEncoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			String piece;
			if (Character.isHighSurrogate(ch) && i + 1 < text.length()
					&& Character.isLowSurrogate(text.charAt(i + 1))) {
				piece = text.substring(i, i + 2);
				i++;
			} else {
				piece = String.valueOf(ch);
			}
			if (ch < 0x80 || enc.canEncode(CharBuffer.wrap(piece))) {
				byte[] b = piece.getBytes(GBK);
				out.write(b, 0, b.length);
			} else {
				byte[] b = StringUtil.enUnicode(piece).getBytes(GBK);
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}
}
