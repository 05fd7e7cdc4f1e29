/*
 * Walks a booking through the app with the Steps helpers. It passes through the hospital,
 * department, doctor and package lists and the order form, picks a patient and a map address, then
 * pays from the account balance with the rest due at the hospital, checking each screen and the
 * stored order. Further tests drive the form's own pickers, guard list paging against a doubled
 * load-more tap, and check the amount left when the balance covers the price.
 */
package com.valtetia.vpeizhen.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.account.pay_notice;
import com.valtetia.vpeizhen.account.pay_select;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.hospital.depart_list;
import com.valtetia.vpeizhen.hospital.doctor_list;
import com.valtetia.vpeizhen.hospital.hospital_list;
import com.valtetia.vpeizhen.member.user_member_list;
import com.valtetia.vpeizhen.navi.point_select;
import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.order.cost_input;
import com.valtetia.vpeizhen.order.order_all;
import com.valtetia.vpeizhen.order.order_type_intro;

public class BookingTest extends Steps {

	/** Picks today in the date dialog the date field opens. */
	private static void pickDate(cost_input c) {
		// The positive button accepts the dialog's preset date. Idling lets the chosen date reach
		// the field before it is read.
		touch(c, R.id.edt_date);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bookThroughTheChainAndPayAtTheHospital() throws Exception {
		MainTabActivity m = main();
		((GlobalVar) RuntimeEnvironment.getApplication()).setCity("1", "北京");
		// The city set above limits the hospital list to the three Beijing rows below.
		entry(m, "预约");
		hospital_list h = next(m, hospital_list.class);
		assertEquals(Arrays.asList("名  称：北京协和医院 地  址：北京市东城区帅府园1号 级  别：三级甲等",
				"名  称：北京大学第一医院 地  址：北京市西城区西什库大街8号 级  别：三级甲等",
				"名  称：中日友好医院 地  址：北京市朝阳区樱花园东街2号 级  别：三级甲等"), rows(h));
		pick(h, "北京协和医院");
		depart_list d = next(h, depart_list.class);
		assertEquals(Arrays.asList("科室名称：心内科", "科室名称：神经内科", "科室名称：骨科"), rows(d));
		pick(d, "心内科");
		doctor_list doc = next(d, doctor_list.class);
		assertEquals(Arrays.asList("医生：张建国 医院：北京协和医院 科室：心内科 擅长：冠心病、高血压",
				"医生：王丽 医院：北京协和医院 科室：心内科 擅长：心律失常"), rows(doc));
		pick(doc, "张建国");
		order_all all = next(doc, order_all.class);
		// The first package carries the 8.0 discount, which the form turns into a payment of 300 ×
		// 8.0 / 10 = 240.
		assertEquals(Arrays.asList("专家陪诊( 300 元/次  8.0折优惠) 预约专家，全程陪同", "名医会诊陪诊( 500 元/次) 名医会诊，专人陪同"),
				rows(all));
		pick(all, "专家陪诊");
		order_type_intro intro = next(all, order_type_intro.class);
		// The price text is filled in after loading, so the test waits for it before comparing.
		waitFor(() -> text(intro, R.id.txt_buy).length() > 0);
		assertEquals("价格: 300 元/次  8.0折优惠", text(intro, R.id.txt_buy));
		intro.findViewById(R.id.btn_buy).performClick();

		// The form arrives with the city, hospital, department, doctor and package chosen on the
		// way.
		cost_input c = next(intro, cost_input.class);
		assertEquals(Arrays.asList("北京", "是", "北京协和医院", "心内科", "张建国", "套餐：专家陪诊", "300 元/次",
				"折扣：8.0折优惠  实际支付：240元"),
				Arrays.asList(text(c, R.id.txt_city), text(c, R.id.txt_reg), text(c, R.id.edt_hos),
						text(c, R.id.edt_depart), text(c, R.id.edt_doctor), text(c, R.id.lab_title),
						text(c, R.id.lab_price), text(c, R.id.lab_money)));
		pickDate(c);
		// The date reads as yyyy-MM-dd, then two spaces and a one-character weekday.
		assertTrue(text(c, R.id.edt_date).matches("\\d{4}-\\d\\d-\\d\\d  星期."));
		c.findViewById(R.id.b_finish).performClick();
		// Submitting with no patient name is refused. showedToast matches any toast shown, not
		// just the latest one.
		assertTrue(ShadowToast.showedToast("请填写看病人姓名！"));

		c.findViewById(R.id.btn_select).performClick();
		user_member_list who = next(c, user_member_list.class);
		pick(who, "张三");
		// Picking a saved patient fills in the phone as well.
		back(c, who);
		assertEquals("13900000001", text(c, R.id.edt_phone));
		touch(c, R.id.edt_address);
		point_select map = next(c, point_select.class);
		// The coordinates of the map tap come back to the form as a street address.
		tap(map, 39.9127, 116.4177);
		map.findViewById(R.id.b_finish).performClick();
		back(c, map);
		assertEquals("北京市东城区帅府园胡同", text(c, R.id.edt_address));
		c.findViewById(R.id.b_finish).performClick();
		waitForToast("陪诊预约成功！");

		pay_confirm conf = next(c, pay_confirm.class);
		waitFor(() -> text(conf, R.id.lab_account).equals("帐户余额：100 元"));
		assertEquals("付款金额：240", text(conf, R.id.lab_pay_money));
		conf.findViewById(R.id.btn_pay).performClick();
		pay_select sel = next(conf, pay_select.class);
		// The amount still to pay is the price minus the balance: 240 − 100 = 140.0.
		assertEquals(Arrays.asList("付款金额：240元", "实际支付：140.0元"),
				Arrays.asList(text(sel, R.id.lab_pay_money), text(sel, R.id.lab_will_pay)));
		// Pay opens a confirm dialog, and its positive button completes the order.
		sel.findViewById(R.id.btn_pay).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("订单支付成功！");
		pay_notice done = next(sel, pay_notice.class);
		waitFor(() -> text(done, R.id.lab_phone).length() > 0);
		assertEquals(Arrays.asList("订单完成", "现场支付", "北京地区：陪诊员将在就诊当天提前30分钟到达医院门口等候。", "服务电话：010-88886666"),
				Arrays.asList(text(done, R.id.tvTop), text(done, R.id.lab_state), text(done, R.id.lab_notice),
						text(done, R.id.lab_phone)));

		// The order number is read back by dropping the label in front of it.
		String serviceid = text(done, R.id.lab_serviceid).substring("订单编号：".length());
		JSONObject o = server.find("orders", "serviceid", serviceid);
		// Of the 240 owed, account_money 100 came from the balance and bank_money 140 is left,
		// matching the pay screen. The balance then drops to 0.
		assertEquals(Arrays.asList("0", "", "专家陪诊", "1", "北京协和医院", "心内科", "张建国", "张三", "北京市东城区帅府园胡同",
				"240", "0", "5", "0", "100", "140"),
				Arrays.asList(o.getString("order_type"), o.getString("nurse"), o.getString("title"),
						o.getString("reg"), o.getString("hos_name"), o.getString("dep_name"), o.getString("doctor"),
						o.getString("cname"), o.getString("address"), o.getString("money"), o.getString("state"),
						o.getString("pay_type"), o.getString("check_result"), o.getString("account_money"),
						o.getString("bank_money")));
		assertEquals("0", server.find("account", "userid", "13800000001").getString("money"));

		// 返回 offers the same order for paying again
		done.findViewById(R.id.btn_finish).performClick();
		// Going back offers the same order again: rec_id is the stored row's id, and account_money
		// is the balance of 100 seen before paying.
		pay_select again = next(done, pay_select.class);
		assertEquals(o.getString("id"), again.getIntent().getStringExtra("rec_id"));
		assertEquals("100", again.getIntent().getStringExtra("account_money"));
	}

	@Test
	public void formPickersReturnHospitalDepartmentAndDoctor() throws Exception {
		loggedIn("13800000001");
		// Opens the form directly, with no hospital chosen, to drive its own pickers.
		cost_input c = Robolectric.buildActivity(cost_input.class, new Intent().putExtra("type_id", "4")
				.putExtra("need_doctor", "1").putExtra("need_reg", "1").putExtra("edit_flag", "0").putExtra("money", "500")
				.putExtra("title", "名医会诊陪诊").putExtra("unit", "次").putExtra("discount", "1")).setup().get();
		// Asking for a department first is refused until a hospital is set.
		touch(c, R.id.edt_depart);
		assertEquals("请先选择医院！", ShadowToast.getTextOfLatestToast());
		touch(c, R.id.edt_hos);
		hospital_list h = next(c, hospital_list.class);
		pick(h, "瑞金医院");
		back(c, h);
		pickDate(c);
		String date = text(c, R.id.edt_date);
		touch(c, R.id.edt_depart);
		depart_list d = next(c, depart_list.class);
		pick(d, "消化内科");
		back(c, d);
		touch(c, R.id.edt_doctor);
		doctor_list doc = next(c, doctor_list.class);
		pick(doc, "陈华");
		back(c, doc);
		assertEquals(Arrays.asList("瑞金医院", "消化内科", "陈华", date), Arrays.asList(text(c, R.id.edt_hos),
				text(c, R.id.edt_depart), text(c, R.id.edt_doctor), text(c, R.id.edt_date)));
		((EditText) c.findViewById(R.id.edt_name)).setText("李四");
		((EditText) c.findViewById(R.id.edt_phone)).setText("13900000009");
		c.findViewById(R.id.b_finish).performClick();
		waitForToast("陪诊预约成功！");
		JSONObject o = server.find("orders", "cname", "李四");
		// The pickers store ids, not names, and start_time keeps only the yyyy-MM-dd part of the
		// date field.
		assertEquals(Arrays.asList("14", "26", "35", "500", date.substring(0, 10)), Arrays.asList(o.getString("hos_id"),
				o.getString("dep_id"), o.getString("doctor_id"), o.getString("money"), o.getString("start_time")));
	}

	/** Taps the list's load-more button twice at once and gives the rows it shows then. */
	private static List<String> loadMoreTwice(Activity a) throws Exception {
		// The last adapter position is the footer, so this is the load-more button the list shows.
		// Both clicks run with no idling in between. After the label returns, the sleep and idle
		// let a late second response land before the rows are counted.
		ListView lv = (ListView) a.findViewById(R.id.listview);
		Button more = (Button) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		waitFor(() -> rows(a).size() > 0 && more.getVisibility() == View.VISIBLE);
		more.performClick();
		more.performClick();
		waitFor(() -> more.getText().toString().equals("加载更多"));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		return rows(lv);
	}

	@Test
	public void departmentsLoadedTwiceAtOnceAreListedOnce() throws Exception {
		loggedIn("13800000001");
		List<JSONObject> t = server.table("departments");
		int seeded = t.size();
		for (int i = 0; i < 80; i++) {
			// Eighty more departments for hospital 16 force paging. Together with the one seeded
			// row for that hospital, 81 rows are expected.
			t.add(new JSONObject().put("dep_id", String.valueOf(100 + i)).put("hos_id", "16").put("dep_name", "门诊" + i));
		}
		try {
			depart_list d = Robolectric.buildActivity(depart_list.class, new Intent().putExtra("hos_id", "16")
					.putExtra("main_select_type", "0")).setup().get();
			List<String> r = loadMoreTwice(d);
			assertEquals(81, r.size());
			// A set of the same size shows that no row came twice from the doubled tap.
			assertEquals(81, new HashSet<String>(r).size());
		} finally {
			// Removes only the added rows, counting by position from the seeded size, so later
			// tests see the seeded table.
			t.subList(seeded, t.size()).clear();
		}
	}

	@Test
	public void doctorsLoadedTwiceAtOnceAreListedOnce() throws Exception {
		loggedIn("13800000001");
		List<JSONObject> t = server.table("doctors");
		int seeded = t.size();
		// Eleven extra doctors plus the one seeded for hospital 16 and department 28 give the 12
		// rows expected.
		for (int i = 0; i < 11; i++) {
			t.add(new JSONObject().put("userid", String.valueOf(100 + i)).put("hos_id", "16").put("dep_id", "28")
					.put("username", "医生" + i).put("level", "主治医师").put("major", "青光眼").put("headpic", "")
					.put("hos_name", "中山大学附属第一医院").put("dep_name", "眼科"));
		}
		try {
			doctor_list doc = Robolectric.buildActivity(doctor_list.class, new Intent().putExtra("hos_id", "16")
					.putExtra("dep_id", "28").putExtra("main_select_type", "0")).setup().get();
			List<String> r = loadMoreTwice(doc);
			assertEquals(12, r.size());
			assertEquals(12, new HashSet<String>(r).size());
		} finally {
			t.subList(seeded, t.size()).clear();
		}
	}

	@Test
	public void balanceAbovePriceLeavesNothingToPayAtTheHospital() throws Exception {
		loggedIn("13800000001");
		// the extras pay_confirm puts, with a balance of 500 for a price of 240
		pay_select sel = Robolectric.buildActivity(pay_select.class, new Intent().putExtra("order_title", "专家陪诊")
				.putExtra("serviceid", "PZ1").putExtra("pay_money", "240").putExtra("rec_id", "1")
				.putExtra("account_money", "500")).setup().get();
		// A balance of 500 against a price of 240 leaves 0.0 to pay, not a negative amount.
		assertEquals("实际支付：0.0元", text(sel, R.id.lab_will_pay));
	}
}
