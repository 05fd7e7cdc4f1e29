/*
 * Part of the backend stand-in (see Server): articles, work state, profile and notes (get_info.php, nurse_bill.php get_nurse_state, nurse_order.php set_nurse_state, userinfo.php set, get_memo.php).
 * Articles are the table "info" (type = info_type); notes are the table "memo" (kind pos, photo,
 * card or diary; id; memo) with the users each is shared with in "memo_share" (kind, rec_id,
 * userid, username).
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Info {

	public static String get_info_list_info(Req r) throws Exception {
		List<JSONObject> list = r.s.where("info", o -> o.optString("type").equals(r.p("info_type")));
		list.sort((a, b) -> b.optString("posttime").compareTo(a.optString("posttime")));
		return Req.rows(r.page(list), "40024", "id", "username", "headpic", "title", "pic", "type", "posttime");
	}

	public static String get_info_info_sub(Req r) throws Exception {
		JSONObject o = r.s.find("info", "id", r.p("rec_id"));
		return o == null ? "40024" : Req.rows(Arrays.asList(o), "40024", "userid", "username", "title", "info",
				"posttime", "pic");
	}

	public static String nurse_bill_get_nurse_state(Req r) throws Exception {
		JSONObject n = Accounts.nurse(r);
		String state = n == null ? "0" : n.optString("work_state", "0");
		return Req.rows(Arrays.asList(new JSONObject().put("work_state", state)), "[]", "work_state");
	}

	public static String nurse_order_set_nurse_state(Req r) throws Exception {
		JSONObject n = Accounts.nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		n.put("work_state", r.p("work_state"));
		return Req.tag("20010");
	}

	public static String userinfo_set(Req r) throws Exception {
		JSONObject n = Accounts.nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		n.put("username", r.p("username"));
		n.put("sex", r.p("sex"));
		n.put("phone", r.p("telephone1"));
		return Req.tag("20010");
	}

	/** The users a note is shared with; 40024 when the note is unknown or shared with nobody. */
	static String shares(Req r, String kind) throws Exception {
		List<JSONObject> users = new ArrayList<JSONObject>();
		if (memo(r, kind) != null) {
			users = r.s.where("memo_share",
					o -> o.optString("kind").equals(kind) && o.optString("rec_id").equals(r.p("rec_id")));
		}
		return Req.rows(users, "40024", "userid", "username");
	}

	static String modify(Req r, String kind) throws Exception {
		JSONObject m = memo(r, kind);
		if (m == null) {
			return "40024";
		}
		m.put("memo", r.p("memo"));
		return Req.tag("20010");
	}

	static JSONObject memo(Req r, String kind) {
		List<JSONObject> l = r.s.where("memo", o -> o.optString("kind").equals(kind) && o.optString("id").equals(r.p("rec_id")));
		return l.isEmpty() ? null : l.get(0);
	}

	public static String get_memo_pos_info(Req r) throws Exception {
		return shares(r, "pos");
	}

	public static String get_memo_photo_info(Req r) throws Exception {
		return shares(r, "photo");
	}

	public static String get_memo_card_info(Req r) throws Exception {
		return shares(r, "card");
	}

	public static String get_memo_diary_info(Req r) throws Exception {
		return shares(r, "diary");
	}

	public static String get_memo_modify_pos_info(Req r) throws Exception {
		return modify(r, "pos");
	}

	public static String get_memo_modify_photo_info(Req r) throws Exception {
		return modify(r, "photo");
	}

	public static String get_memo_modify_card_info(Req r) throws Exception {
		return modify(r, "card");
	}

	public static String get_memo_modify_diary_info(Req r) throws Exception {
		return modify(r, "diary");
	}
}
