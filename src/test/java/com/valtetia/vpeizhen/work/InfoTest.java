/*
 * Tests the 资讯 list, score_list, and the article screen, score_info. The list loads articles ten
 * at a time, with one extra list row after them; the load-more button adds the next page, and
 * clicking an article starts score_info with its rec_id. The article screen fetches title, date,
 * content and a 96-pixel image, and an unknown rec_id gets the network error toast. A double tap
 * on load more must add the page only once.
 */
package com.valtetia.vpeizhen.work;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.nurse.R;

public class InfoTest extends StandIn {

	/**
	 * Reads a TextView inside a row or a window's decor view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTenAtATimeAndOpensAnArticle() throws Exception {
		loggedIn("13800000001");
		score_list list = Robolectric.buildActivity(score_list.class, openEntry("资讯")).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// Ten articles plus the one extra row make 11.
		waitFor(() -> lv.getCount() == 11);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("护士工作心得", text(first, R.id.lab_title));
		assertEquals("发布：2014-06-12 09:30:00", text(first, R.id.lab_time));
		list.findViewById(R.id.loadMoreButton).performClick();
		// 13 rows after loading more: the second page holds two articles.
		waitFor(() -> lv.getCount() == 13);
		// Position 11 is the last article of the second page, and it carries rec_id "1".
		lv.performItemClick(lv.getAdapter().getView(11, null, lv), 11, 11);
		Intent next = waitForStarted(list);
		assertEquals("1", next.getStringExtra("rec_id"));
		score_info info = Robolectric.buildActivity(score_info.class, next).setup().get();
		// The article loads asynchronously, so the title is awaited before its fields are checked.
		waitFor(() -> text(info.getWindow().getDecorView(), R.id.lab_title).length() > 0);
		assertEquals("陪诊服务规范", text(info.getWindow().getDecorView(), R.id.lab_title));
		assertEquals("时间：2014-06-01", text(info.getWindow().getDecorView(), R.id.lab_desc));
		assertEquals("陪诊服务规范：本文介绍陪诊服务规范的要点，供陪诊护士参考。", text(info.getWindow().getDecorView(), R.id.lab_content));
		ImageView img = (ImageView) info.findViewById(R.id.img);
		waitFor(() -> img.getDrawable().getIntrinsicWidth() == 96);
	}

	@Test
	public void unknownArticle() throws Exception {
		loggedIn("13800000001");
		Robolectric.buildActivity(score_info.class, new Intent().putExtra("rec_id", "99")).setup();
		waitForToast("网络连接错误！");
	}

	@Test
	public void loadMoreTappedTwiceAddsThePageOnce() throws Exception {
		loggedIn("13800000001");
		score_list list = Robolectric.buildActivity(score_list.class, openEntry("资讯")).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> lv.getCount() == 11);
		list.findViewById(R.id.loadMoreButton).performClick();
		list.findViewById(R.id.loadMoreButton).performClick();
		waitFor(() -> lv.getCount() >= 13);
		// Gives a second, duplicate page time to arrive, so the count below would reveal it; 13
		// means the second tap added nothing.
		Thread.sleep(500); // time for a second page to arrive
		waitFor(() -> true);
		assertEquals(13, lv.getCount());
	}
}
