/*
 * Part of the backend stand-in (see Server): booking (get_bill.php cities, packages and members, hospital.php, cost_issue.php, member_issue.php, account.php get_notice / pay_at_hospital).
 * Seeds: city, hospitals, departments, doctors, packages, members (each with the userid it belongs to),
 * account (balances, {userid, money}) and notices (cityid "" is the notice of a city without its own).
 * A booking is appended to the table "orders".
 */
package stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Booking {

	/** A doctor's row names its hospital and department. */
	public static void seeded(Server s) throws Exception {
		for (JSONObject d : s.table("doctors")) {
			d.put("hos_name", name(s, "hospitals", "hos_id", d.optString("hos_id"), "hos_name"));
			d.put("dep_name", name(s, "departments", "dep_id", d.optString("dep_id"), "dep_name"));
		}
	}

	static String name(Server s, String table, String key, String id, String field) {
		JSONObject o = s.find(table, key, id);
		return o == null ? "" : o.optString(field);
	}

	public static String get_bill_get_city(Req r) throws Exception {
		return Req.rows(r.page(r.s.table("city")), "40024", "cityid", "city");
	}

	static final String[] TYPE_KEYS = {"id", "type_id", "title", "guide", "price", "unit", "discount", "pic"};

	public static String get_bill_get_order_type(Req r) throws Exception {
		return Req.rows(r.page(r.s.table("packages")), "40024", TYPE_KEYS);
	}

	public static String get_bill_get_type_need_doctor(Req r) throws Exception {
		return Req.rows(r.page(r.s.where("packages", o -> o.optString("need_doctor").equals("1"))), "40024", TYPE_KEYS);
	}

	public static String get_bill_get_type_detail(Req r) throws Exception {
		return Req.rows(r.s.where("packages", o -> o.optString("type_id").equals(r.p("rec_id"))), "40024", "type_id",
				"title", "guide", "content", "note", "need_reg", "need_doctor", "price", "pic", "discount", "unit");
	}

	public static String get_bill_get_user_member(Req r) throws Exception {
		return Req.rows(r.page(r.s.where("members", o -> o.optString("userid").equals(r.userid()))), "40024", "id",
				"cname", "address", "address_desc", "card_num", "phone", "lat", "lng", "headpic");
	}

	public static String get_bill_get_member_info(Req r) throws Exception {
		return Req.rows(r.s.where("members", o -> o.optString("id").equals(r.p("rec_id"))), "40024", "cname", "phone",
				"card_num", "address_desc", "lat", "lng", "address");
	}

	public static String hospital_get_hospital(Req r) throws Exception {
		String city = r.p("city_id");
		return Req.rows(r.page(r.s.where("hospitals", o -> city.isEmpty() || o.optString("city_id").equals(city))),
				"40024", "hos_id", "hos_name", "address", "hos_level", "pic_small");
	}

	public static String hospital_get_depart(Req r) throws Exception {
		return Req.rows(r.page(r.s.where("departments", o -> o.optString("hos_id").equals(r.p("hos_id")))), "40024",
				"dep_id", "dep_name");
	}

	public static String hospital_get_doctor(Req r) throws Exception {
		String dep = r.p("dep_id");
		return Req.rows(r.page(r.s.where("doctors", o -> o.optString("hos_id").equals(r.p("hos_id"))
				&& (dep.isEmpty() || o.optString("dep_id").equals(dep)))), "40024", "userid", "username", "level",
				"major", "hos_name", "dep_name", "headpic");
	}

	/** The booking form's fields, with the names its ids stand for. */
	static void fill(Req r, JSONObject o) throws Exception {
		Server s = r.s;
		o.put("type_id", r.p("type_id"));
		o.put("title", name(s, "packages", "type_id", r.p("type_id"), "title"));
		o.put("city_id", r.p("city_id"));
		o.put("city", name(s, "city", "cityid", r.p("city_id"), "city"));
		o.put("reg", r.p("hos_reg").equals("是") ? "1" : "0");
		o.put("hos_id", r.p("hos_id"));
		o.put("hos_name", name(s, "hospitals", "hos_id", r.p("hos_id"), "hos_name"));
		o.put("dep_id", r.p("dep_id"));
		o.put("dep_name", name(s, "departments", "dep_id", r.p("dep_id"), "dep_name"));
		o.put("doctor_id", r.p("doctor_id"));
		o.put("doctor", name(s, "doctors", "userid", r.p("doctor_id"), "username"));
		o.put("cname", r.p("c_name"));
		for (String k : new String[] {"start_time", "phone", "card_num", "address", "address_desc", "memo", "money",
				"unit", "lat", "lng"}) {
			o.put(k, r.p(k));
		}
	}

	/** issue: a new open escort order, no nurse yet, unpaid. */
	public static String cost_issue_issue(Req r) throws Exception {
		JSONObject o = new JSONObject();
		String id = r.s.nextId();
		o.put("id", id);
		o.put("serviceid", "PZ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + id);
		o.put("order_type", "0");
		o.put("nurse", "");
		o.put("userid", r.userid());
		fill(r, o);
		for (String k : new String[] {"hos_address", "days", "care", "headpic", "account_money", "bank_money"}) {
			o.put(k, "");
		}
		o.put("posttime", Req.now());
		o.put("state", "0");
		o.put("pay_type", "0");
		o.put("check_result", "0");
		o.put("draw_money", "0");
		o.put("draw_flag", "0");
		r.s.table("orders").add(o);
		return Req.tag("20010", "serviceid", o.getString("serviceid"), "rec_id", id);
	}

	public static String cost_issue_update_rec(Req r) throws Exception {
		JSONObject o = r.s.find("orders", "id", r.p("rec_id"));
		if (o == null) {
			return Req.tag("20011");
		}
		fill(r, o);
		return Req.tag("20010");
	}

	static void member(Req r, JSONObject m) throws Exception {
		m.put("cname", r.p("c_name"));
		for (String k : new String[] {"phone", "card_num", "address", "address_desc", "lat", "lng"}) {
			m.put(k, r.p(k));
		}
	}

	public static String member_issue_member_add(Req r) throws Exception {
		JSONObject m = new JSONObject();
		m.put("id", r.s.nextId());
		m.put("userid", r.userid());
		m.put("headpic", "");
		member(r, m);
		r.s.table("members").add(m);
		return Req.tag("20010");
	}

	/** member_edit sends no member id: the user's member with the same card number is changed. */
	public static String member_issue_member_edit(Req r) throws Exception {
		List<JSONObject> same = r.s.where("members",
				o -> o.optString("userid").equals(r.userid()) && o.optString("card_num").equals(r.p("card_num")));
		if (same.isEmpty()) {
			return member_issue_member_add(r);
		}
		member(r, same.get(0));
		return Req.tag("20010");
	}

	/** get_notice: the city's notice, else the general one (cityid ""). */
	public static String account_get_notice(Req r) throws Exception {
		JSONObject n = r.s.find("notices", "cityid", r.p("cityid"));
		if (n == null) {
			n = r.s.find("notices", "cityid", "");
		}
		return Req.rows(Arrays.asList(n), "40024", "notice", "telephone");
	}

	/** pay_at_hospital: the balance pays what it can of the stored price; the rest is paid at the hospital. */
	public static String account_pay_at_hospital(Req r) throws Exception {
		JSONObject o = r.s.find("orders", "id", r.p("rec_id"));
		if (o == null) {
			return Req.tag("20011");
		}
		JSONObject acc = r.s.find("account", "userid", r.userid());
		BigDecimal balance = new BigDecimal(acc == null ? "0" : acc.optString("money", "0"));
		BigDecimal money = new BigDecimal(o.optString("money", "0"));
		BigDecimal a = balance.min(money).max(BigDecimal.ZERO);
		if (acc != null) {
			acc.put("money", plain(balance.subtract(a)));
		}
		o.put("pay_type", "5");
		o.put("check_result", "0");
		o.put("account_money", plain(a));
		o.put("bank_money", plain(money.subtract(a)));
		return Req.tag("20010");
	}

	static String plain(BigDecimal d) {
		return d.stripTrailingZeros().toPlainString();
	}
}
