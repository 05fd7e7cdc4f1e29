package com.valtetia.vpeizhen.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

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

		cost_input form = Robolectric.buildActivity(cost_input.class, new Intent().putExtra("edit_flag", "0")
				.putExtra("need_doctor", "0").putExtra("need_reg", "0").putExtra("discount", "1")).setup().get();
		assertEquals("上海", text(form, R.id.txt_city));
		entry(m, "预约");
		hospital_list h = next(m, hospital_list.class);
		assertEquals(Arrays.asList("名  称：瑞金医院 地  址：上海市黄浦区瑞金二路197号 级  别：三级甲等",
				"名  称：华山医院 地  址：上海市静安区乌鲁木齐中路12号 级  别：三级甲等"), rows(h));
		entry(m, "抢单");
		String open = String.join("\n", rows(next(m, order_fast.class)));
		assertTrue(open.contains("PZ20140721513") && open.contains("PZ20140720514") && !open.contains("PZ20140720501"));
	}
}
