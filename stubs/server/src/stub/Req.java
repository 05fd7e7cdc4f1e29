/*
 * Part of the backend stand-in (see Server): one request, with helpers to build the answers the
 * app reads (JSON with every value a string, plain codes).
 */
package stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Req {
	public final Server s;
	public final Map<String, String> params = new HashMap<String, String>();
	public byte[] file;
	/** The parameters came in a form POST's body. */
	public boolean post;

	Req(Server s) {
		this.s = s;
	}

	/** A parameter, "" when absent. */
	public String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public String userid() {
		return p("userid");
	}

	public int from() {
		return p("from").isEmpty() ? 0 : Integer.parseInt(p("from"));
	}

	public int to() {
		return p("to").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(p("to"));
	}

	/** {"Tag":code, k1:v1, ...} */
	public static String tag(String code, String... kv) throws Exception {
		JSONObject o = new JSONObject();
		o.put("Tag", code);
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i], kv[i + 1]);
		}
		return o.toString();
	}

	/** The rows, each with just the keys (missing ones ""); noData when there are none. */
	public static String rows(List<JSONObject> rows, String noData, String... keys) throws Exception {
		if (rows.isEmpty()) {
			return noData;
		}
		JSONArray a = new JSONArray();
		for (JSONObject r : rows) {
			JSONObject o = new JSONObject();
			for (String k : keys) {
				o.put(k, r.optString(k, ""));
			}
			a.put(o);
		}
		return a.toString();
	}

	/** The page of rows that from and to ask for. */
	public <T> List<T> page(List<T> rows) {
		int from = Math.min(from(), rows.size());
		long to = Math.min((long) from + to(), rows.size());
		return rows.subList(from, (int) to);
	}

	public static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	/** MD5 in lower-case hex, as the app makes it. */
	public static String md5(String s) throws Exception {
		byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
