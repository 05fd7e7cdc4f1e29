/*
 * Tests grabbing open orders from the 抢单 list and from the two screens it opens, escort and care.
 * grab drives the whole path: it opens the list as nurse 13800000001, finds the order's row and
 * builds the screen from the intent the list started. It then confirms both dialogs and checks
 * which nurse the server records, that the row has left the list, and whether the order now shows
 * among the nurse's own orders. The remaining tests open the screens directly to check the
 * expired-date toast and the read error when the server is down.
 */
package com.valtetia.vpeizhen.order;

import static com.valtetia.vpeizhen.order.OrderFastTest.openEntryAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import stub.Server;

/** Grabbing an open order from the 抢单 list. */
public class GrabTest extends StandIn {

	/** Waits for the latest dialog to say the message, then answers it with its positive button. */
	static void answer(String message) throws Exception {
		// String.valueOf turns the CharSequence message into a String so that equals can match it;
		// a null message becomes "null" and simply does not match.
		waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted, so the next dialog or the screen's
		// result is in place before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the order's row from the 抢单 list, checks the screen shows it, grabs it (after another
	 * nurse did, if taken is set) and hands the result back to the list.
	 */
	static void grab(String serviceid, Class<? extends Activity> screen, int button, String shown, boolean taken,
			String outcome) throws Exception {
		Activity list = openEntryAs("13800000001", "", "抢单", order_fast.class);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// Ten rows is the first page, and the search below looks only there; if serviceid is
		// absent, get throws IndexOutOfBoundsException once row passes the last row.
		waitFor(() -> rows(lv).size() == 10);
		int row = 0;
		while (!rows(lv).get(row).contains(serviceid)) {
			row++;
		}
		lv.performItemClick(null, row, row);
		Intent open = waitForStarted(list);
		Activity a = Robolectric.buildActivity(screen, open).setup().get();
		waitFor(() -> visibleTexts(a.getWindow().getDecorView()).containsAll(Arrays.asList(shown.split("\\|"))));
		String id = open.getStringExtra("rec_id");
		// With taken set, this request as nurse 13800000003 claims the order on the server before
		// the button is pressed, so this screen's grab finds it gone and shows 订单已被抢完！.
		if (taken) {
			new URL(((GlobalVar) RuntimeEnvironment.getApplication()).getHost()
					+ "nurse_order.php?type=order_nurse_receive&userid=13800000003&rec_id=" + id).openStream().close();
		}
		a.findViewById(button).performClick();
		// Two dialogs come in order, the confirmation and then the outcome, and answer must see
		// each message before it clicks.
		answer("真的抢此陪诊单吗？");
		answer(outcome);
		assertTrue(a.isFinishing());
		assertEquals(taken ? "13800000003" : "13800000001", server.find("orders", "id", id).getString("nurse"));
		// The screen's result has to be handed back before the next line checks that the row has
		// left the list.
		shadowOf(list).receiveResult(open, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertFalse(String.join("\n", rows(lv)).contains(serviceid));
		// The order shows among nurse 13800000001's own orders only when that nurse's grab
		// succeeded.
		ListView mine = (ListView) OrderListTest.main("13800000001").findViewById(R.id.listview);
		waitFor(() -> rows(mine).size() == 10);
		assertEquals(!taken, String.join("\n", rows(mine)).contains(serviceid));
	}

	@Test
	public void grabEscortOrder() throws Exception {
		grab("PZ20140721513", order_fast_receive.class, R.id.btn_buy,
				"普通陪诊 150元 /次|PZ20140721513|是|瑞金医院|内分泌科|2098-07-26 星期六|何平|需要轮椅|已付款|普通陪诊", false,
				"抢单成功！");
	}

	@Test
	public void grabCareOrder() throws Exception {
		grab("PZ20140720514", order_fast_receive_peihu.class, R.id.btn_receiving,
				"全天陪护 600元 /天|PZ20140720514|上海|高峰|上海市黄浦区瑞金二路197号|5|能|未付款|全天陪护", false, "抢单成功！");
	}

	@Test
	public void orderTakenFirstLeavesTheList() throws Exception {
		grab("PZ20140719515", order_fast_receive.class, R.id.btn_buy, "PZ20140719515", true, "订单已被抢完！");
	}

	/** Opens the order's screen with the extra the 抢单 list puts and waits until it shows the order. */
	private static Activity opened(Class<? extends Activity> screen, String id) throws Exception {
		// Only rec_id is put, the same extra the list sends, so the list itself is skipped.
		Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("rec_id", id)).setup().get();
		waitFor(() -> visibleTexts(a.getWindow().getDecorView()).contains(server.find("orders", "id", id)
				.getString("serviceid")));
		return a;
	}

	@Test
	public void orderOfAPastDateIsNotGrabbed() throws Exception {
		loggedIn("13800000001");
		opened(order_fast_receive.class, "501").findViewById(R.id.btn_buy).performClick();
		assertEquals("预约日期已过期 ，请重联系客户重新设定！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		opened(order_fast_receive_peihu.class, "502").findViewById(R.id.btn_receiving).performClick();
		assertEquals("预约日期已过期 ，请重联系客户重新设定！", ShadowToast.getTextOfLatestToast());
		// Joining both nurse fields gives one check: the result is "" only when neither order got
		// a nurse.
		assertEquals("", server.find("orders", "id", "501").getString("nurse") + server.find("orders", "id", "502")
				.getString("nurse"));
	}

	@Test
	public void unreachableServerIsNoGrab() throws Exception {
		loggedIn("13800000001");
		server.stop();
		try {
			for (Class<? extends Activity> screen : Arrays.asList(order_fast_receive.class,
					order_fast_receive_peihu.class)) {
				ShadowToast.reset();
				Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("rec_id", "513")).setup().get();
				waitForToast("数读数据错误！");
				assertFalse(a.isFinishing());
			}
		} finally {
			// The finally restarts the server on the same host and port, so later tests still find
			// it even when an assert fails.
			server = Server.start(Server.hostPort());
		}
	}
}
