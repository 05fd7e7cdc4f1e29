/*
 * Part of the backend stand-in (see Server): settings, account and reports (userinfo.php modify_pass,
 * account.php get_account_money, setSuggest.php, report.php, version.php). Balances are the table
 * "account" ({userid, money}); the latest version is the last row of seed/version.json.
 */
package stub;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Settings {

	/** The passwords are read from a form POST's body only. */
	public static String userinfo_modify_pass(Req r) throws Exception {
		JSONObject n = Accounts.nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		if (!r.post || !n.getString("pwd").equals(r.p("password"))) {
			return Req.tag("40024");
		}
		n.put("pwd", r.p("new_pass"));
		return Req.tag("20010");
	}

	public static String account_get_account_money(Req r) throws Exception {
		JSONObject n = Accounts.nurse(r);
		JSONObject a = r.s.find("account", "userid", r.userid());
		JSONObject row = new JSONObject();
		row.put("username", n == null ? "" : n.optString("username"));
		row.put("money", a == null ? "0" : a.optString("money", "0"));
		return Req.rows(Arrays.asList(row), "40024", "username", "money");
	}

	public static String setSuggest_setsuggest(Req r) throws Exception {
		JSONObject o = new JSONObject();
		o.put("userid", r.userid());
		o.put("suggest", r.p("suggest"));
		o.put("os", r.p("os"));
		o.put("posttime", Req.now());
		r.s.table("suggest").add(o);
		return new JSONObject().put("insertTag", "20010").toString();
	}

	/** Keeps the last position of each user. */
	public static String report_report(Req r) throws Exception {
		JSONObject o = r.s.find("report", "userid", r.userid());
		if (o == null) {
			o = new JSONObject().put("userid", r.userid());
			r.s.table("report").add(o);
		}
		for (String k : new String[] {"xpos", "ypos", "street", "share", "line_number", "memo", "accuracy", "auto"}) {
			o.put(k, r.p(k));
		}
		o.put("posttime", Req.now());
		return Req.tag("20010");
	}

	public static String version_get_version(Req r) throws Exception {
		List<JSONObject> v = r.s.table("version");
		if (v.isEmpty()) {
			return Req.tag("40024");
		}
		JSONObject last = v.get(v.size() - 1);
		return Req.tag("20010", "code", last.getString("code"), "name", last.getString("name"), "app",
				last.getString("app"), "path", last.getString("path"));
	}
}
