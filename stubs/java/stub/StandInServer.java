/*
 * Stand-in for the app's server, for tests and the start command. It is a small in-memory
 * imitation of the driver API (login, orders, load and delivery documents, uploads, GPS, messages,
 * member and company info, update check) listening on 127.0.0.1 port 80 (http) and 443 (https).
 *
 * State comes from the seed file named by -Dstub.seed; the TLS key comes from the PKCS12 keystore
 * named by -Dstub.keystore (password "changeit"). Every API path is matched on its ending, so any
 * host name mapped to 127.0.0.1 reaches it. All calls except login, check_update and the GETs of
 * apk/ and uploads/ need the SID session cookie from login, else the answer is HTTP 401.
 * The delivery password of an order (down_password) is never sent to the app.
 *
 * The accessors for tests take and return only java.* types, because tests run in Robolectric's
 * sandbox class loader while this class lives in the normal one.
 */
package stub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService pool;

	// In-memory state, guarded by the class lock (every method touching it is static synchronized).
	private static JSONArray drivers; // each driver holds its "orders" and "messages"
	private static JSONObject update;
	private static byte[] apk;
	private static final Map<String, byte[]> uploads = new HashMap<>();
	private static final Map<String, List<String>> points = new HashMap<>(); // document_sn -> "time|lat|lon"
	private static final Map<String, String> sessions = new HashMap<>(); // SID -> phone
	private static int seq;

	private record Reply(int code, String type, byte[] body, String sid) {}

	private StandInServer() {}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	/** Starts both listeners (loading the seed the first time); does nothing when already running. */
	public static synchronized void start() {
		if (http != null) return;
		if (drivers == null) reset();
		Exception[] failure = new Exception[1];
		// Started from a daemon thread so that the servers' own dispatcher threads are daemons too.
		// (The thread must not call any synchronized method: start() holds the lock meanwhile.)
		Thread starter = new Thread(() -> {
			try {
				pool = Executors.newFixedThreadPool(8, StandInServer::daemon);
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				for (HttpServer s : new HttpServer[] {http, https}) {
					s.createContext("/", StandInServer::handle);
					s.setExecutor(pool);
					s.start();
				}
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		starter.setDaemon(true);
		starter.start();
		try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		if (failure[0] != null) {
			stop();
			throw new IllegalStateException("stand-in server did not start: " + failure[0], failure[0]);
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stand-in-server");
		t.setDaemon(true);
		return t;
	}

	/** Stops both listeners, so that the app sees no network; start() brings them back, state kept. */
	public static synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		http = https = null;
		pool = null;
	}

	/** Reloads the seed: drivers, orders, messages, uploads, GPS points. Sessions are kept. */
	public static synchronized void reset() {
		String file = System.getProperty("stub.seed");
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
			drivers = seed.getJSONArray("drivers");
			for (int i = 0; i < drivers.length(); i++) drivers.getJSONObject(i).put("phone", String.valueOf(drivers.getJSONObject(i).get("phone")));
			update = seed.getJSONObject("update");
			apk = new byte[update.getInt("apkSize")];
			for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);
			System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, apk, 0, Math.min(4, apk.length));
			uploads.clear();
			points.clear();
			seq = 0;
			JSONArray names = seed.getJSONArray("uploads");
			for (int i = 0; i < names.length(); i++) uploads.put(names.getString(i), png(i));
		} catch (Exception e) {
			throw new IllegalStateException("cannot load the seed from -Dstub.seed=" + file + ": " + e, e);
		}
	}

	/** Forgets every login session. */
	public static synchronized void clearSessions() {
		sessions.clear();
	}

	// ---- accessors for tests (java.* types only) ----

	/** The stored order's JSON text, including its down_password; null when unknown. */
	public static synchronized String order(String orderSn) {
		for (int i = 0; i < drivers.length(); i++) {
			JSONObject o = findOrder(drivers.optJSONObject(i).optJSONArray("orders"), "order_sn", orderSn);
			if (o != null) return o.toString();
		}
		return null;
	}

	/** Stored points "time|lat|lon" for a document, oldest first; empty when none. */
	public static synchronized List<String> gps(String documentSn) {
		return new ArrayList<>(points.getOrDefault(documentSn, List.of()));
	}

	/** The driver's JSON text (password, avatar, company fields...) without orders and messages. */
	public static synchronized String driver(String phone) {
		JSONObject d = findDriver(phone);
		if (d == null) return null;
		JSONObject copy = copy(d);
		copy.remove("orders");
		copy.remove("messages");
		return copy.toString();
	}

	/** Number of messages the driver has; -1 for an unknown driver. */
	public static synchronized int messageCount(String phone) {
		JSONObject d = findDriver(phone);
		return d == null ? -1 : d.optJSONArray("messages").length();
	}

	/** A copy of a stored upload's bytes; null when unknown. */
	public static synchronized byte[] upload(String name) {
		byte[] b = uploads.get(name);
		return b == null ? null : b.clone();
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			r = route(ex.getRequestURI(), ex.getRequestHeaders(), body);
		} catch (Exception e) {
			r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8), null);
		}
		Headers h = ex.getResponseHeaders();
		if (r.type() != null) h.set("Content-Type", r.type());
		if (r.sid() != null) h.add("Set-Cookie", "SID=" + r.sid() + "; Path=/");
		h.set("Connection", "close");
		boolean empty = r.body() == null || r.body().length == 0;
		ex.sendResponseHeaders(r.code(), empty ? -1 : r.body().length);
		if (!empty) ex.getResponseBody().write(r.body());
		ex.close();
	}

	private static synchronized Reply route(URI uri, Headers headers, byte[] body) throws Exception {
		String path = uri.getPath();
		if (path.contains("/apk/")) {
			boolean known = after(path, "/apk/").equals(update.getString("apk"));
			return known ? new Reply(200, "application/vnd.android.package-archive", apk, null) : notFound();
		}
		if (path.contains("/uploads/")) {
			String name = after(path, "/uploads/");
			byte[] b = uploads.get(name);
			return b == null ? notFound() : new Reply(200, mime(name), b, null);
		}
		String contentType = headers.getFirst("Content-Type");
		Map<String, List<String>> f = form(uri.getRawQuery(), contentType, body);
		if (path.endsWith("/api/app.php") && first(f, "a").equals("check_update")) {
			String host = headers.getFirst("Host") == null ? "localhost" : headers.getFirst("Host");
			return json(new JSONObject().put("data", new JSONObject().put("versionCode", update.getInt("versionCode"))
					.put("updateLog", update.getString("updateLog")).put("updateType", update.getInt("updateType"))
					.put("url", "http://" + host + "/apk/" + update.getString("apk"))));
		}
		if (!path.contains("/api/driver/")) return notFound();
		String call = after(path, "/api/driver/");
		if (call.equals("login")) return login(first(f, "phone"), first(f, "password"));

		JSONObject d = null;
		for (String line : headers.getOrDefault("Cookie", List.of()))
			for (String c : line.split(";"))
				if (d == null && c.trim().startsWith("SID=")) d = findDriver(sessions.get(c.trim().substring(4)));
		if (d == null) return new Reply(401, null, null, null);
		JSONArray orders = d.getJSONArray("orders");
		JSONArray msgs = d.getJSONArray("messages");
		JSONObject o = findOrder(orders, "order_sn", first(f, "order_sn"));
		String doc = first(f, "document_sn");
		switch (call) {
		case "orderList": {
			JSONArray out = new JSONArray();
			for (int i = 0; i < orders.length(); i++) {
				JSONObject c = copy(orders.getJSONObject(i));
				c.remove("down_password");
				out.put(c);
			}
			return json(out);
		}
		case "orderCount": {
			int fresh = 0;
			for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getInt("status") == 0) fresh++;
			return json(new JSONObject().put("allCount", orders.length()).put("newCount", fresh));
		}
		case "messageList":
			return json(msgs);
		case "messageDel": {
			String type = first(f, "type");
			if (type.equals("2")) {
				d.put("messages", new JSONArray());
				return error(0);
			}
			int i = type.equals("1") || type.equals("3") ? indexOfId(msgs, first(f, "id")) : -1;
			if (i < 0) return error(1);
			msgs.remove(i);
			return error(0);
		}
		case "upload": {
			Object[] file = filePart(contentType, body);
			if (file == null || ((byte[]) file[1]).length == 0) return error(1);
			String name = (String) file[0];
			int dot = name.lastIndexOf('.');
			String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
			String stored = "up" + System.currentTimeMillis() + "_" + (++seq) + ext;
			uploads.put(stored, (byte[]) file[1]);
			return json(new JSONObject().put("error", 0).put("fileName", new JSONArray().put(stored)));
		}
		case "saveDocumentUpload":
			if (o == null || o.getInt("status") != 0 || doc.isEmpty()) return error(1);
			o.put("document_sn", doc);
			slots(o, f, "upload_img", false);
			slots(o, f, "attachment", false);
			o.put("vin", first(f, "vin"));
			o.put("upload_time", now());
			o.put("status", 1);
			return error(0);
		case "editDocumentUpload": {
			int st = o == null ? -1 : o.getInt("status");
			if (st < 1 || st > 3 || o.getInt("order_state") == 60) return error(1);
			for (String key : new String[] {"upload_img", "attachment", "down_img"}) slots(o, f, key, true);
			if (!doc.isEmpty()) o.put("document_sn", doc);
			o.put("vin", first(f, "vin"));
			return error(0);
		}
		case "checkDocumentDownPassword": {
			JSONObject byDoc = doc.isEmpty() ? null : findOrder(orders, "document_sn", doc);
			String pw = first(f, "password");
			return error(byDoc != null && !pw.isEmpty() && pw.equals(byDoc.optString("down_password")) ? 0 : 1);
		}
		case "saveDocumentDown": {
			String pw = first(f, "password");
			if (o == null || pw.isEmpty() || !pw.equals(o.optString("down_password"))) return error(1);
			int st = o.getInt("status");
			if ((st != 1 && st != 2) || (!doc.isEmpty() && !doc.equals(o.optString("document_sn")))) return error(1);
			slots(o, f, "down_img", false);
			o.put("down_time", now());
			o.put("status", 3);
			return error(0);
		}
		case "putGPS": {
			List<String> pts = f.getOrDefault("point[]", List.of());
			if (doc.isEmpty() || pts.isEmpty()) return error(1);
			for (String p : pts) if (p.split("\\|", -1).length != 3) return error(1);
			String[] docs = doc.split("\\|");
			for (String one : docs) if (one.isEmpty() || findOrder(orders, "document_sn", one) == null) return error(1);
			for (String one : docs) points.computeIfAbsent(one, k -> new ArrayList<>()).addAll(pts);
			return error(0);
		}
		case "setGPSAddr": {
			JSONArray addr = new JSONArray();
			for (String one : doc.split("\\|")) {
				List<String> l = points.get(one);
				if (l != null && !l.isEmpty() && findOrder(orders, "document_sn", one) != null) addr.put(l.get(l.size() - 1));
			}
			return addr.length() == 0 ? error(1) : json(new JSONObject().put("error", 0).put("addr", addr));
		}
		case "memberInfo":
			return json(new JSONObject().put("nickname", d.optString("nickname")).put("auth_no", orNull(d, "auth_no"))
					.put("auth_status", String.valueOf(d.optInt("auth_status"))).put("phone", d.getString("phone"))
					.put("email", d.optString("email")).put("company", d.optString("company")));
		case "memberParent":
			return json(new JSONObject().put("company", orNull(d, "company")).put("number", orNull(d, "company_number"))
					.put("tel", orNull(d, "company_tel")).put("fax", orNull(d, "company_fax")));
		case "savePortrait": {
			String avatar = first(f, "avatar_img");
			boolean ok = !avatar.isEmpty() && uploads.containsKey(avatar);
			if (ok) d.put("avatar", avatar);
			return json(new JSONObject().put("status", ok ? "success" : "error"));
		}
		case "editPassword": {
			String pw = first(f, "password");
			if (!pw.isEmpty()) d.put("password", pw);
			return new Reply(200, "text/plain; charset=utf-8", (pw.isEmpty() ? "0" : "1").getBytes(UTF_8), null);
		}
		default:
			return notFound();
		}
	}

	private static Reply login(String phone, String password) throws JSONException {
		JSONObject d = findDriver(phone);
		if (d == null || password.isEmpty() || !password.equals(d.optString("password"))) return error(1);
		String sid = new java.math.BigInteger(128, RANDOM).toString(16);
		sessions.put(sid, phone);
		JSONObject answer = new JSONObject().put("error", 0).put("user_id", Long.parseLong(phone))
				.put("nickname", d.optString("nickname"));
		return new Reply(200, JSON, answer.toString().getBytes(UTF_8), sid);
	}

	// ---- helpers ----

	private static Reply json(Object value) {
		return new Reply(200, JSON, value.toString().getBytes(UTF_8), null);
	}

	private static Reply error(int code) throws JSONException {
		return json(new JSONObject().put("error", code));
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8), null);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String after(String path, String marker) {
		return path.substring(path.lastIndexOf(marker) + marker.length());
	}

	private static String mime(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") ? "image/png" : n.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
	}

	private static Object orNull(JSONObject d, String key) {
		Object v = d.opt(key);
		return v == null || JSONObject.NULL.equals(v) || "".equals(v) ? JSONObject.NULL : v;
	}

	private static JSONObject copy(JSONObject o) {
		try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
	}

	private static JSONObject findDriver(String phone) {
		for (int i = 0; i < drivers.length(); i++) if (drivers.optJSONObject(i).optString("phone").equals(phone)) return drivers.optJSONObject(i);
		return null;
	}

	private static int indexOfId(JSONArray msgs, String id) {
		for (int i = 0; i < msgs.length(); i++) if (String.valueOf(msgs.optJSONObject(i).opt("id")).equals(id)) return i;
		return -1;
	}

	/** The order whose field (compared as text) equals value; null for an empty value or none. */
	private static JSONObject findOrder(JSONArray orders, String field, String value) {
		if (orders == null || value == null || value.isEmpty()) return null;
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.optJSONObject(i);
			if (o != null && value.equals(String.valueOf(o.opt(field)))) return o;
		}
		return null;
	}

	/** Sets key to the five values key[0..4]; with keep, an empty value keeps the old slot. */
	private static void slots(JSONObject o, Map<String, List<String>> f, String key, boolean keep) throws JSONException {
		JSONArray old = o.optJSONArray(key);
		JSONArray a = new JSONArray();
		for (int i = 0; i < 5; i++) {
			String v = first(f, key + "[" + i + "]");
			if (keep && v.isEmpty() && old != null) v = old.optString(i, "");
			a.put(v);
		}
		o.put(key, a);
	}

	/** Query and url-encoded body fields, UTF-8, repeated keys kept; a key without '=' gets "". */
	private static Map<String, List<String>> form(String rawQuery, String contentType, byte[] body) {
		Map<String, List<String>> f = new LinkedHashMap<>();
		String text = rawQuery == null ? "" : rawQuery;
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) text += "&" + new String(body, UTF_8);
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
			f.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return f;
	}

	private static String first(Map<String, List<String>> f, String key) {
		List<String> l = f.get(key);
		return l == null || l.isEmpty() || l.get(0) == null ? "" : l.get(0);
	}

	/** The first multipart part with a filename, as {filename, bytes}; null when there is none. */
	private static Object[] filePart(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return null;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int headerEnd = indexOf(body, blank, pos + delim.length);
			if (headerEnd < 0) return null;
			int end = indexOf(body, next, headerEnd + 4);
			if (end < 0) return null;
			String header = new String(body, pos + delim.length, headerEnd - pos - delim.length, UTF_8);
			int fn = header.indexOf("filename=\"");
			if (fn >= 0) {
				String name = header.substring(fn + 10, Math.max(fn + 10, header.indexOf('"', fn + 10)));
				return new Object[] {name, Arrays.copyOfRange(body, headerEnd + 4, end)};
			}
			pos = end + 2;
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("stub.keystore");
		if (file == null) throw new IllegalStateException("-Dstub.keystore is not set");
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A valid 2x2 RGB PNG whose colour depends on n. */
	private static byte[] png(int n) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 2, 0, 0, 0});
		byte r = (byte) (40 * n), g = (byte) (90 + 30 * n), b = (byte) 200;
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) { z.write(new byte[] {0, r, g, b, r, g, b, 0, r, g, b, r, g, b}); }
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(ISO_8859_1));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
