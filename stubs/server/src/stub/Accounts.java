/*
 * Part of the backend stand-in (see Server): nurse accounts, login, SMS codes, registration,
 * profile and pictures (Login.php, send_msg.php, checkandreg.php, userinfo.php, uploader.php,
 * nurse_bill.php get_nurse_detail / get_nurse_detail_all).
 */
package stub;

import java.util.Random;

import org.json.JSONObject;

public class Accounts {

	/** The seed gives plain passwords; the app sends and the server keeps MD5(MD5(MD5(plain))). */
	public static void seeded(Server s) throws Exception {
		for (JSONObject n : s.table("nurse")) {
			n.put("pwd", hash(n.optString("password")));
			n.remove("password");
		}
	}

	public static String hash(String plain) throws Exception {
		return Req.md5(Req.md5(Req.md5(plain)));
	}

	static JSONObject nurse(Req r) {
		return r.s.find("nurse", "userid", r.userid());
	}

	public static String Login_nurse_login(Req r) throws Exception {
		JSONObject n = nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		if (!n.getString("pwd").equals(r.p("msgs"))) {
			return Req.tag("40024");
		}
		if (!n.optString("state").equals("1")) {
			return Req.tag("20011");
		}
		return Req.tag("20010", "regdate", n.optString("regdate"), "headpic", n.optString("headpic"),
				"username", n.optString("username"), "sex", n.optString("sex"), "telephone", n.optString("phone"));
	}

	public static String send_msg_send_check_reg(Req r) throws Exception {
		if (nurse(r) != null) {
			return Req.tag("20011");
		}
		r.s.sms(r.userid(), "验证码：" + r.p("msg"));
		return Req.tag("20010");
	}

	public static String send_msg_send_check_pass(Req r) throws Exception {
		if (nurse(r) == null) {
			return Req.tag("40023");
		}
		r.s.sms(r.userid(), "验证码：" + r.p("msg"));
		return Req.tag("20010");
	}

	/** The request's msg is the last code sent to its phone. */
	static boolean codeSent(Req r) {
		String last = null;
		for (String t : r.s.smsTo(r.userid())) {
			if (t.startsWith("验证码：")) {
				last = t.substring(4);
			}
		}
		return last != null && last.equals(r.p("msg"));
	}

	public static String send_msg_send_pass_confirm(Req r) throws Exception {
		JSONObject n = nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		if (!codeSent(r)) {
			return Req.tag("20011");
		}
		String plain = String.valueOf(100000 + new Random().nextInt(900000));
		n.put("pwd", hash(plain));
		r.s.sms(r.userid(), "新密码：" + plain);
		return Req.tag("20010");
	}

	public static String checkandreg_reg_nurse(Req r) throws Exception {
		if (nurse(r) != null) {
			return Req.tag("20011");
		}
		if (!codeSent(r)) {
			return "40024";
		}
		JSONObject n = new JSONObject();
		n.put("userid", r.userid());
		n.put("pwd", r.p("pwd"));
		n.put("state", "0");
		n.put("regdate", Req.now());
		for (String k : new String[] {"headpic", "username", "phone", "card_num", "school", "address",
				"card_pic1", "card_pic2", "ext_pic"}) {
			n.put(k, "");
		}
		n.put("sex", "0");
		n.put("work_state", "0");
		r.s.table("nurse").add(n);
		return Req.tag("20010");
	}

	public static String userinfo_update_nurse_info(Req r) throws Exception {
		JSONObject n = nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		n.put("username", r.p("username"));
		n.put("sex", r.p("sex"));
		n.put("phone", r.p("phone"));
		n.put("card_num", r.p("cardno"));
		n.put("school", r.p("school"));
		n.put("address", r.p("address"));
		return Req.tag("20010");
	}

	/** uploader.php: the picture goes under a new path, which the nurse's record then names. */
	public static String uploader(Req r) throws Exception {
		JSONObject n = nurse(r);
		if (n == null) {
			return Req.tag("40023");
		}
		String key = r.p("uploadType").equals("head") ? "headpic"
				: r.p("uploadType").equals("nurse_card_1") ? "card_pic1"
				: r.p("uploadType").equals("nurse_card_2") ? "card_pic2" : "ext_pic";
		String path = "upload/" + r.userid() + "/" + key + "_" + r.s.nextId() + ".jpg";
		r.s.uploads.put(path, r.file);
		n.put(key, path);
		return Req.tag("20010", "headpic", path);
	}

	public static String nurse_bill_get_nurse_detail(Req r) throws Exception {
		JSONObject n = nurse(r);
		return n == null ? "[]" : Req.rows(java.util.Arrays.asList(n), "[]", "card_pic1", "card_pic2", "ext_pic");
	}

	public static String nurse_bill_get_nurse_detail_all(Req r) throws Exception {
		JSONObject n = nurse(r);
		if (n == null) {
			n = new JSONObject().put("sex", "0");
		}
		return Req.rows(java.util.Arrays.asList(n), "[]", "username", "sex", "phone", "card_num", "school", "address");
	}
}
