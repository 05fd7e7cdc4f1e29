/*
 * Part of the backend stand-in (see Server): open orders and commissions (nurse_order.php get_not_rec_list, order_nurse_receive, get_order_draw).
 * Seeds: open orders (no nurse yet) in seed/open_orders.json and completed orders of a nurse in
 * seed/done_orders.json, both joined to the table "orders".
 */
package stub;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class Grabbing {

	public static void seeded(Server s) {
		s.table("orders").addAll(s.table("open_orders"));
		s.table("orders").addAll(s.table("done_orders"));
	}

	/** The orders passing the test, newest first. */
	static List<JSONObject> newest(Req r, java.util.function.Predicate<JSONObject> test) {
		List<JSONObject> rows = r.s.where("orders", test);
		rows.sort(Comparator.comparing((JSONObject o) -> o.optString("posttime")).reversed());
		return r.page(rows);
	}

	/** get_not_rec_list: open orders of the city ("" = every city). */
	public static String nurse_order_get_not_rec_list(Req r) throws Exception {
		String city = r.p("city_id");
		return Req.rows(newest(r, o -> o.optString("nurse").isEmpty() && o.optString("state").equals("0")
				&& (city.isEmpty() || o.optString("city_id").equals(city))), "40024", "id", "userid", "title",
				"hos_name", "city", "start_time", "cname", "posttime", "money", "state", "headpic", "order_type",
				"pay_type", "check_result", "serviceid", "unit");
	}

	/** order_nurse_receive: the first nurse to ask gets the order. */
	public static String nurse_order_order_nurse_receive(Req r) throws Exception {
		JSONObject o = r.s.find("orders", "id", r.p("rec_id"));
		if (o == null) {
			return Req.tag("20011");
		}
		if (!o.optString("nurse").isEmpty()) {
			return Req.tag("40023");
		}
		o.put("nurse", r.userid());
		return Req.tag("20010");
	}

	/** get_order_draw: one row per completed order of this nurse, with its commission. */
	public static String nurse_order_get_order_draw(Req r) throws Exception {
		return Req.rows(newest(r, o -> !r.userid().isEmpty() && o.optString("nurse").equals(r.userid())
				&& o.optString("state").equals("1")), "40024", "title", "order_type", "id", "draw", "hos_name",
				"draw_money", "start_time", "draw_flag", "serviceid", "posttime");
	}
}
