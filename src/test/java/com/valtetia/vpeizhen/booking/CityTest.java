/*
 * Checks that a city picked from the main screen is kept and followed. The order form shows it,
 * the hospital list holds only that city's hospitals, and the open-order list filters by it. A
 * second test adds nine more cities and checks that one load-more tap brings the list to twelve
 * distinct rows.
 */
package com.valtetia.vpeizhen.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.hospital.city_list;
import com.valtetia.vpeizhen.hospital.hospital_list;
import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.order.cost_input;
import com.valtetia.vpeizhen.order.order_fast;

public class CityTest extends Steps {

	@Test
	public void thePickedCityIsKeptAndFollowed() throws Exception {
		MainTabActivity m = main();
		entry(m, "城市");
		city_list c = next(m, city_list.class);
		assertEquals(Arrays.asList("城 市：北京", "城 市：上海", "城 市：广州"), rows(c));
		pick(c, "上海");
		back(m, c);

		// A form built fresh still shows Shanghai, so the choice outlives the city screen.
		cost_input form = Robolectric.buildActivity(cost_input.class, new Intent().putExtra("edit_flag", "0")
				.putExtra("need_doctor", "0").putExtra("need_reg", "0").putExtra("discount", "1")).setup().get();
		assertEquals("上海", text(form, R.id.txt_city));
		entry(m, "预约");
		hospital_list h = next(m, hospital_list.class);
		assertEquals(Arrays.asList("名  称：瑞金医院 地  址：上海市黄浦区瑞金二路197号 级  别：三级甲等",
				"名  称：华山医院 地  址：上海市静安区乌鲁木齐中路12号 级  别：三级甲等"), rows(h));
		entry(m, "抢单");
		String open = String.join("\n", rows(next(m, order_fast.class)));
		// The open-order list must hold the first two service ids and not the third.
		assertTrue(open.contains("PZ20140721513") && open.contains("PZ20140720514") && !open.contains("PZ20140720501"));
	}

	@Test
	public void loadMoreBringsTheNextCities() throws Exception {
		List<JSONObject> t = server.table("city");
		String[] cities = {"深圳", "杭州", "南京", "成都", "武汉", "西安", "天津", "重庆", "苏州"};
		for (int i = 0; i < cities.length; i++) {
			t.add(new JSONObject().put("cityid", String.valueOf(4 + i)).put("city", cities[i]));
		}
		try {
			MainTabActivity m = main();
			entry(m, "城市");
			city_list c = next(m, city_list.class);
			ListView lv = (ListView) c.findViewById(R.id.listview);
			Button more = (Button) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
			waitFor(() -> rows(c).size() > 0 && more.getVisibility() == View.VISIBLE);
			more.performClick();
			waitFor(() -> more.getText().toString().equals("加载更多"));
			List<String> r = rows(lv);
			// Three seeded cities plus nine added give 12.
			assertEquals(12, r.size());
			assertEquals(12, new HashSet<String>(r).size());
		} finally {
			// Clearing from index 3 relies on the table holding exactly the three seeded cities
			// listed in the first test.
			t.subList(3, t.size()).clear();
		}
	}
}
