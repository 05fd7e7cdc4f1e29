/*
 * Checks the paged lists opened from the main screen: open orders under 抢单, filtered by the saved
 * city_id, and commissions under 结算, plus the package list opened with a doctor's extras.
 * openEntryAs stores the user and the city before it builds the main screen, so both are in place
 * when the entry's screen loads. twoPages reads the first page of ten, then loads the next page
 * through the load-more button.
 */
package com.valtetia.vpeizhen.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.nurse.R;

/** 抢单 (open orders) and 结算 (commissions), both opened from the main screen, and the package list. */
public class OrderFastTest extends StandIn {

	/** Clicks the main screen's entry and starts the screen it opens, as the nurse with the chosen city. */
	static Activity openEntryAs(String uid, String city, String title, Class<? extends Activity> screen) throws Exception {
		loggedIn(uid);
		// commit writes synchronously, so the city is stored before the list's request runs; an
		// empty city lists every city's orders, as openOrdersOfAllCitiesTenAtATime shows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("city_id", city).commit();
		MainTabActivity m = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		entry(m, title);
		Intent open = waitForStarted(m);
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(screen, open).setup().get();
	}

	/** Waits for the first page, then loads the next one; returns all rows. */
	static List<String> twoPages(Activity a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		Button more = (Button) a.findViewById(R.id.loadMoreButton);
		// In these tests, the load-more button becoming visible marks that the first page has
		// arrived.
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(10, rows(lv).size());
		more.performClick();
		// The button's text returns to 加载更多 once the second page has loaded, which is the signal
		// to read the rows again.
		waitFor(() -> more.getText().toString().equals("加载更多"));
		return rows(lv);
	}

	@Test
	public void openOrdersOfAllCitiesTenAtATime() throws Exception {
		Activity a = openEntryAs("13800000001", "", "抢单", order_fast.class);
		assertEquals("订单列表", text(a, R.id.tvTop));
		List<String> rows = twoPages(a);
		assertTrue(rows.get(0).startsWith("普通陪诊 (150 元/次) 订单编号：PZ20140721513 医院科室：瑞金医院 预  约  人：何平"
				+ " 预约日期：2098-07-26  星期六 订单发布：2014-07-21 10:24  已付款"));
		// A set of the same size as the list means the second page repeats no row of the first.
		assertEquals(rows.size(), new HashSet<String>(rows).size());
		String all = String.join("\n", rows);
		assertTrue(all.contains("PZ20140720501") && all.contains("PZ20140719515"));
		assertTrue(all.contains("PZ20140720514 联系地址：上海市黄浦区瑞金二路197号"));
	}

	@Test
	public void openOrdersFollowTheChosenCity() throws Exception {
		Activity a = openEntryAs("13800000001", "2", "抢单", order_fast.class);
		ListView lv = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> rows(lv).size() == 2);
		assertTrue(rows(lv).get(1).contains("PZ20140720514"));
		// City 2 has only two orders, too few for a second page, so the load-more button stays
		// gone.
		assertEquals(View.GONE, a.findViewById(R.id.loadMoreButton).getVisibility());
		Activity none = openEntryAs("13800000001", "9", "抢单", order_fast.class);
		waitFor(() -> text(none, R.id.my_text).equals("暂时没有未抢陪诊单."));
	}

	@Test
	public void commissionsTenAtATime() throws Exception {
		Activity a = openEntryAs("13800000003", "", "结算", order_draw.class);
		assertEquals("订单结算", text(a, R.id.tvTop));
		List<String> rows = twoPages(a);
		// 11 rows means ten on the first page and one on the second.
		assertEquals(11, rows.size());
		assertEquals("专家陪诊 订单编号：PZ20140711611 医院名称：北京协和医院 预约日期：2014-07-16  星期三 提成金额：30 元   未提",
				rows.get(0));
		assertEquals("全天陪护 订单编号：PZ20140701601 医院地址：北京市东城区帅府园1号 预约日期：2014-07-06  星期天 提成金额：60 元   已提",
				rows.get(10));
	}

	@Test
	public void packagesTenAtATime() throws Exception {
		loggedIn("13800000001");
		// Adds ten packages, ids 5 to 14, each needing a doctor; together with those already
		// stored, the list reaches 12 rows over two pages.
		for (int i = 5; i < 15; i++) {
			server.table("packages").add(new JSONObject().put("id", "" + i).put("type_id", "" + i).put("title", "套餐" + i)
					.put("guide", "陪同就诊").put("price", "100").put("unit", "次").put("discount", "1").put("pic", "")
					.put("need_doctor", "1"));
		}
		// the extras doctor_list puts when a doctor is picked from the main screen's 预约
		Intent i = new Intent().putExtra("is_need_doctor", "1").putExtra("hos_id", "11").putExtra("hos_name", "北京协和医院")
				.putExtra("dep_id", "21").putExtra("dep_name", "心内科").putExtra("doctor_id", "31")
				.putExtra("doctor_name", "张建国");
		List<String> rows = twoPages(Robolectric.buildActivity(order_all.class, i).setup().get());
		assertEquals(12, rows.size());
		// Twelve distinct rows means no package was listed twice across the two pages.
		assertEquals(12, new HashSet<String>(rows).size());
	}

	@Test
	public void noCommissionsSaysSo() throws Exception {
		Activity a = openEntryAs("13800000002", "", "结算", order_draw.class);
		waitFor(() -> text(a, R.id.my_text).equals("暂没记录！"));
	}
}
