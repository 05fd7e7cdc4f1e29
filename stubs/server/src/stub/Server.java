/*
 * Stand-in for the app's PHP backend: plain HTTP on loopback, state in memory loaded from the seed
 * files in stubs/server/seed, every answer computed from that state (contract: shared/contract.md).
 * A request "<name>.php?type=<t>&..." is answered by the static method <name>_<t>(Req) of one of the
 * HANDLERS classes, also when the parameters come as a form POST's body (userinfo.php modify_pass);
 * uploader.php (multipart POST) by uploader(Req); any other path is a static file:
 * an uploaded one, or one under stubs/server/files.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

	static final Class<?>[] HANDLERS = {Accounts.class, Orders.class, Settings.class, Grabbing.class, Booking.class,
			Info.class};

	public static final File ROOT = new File("stubs/server");

	/** The tables, each a list of records, loaded from seed/<table>.json. */
	public final Map<String, List<JSONObject>> db = new HashMap<String, List<JSONObject>>();
	/** Uploaded files by their relative path. */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	/** Sent SMS: {phone, text}. */
	public final List<JSONObject> outbox = new ArrayList<JSONObject>();

	private HttpServer http;
	private int counter = 1000;

	public static Server start(int port) throws Exception {
		Server s = new Server();
		s.load();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	/** The port of the app's own server setting (the string resource "host"). */
	public static int hostPort() throws IOException {
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"host\">https?://[^:/]+:(\\d+)/").matcher(xml);
		m.find();
		return Integer.parseInt(m.group(1));
	}

	public static void main(String[] args) throws Exception {
		start(hostPort());
		System.out.println("server stand-in on http://127.0.0.1:" + hostPort() + "/");
	}

	private void load() throws Exception {
		File[] files = new File(ROOT, "seed").listFiles();
		for (File f : files) {
			if (!f.getName().endsWith(".json")) {
				continue;
			}
			JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < a.length(); i++) {
				rows.add(a.getJSONObject(i));
			}
			db.put(f.getName().substring(0, f.getName().length() - 5), rows);
		}
		for (Class<?> c : HANDLERS) {
			try {
				c.getMethod("seeded", Server.class).invoke(null, this);
			} catch (NoSuchMethodException e) {
				// this handler class prepares nothing
			}
		}
	}

	/** A table; an empty one when it has no seed. */
	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = db.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			db.put(name, t);
		}
		return t;
	}

	/** The first record of the table whose key holds the value, or null. */
	public synchronized JSONObject find(String table, String key, String value) {
		for (JSONObject o : table(table)) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** The records of the table that pass the test, in table order. */
	public synchronized List<JSONObject> where(String table, Predicate<JSONObject> test) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : table(table)) {
			if (test.test(o)) {
				rows.add(o);
			}
		}
		return rows;
	}

	public synchronized String nextId() {
		return String.valueOf(++counter);
	}

	public synchronized void sms(String phone, String text) {
		JSONObject o = new JSONObject();
		try {
			o.put("phone", phone);
			o.put("text", text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		outbox.add(o);
		System.out.println("[SMS to " + phone + "] " + text);
	}

	/** The texts sent to the phone, oldest first. */
	public synchronized List<String> smsTo(String phone) {
		List<String> r = new ArrayList<String>();
		for (JSONObject o : outbox) {
			if (o.optString("phone").equals(phone)) {
				r.add(o.optString("text"));
			}
		}
		return r;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().substring(1);
			byte[] body;
			String type = "text/html; charset=utf-8";
			if (path.endsWith(".php")) {
				Req r = new Req(this);
				parseQuery(ex.getRequestURI().getRawQuery(), r.params);
				String name = path.substring(0, path.length() - 4);
				String method = name + "_" + r.p("type");
				String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if ("POST".equals(ex.getRequestMethod()) && ct.startsWith("application/x-www-form-urlencoded")) {
					r.post = true;
					parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r.params);
					method = name + "_" + r.p("type");
				} else if ("POST".equals(ex.getRequestMethod())) {
					parseMultipart(ex, r);
					method = name;
				}
				String answer;
				synchronized (this) {
					answer = call(method, r);
				}
				body = answer.getBytes(StandardCharsets.UTF_8);
			} else {
				String file = URLDecoder.decode(path, "UTF-8");
				body = uploads.get(file);
				File f = new File(new File(ROOT, "files"), file);
				if (body == null && !file.contains("..") && f.isFile()) {
					body = Files.readAllBytes(f.toPath());
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				type = file.endsWith(".html") ? type : "application/octet-stream";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private String call(String method, Req r) throws Exception {
		for (Class<?> c : HANDLERS) {
			try {
				Method m = c.getMethod(method, Req.class);
				return String.valueOf(m.invoke(null, r));
			} catch (NoSuchMethodException e) {
				// not this class
			}
		}
		throw new IllegalArgumentException("no stand-in for " + method);
	}

	static void parseQuery(String q, Map<String, String> into) throws IOException {
		if (q == null) {
			return;
		}
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void parseMultipart(HttpExchange ex, Req r) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""))
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = readAll(ex.getRequestBody());
		int pos = indexOf(all, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length + 2;
			int next = indexOf(all, boundary, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(all, headEnd + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			name.find();
			if (head.contains("filename=")) {
				r.file = data;
			} else {
				r.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
