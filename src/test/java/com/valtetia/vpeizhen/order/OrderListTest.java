/*
 * Checks the main screen's order list and the two detail screens it opens. main logs a user in and
 * waits until the list view exists; rowOf returns the first row holding a service id and fails the
 * test if no row does. The tests cover the tabs, paging and the pay-state ending of each row, the
 * empty message, confirming an on-site payment from each detail screen, and the read errors for a
 * missing order or an unreachable server.
 */
package com.valtetia.vpeizhen.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.nurse.R;

import stub.Server;

public class OrderListTest extends StandIn {

	static MainTabActivity main(String uid) throws Exception {
		loggedIn(uid);
		MainTabActivity m = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Waiting here lets callers find and cast R.id.listview without a null check.
		waitFor(() -> m.findViewById(R.id.listview) != null);
		return m;
	}

	private static int rowOf(ListView lv, String serviceid) {
		List<String> r = rows(lv);
		for (int i = 0; i < r.size(); i++) {
			if (r.get(i).contains(serviceid)) {
				return i;
			}
		}
		throw new AssertionError(serviceid + " not listed");
	}

	@Test
	public void listTabsPagingAndPayStates() throws Exception {
		MainTabActivity m = main("13800000001");
		ListView lv = (ListView) m.findViewById(R.id.listview);
		// The load-more button is the last view the adapter gives, so its visibility and text can
		// be watched while pages load.
		Button more = (Button) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		waitFor(() -> rows(lv).size() == 10 && more.getVisibility() == View.VISIBLE);
		assertTrue(rows(lv).get(0).startsWith("专家陪诊 (300 元/次) 订单编号：PZ20140628301 医院名称：北京协和医院 预  约  人：张三"));
		more.performClick();
		// The second page brings the total to 12, and the button's text going back to 加载更多 marks
		// its end.
		waitFor(() -> rows(lv).size() == 12 && more.getText().toString().equals("加载更多"));
		assertTrue(rows(lv).get(rowOf(lv, "PZ20140622307")).endsWith("现场支付（未付）"));
		assertTrue(rows(lv).get(rowOf(lv, "PZ20140625304")).endsWith("现场支付（已付）"));
		assertTrue(rows(lv).get(rowOf(lv, "PZ20140626303")).endsWith("  未付款"));
		assertTrue(rows(lv).get(rowOf(lv, "PZ20140624305")).contains("医院地址：北京市东城区帅府园1号"));
		assertTrue(rows(lv).get(rowOf(lv, "PZ20140624305")).endsWith("  已付款"));

		m.findViewById(R.id.btn_2).performClick();
		// The btn_2 tab holds four orders, too few for paging, so the button is gone.
		waitFor(() -> rows(lv).size() == 4 && more.getVisibility() == View.GONE);
		assertTrue(rows(lv).get(0).contains("PZ20140616313") && rows(lv).get(3).contains("PZ20140613316"));
		m.findViewById(R.id.btn_3).performClick();
		waitFor(() -> rows(lv).size() == 2);
		assertTrue(rows(lv).get(0).contains("PZ20140612317") && rows(lv).get(1).contains("PZ20140611318"));
	}

	@Test
	public void emptyTabSaysNoOrders() throws Exception {
		MainTabActivity m = main("13800000002");
		waitFor(() -> text(m, R.id.my_text).equals("没有陪诊单."));
		assertEquals(0, rows((ListView) m.findViewById(R.id.listview)).size());
	}

