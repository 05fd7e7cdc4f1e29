/*
 * Part of the backend stand-in (see Server): the nurse's orders: list, details, follow-up, payment confirmation (nurse_bill.php get_order_list / get_order_follow / add_follow_state / get_order_follow_state, get_bill.php get_peizhen_detail / get_peihu_detail, nurse_order.php receive_money).
 * Tables: "orders" (seed/orders.json), "order_follow" (the follow-up records {rec_id, state, posttime}),
 * "follow_state" (the states a follow-up can pick {stateid, order_type, state, flag}; flag "2" ends the order).
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class Orders {

	/** get_order_list: this nurse's orders in the state of the tab, newest first. */
	public static String nurse_bill_get_order_list(Req r) throws Exception {
		List<JSONObject> mine = r.s.where("orders", o -> !r.userid().isEmpty()
				&& o.optString("nurse").equals(r.userid()) && o.optString("state").equals(r.p("rec_type")));
		mine.sort(Comparator.comparing((JSONObject o) -> o.optString("posttime")).reversed());
		return Req.rows(r.page(mine), "40024", "id", "userid", "title", "hos_name", "city", "start_time", "cname",
				"posttime", "money", "state", "headpic", "pay_type", "check_result", "serviceid", "unit", "order_type");
	}

	/** get_order_follow: the order's follow-up records, oldest first; 40023 when there are none. */
	public static String nurse_bill_get_order_follow(Req r) throws Exception {
		List<JSONObject> rows = r.s.where("order_follow", f -> f.optString("rec_id").equals(r.p("rec_id")));
		rows.sort(Comparator.comparing((JSONObject f) -> f.optString("posttime")));
		return Req.rows(rows, "40023", "state", "posttime");
	}

	public static String nurse_bill_get_order_follow_state(Req r) throws Exception {
		return Req.rows(r.s.where("follow_state", s -> s.optString("order_type").equals(r.p("order_type"))), "40024", "stateid", "state", "flag");
	}

	/** add_follow_state: appends a record to an order in progress; flag "2" completes the order. */
	public static String nurse_bill_add_follow_state(Req r) throws Exception {
		JSONObject o = r.s.find("orders", "id", r.p("rec_id"));
		if (o == null) {
			return Req.tag("40024");
		}
		if (!o.optString("state").equals("0")) {
			return Req.tag("20011");
		}
		JSONObject f = new JSONObject().put("rec_id", r.p("rec_id")).put("state", r.p("state")).put("posttime", Req.now());
		r.s.table("order_follow").add(f);
		if (r.p("flag").equals("2")) {
			o.put("state", "1");
		}
		return Req.tag("20010", "state", f.getString("state"), "posttime", f.getString("posttime"));
	}

	/** The order with its nurse's name, sex and phone, as the detail screens read it. */
	static String detail(Req r, String... keys) throws Exception {
		JSONObject o = r.s.find("orders", "id", r.p("rec_id"));
		if (o == null) {
			return "40024";
		}
		JSONObject d = new JSONObject(o.toString());
		JSONObject n = r.s.find("nurse", "userid", o.optString("nurse"));
		d.put("nurse_name", n == null ? "" : n.optString("username"));
		d.put("nurse_sex", n == null ? "" : n.optString("sex"));
		d.put("nurse_phone", n == null ? "" : n.optString("phone"));
		List<String> all = new ArrayList<String>(Arrays.asList(keys));
		all.addAll(Arrays.asList("title", "start_time", "cname", "phone", "posttime", "money", "state", "pay_type",
				"serviceid", "unit", "check_result", "memo", "city", "nurse_name", "nurse_sex", "nurse_phone",
				"account_money", "bank_money"));
		return Req.rows(Arrays.asList(d), "40024", all.toArray(new String[0]));
	}

	public static String get_bill_get_peizhen_detail(Req r) throws Exception {
		return detail(r, "reg", "hos_id", "hos_name", "dep_id", "dep_name", "doctor", "card_num", "address",
				"address_desc");
	}

	public static String get_bill_get_peihu_detail(Req r) throws Exception {
		return detail(r, "hos_address", "days", "care");
	}

	/** receive_money: the payment taken at the hospital is confirmed. */
	public static String nurse_order_receive_money(Req r) throws Exception {
		JSONObject o = r.s.find("orders", "id", r.p("rec_id"));
		if (o == null) {
			return Req.tag("20011");
		}
		o.put("check_result", "1");
		return Req.tag("20010");
	}
}
