/*
 * Covers following up an order's states. follow opens the detail screen the way the list does,
 * escort for order_type "0" and care otherwise, then presses 订单跟进 and builds order_follow from the
 * intent that starts. Adding a state goes through order_follow_state, whose result is handed back
 * to order_follow; order_follow then sends the state to the server and lists it. The tests check
 * that the final state completes the order, cover orders with no, care or completed follow-ups,
 * and check the picker's own result.
 */
package com.valtetia.vpeizhen.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.nurse.R;

public class OrderFollowTest extends StandIn {

	/** Opens the order's detail as the list does, then its follow-up screen through 订单跟进. */
	private static order_follow follow(String recId, String orderType, String state) throws Exception {
		loggedIn("13800000001");
		Intent i = new Intent().putExtra("position", 0).putExtra("rec_id", recId).putExtra("order_type", orderType);
		Class<? extends Activity> screen = order_detail.class;
		// Only care orders carry order_state and open order_detail_peihu; any type other than "0"
		// counts as care here.
		if (!orderType.equals("0")) {
			i.putExtra("order_state", state);
			screen = order_detail_peihu.class;
		}
		Activity d = Robolectric.buildActivity(screen, i).setup().get();
		// edt_state filling in shows that the detail has loaded, so 订单跟进 is pressed on a loaded
		// order.
		waitFor(() -> text(d, R.id.edt_state).length() > 0);
		d.findViewById(R.id.btn_edit).performClick();
		order_follow f = Robolectric.buildActivity(order_follow.class, waitForStarted(d)).setup().get();
		// Either rows or the my_text message appears once loading ends, so this wait covers orders
		// with and without follow-ups.
		waitFor(() -> !rows(list(f)).isEmpty() || text(f, R.id.my_text).length() > 0);
		return f;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static order_follow_state picker(Intent i) throws Exception {
		order_follow_state p = Robolectric.buildActivity(order_follow_state.class, i).setup().get();
		waitFor(() -> !rows(list(p)).isEmpty());
		return p;
	}

	@Test
	public void addingTheFinalStateCompletesTheOrder() throws Exception {
		order_follow f = follow("306", "0", "0");
		assertEquals("上海瑞金医院  消化内科  陈华", text(f, R.id.edt_hos));
		assertEquals(Arrays.asList("状  态：已联系患者 时  间：2014-06-23 12:30:00", "状  态：已到达医院 时  间：2014-06-23 13:30:00",
				"状  态：已挂号取号 时  间：2014-06-23 14:30:00"), rows(list(f)));
		f.findViewById(R.id.b_finish).performClick();
		Intent open = waitForStarted(f);
		order_follow_state p = picker(open);
		// Row 4 is the fifth and last escort state; after it is picked and sent, the server sets
		// the order's state to "1".
		list(p).performItemClick(null, 4, 4);
		p.findViewById(R.id.b_finish).performClick();
		shadowOf(f).receiveResult(open, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		waitForToast("添加跟进状态成功！");
		assertTrue(rows(list(f)).get(3).startsWith("状  态：陪诊完成 时  间："));
		assertEquals("1", server.find("orders", "id", "306").getString("state"));
		f.findViewById(R.id.ib_top).performClick();
		assertEquals(MainTabActivity.class.getName(), waitForStarted(f).getComponent().getClassName());
	}

	@Test
	public void followUpRules() throws Exception {
		order_follow none = follow("303", "0", "0");
		assertEquals("没有跟进记录！", text(none, R.id.my_text));
		assertEquals(View.VISIBLE, none.findViewById(R.id.b_finish).getVisibility());

		order_follow care = follow("302", "1", "0");
		assertEquals("医院地址：", text(care, R.id.txt_hos));
		assertEquals(1, rows(list(care)).size());

		order_follow done = follow("313", "0", "1");
		assertEquals(5, rows(list(done)).size());
		// The completed order 313 hides b_finish, while order 303, which has no follow-ups, still
		// shows it.
		assertEquals(View.GONE, done.findViewById(R.id.b_finish).getVisibility());

		// an order completed elsewhere while the screen is open
		server.find("orders", "id", "302").put("state", "1");
		care.findViewById(R.id.b_finish).performClick();
		Intent open = waitForStarted(care);
		order_follow_state p = picker(open);
		list(p).performItemClick(null, 0, 0);
		p.findViewById(R.id.b_finish).performClick();
		shadowOf(care).receiveResult(open, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		waitForToast("已完成或取消的订单，不允许再添加状态 ！");
	}

	@Test
	public void statePickerReturnsThePickedState() throws Exception {
		loggedIn("13800000001");
		order_follow_state care = picker(new Intent().putExtra("order_type", "1"));
		assertEquals(Arrays.asList("状  态：已联系家属", "状  态：护工已到岗", "状  态：陪护进行中", "状  态：陪护结束"), rows(list(care)));

		order_follow_state p = picker(new Intent().putExtra("order_type", "0"));
		assertEquals(5, rows(list(p)).size());
		View ok = p.findViewById(R.id.b_finish);
		// OK is not clickable until a row is picked.
		assertFalse(ok.isClickable());
		list(p).performItemClick(null, 1, 1);
		assertTrue(ok.isClickable());
		ok.performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		// Picking row 1 of the escort list returns stateid "2" with its text 已到达医院 and flag "0".
		assertEquals(Arrays.asList("2", "已到达医院", "0"),
				Arrays.asList(r.getStringExtra("stateid"), r.getStringExtra("state"), r.getStringExtra("flag")));
	}
}