	/** Opens the row's detail from the list, confirms the payment there and hands the result back. */
	private static void receiveOnDetail(String serviceid, Class<? extends Activity> screen, String shown, String toast)
			throws Exception {
		MainTabActivity m = main("13800000001");
		ListView lv = (ListView) m.findViewById(R.id.listview);
		// The order has to be on the first page of ten, because rowOf searches only the rows
		// loaded so far.
		waitFor(() -> rows(lv).size() == 10);
		int row = rowOf(lv, serviceid);
		assertTrue(rows(lv).get(row).endsWith("现场支付（未付）"));
		lv.performItemClick(null, row, row);
		Intent open = waitForStarted(m);
		Activity d = Robolectric.buildActivity(screen, open).setup().get();
		// 正在进行 in edt_state marks the order as loaded and still open.
		waitFor(() -> text(d, R.id.edt_state).equals("正在进行"));
		assertTrue(visibleTexts(d.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(shown.split("\\|"))));
		d.findViewById(R.id.btn_receive).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(toast);
		assertTrue(d.isFinishing());
		// The server now holds check_result "1"; once the result is handed back, the same row ends
		// with 现场支付（已付）.
		assertEquals("1", server.find("orders", "serviceid", serviceid).getString("check_result"));
		shadowOf(m).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertTrue(rows(lv).get(row).endsWith("现场支付（已付）"));
	}

	@Test
	public void escortDetailConfirmsPayment() throws Exception {
		receiveOnDetail("PZ20140628301", order_detail.class,
				"PZ20140628301|北京协和医院|心内科|张建国|张三|患者行动不便，请带轮椅|现场付款    余额付：50元，现场支付：250元|现场应付：250元",
				"订单已确认收款！");
	}

	@Test
	public void careDetailConfirmsPayment() throws Exception {
		receiveOnDetail("PZ20140627302", order_detail_peihu.class,
				"PZ20140627302|上海|李梅|上海市黄浦区瑞金二路197号|3|不能|夜间需要陪护|现场付款    余额付：50元，现场支付：400元",
				"订单已确认收款！！");
	}

	@Test
	public void detailShowsPaymentAndStateRules() throws Exception {
		loggedIn("13800000001");
		Intent i = new Intent().putExtra("position", 0).putExtra("order_type", "0");
		Activity paid = Robolectric.buildActivity(order_detail.class, new Intent(i).putExtra("rec_id", "304")).setup().get();
		waitFor(() -> text(paid, R.id.lab_pay_state).equals("现场付款：已支付"));
		// Order 304 is already paid on site, so the detail shows 已支付 and hides line_bottom.
		assertEquals(View.GONE, paid.findViewById(R.id.line_bottom).getVisibility());
		Activity moved = Robolectric.buildActivity(order_detail.class, new Intent(i).putExtra("rec_id", "317")).setup().get();
		waitFor(() -> text(moved, R.id.edt_state).equals("已转单"));
		assertEquals(View.GONE, moved.findViewById(R.id.btn_edit).getVisibility());
		// No order 999 exists, and the detail shows the same read-error toast it shows when the
		// server cannot be reached.
		Robolectric.buildActivity(order_detail.class, new Intent(i).putExtra("rec_id", "999")).setup();
		waitForToast("数读数据错误！");
	}

	@Test
	public void unreachableServerShowsReadErrorAndFollowUpWaits() throws Exception {
		loggedIn("13800000001");
		server.stop();
		try {
			Intent i = new Intent().putExtra("position", 0).putExtra("order_type", "0").putExtra("rec_id", "301");
			Activity d = Robolectric.buildActivity(order_detail.class, i).setup().get();
			waitForToast("数读数据错误！");
			// Pressing 订单跟进 on a screen that failed to load must start nothing; both screens are
			// checked at the end.
			d.findViewById(R.id.btn_edit).performClick();
			Activity p = Robolectric.buildActivity(order_detail_peihu.class, new Intent(i).putExtra("order_type", "1")
					.putExtra("rec_id", "302").putExtra("order_state", "0")).setup().get();
			// The care detail words its read error differently from the escort detail.
			waitForToast("数据读取错误！");
			p.findViewById(R.id.btn_edit).performClick();
			assertEquals(null, shadowOf(d).getNextStartedActivity());
			assertEquals(null, shadowOf(p).getNextStartedActivity());
		} finally {
			// Restarting on the same host and port in finally keeps the server up for later tests
			// even when an assert fails.
			server = Server.start(Server.hostPort());
		}
	}
}
