/*
 * Drives the map point picker. A tap at a coordinate must fill in the address and place a marker
 * there, and OK must then return the address and both coordinates as string extras with RESULT_OK.
 * Pressing OK without a tap must finish the screen with RESULT_CANCELED.
 */
package com.valtetia.vpeizhen.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.valtetia.vpeizhen.navi.point_select;
import com.valtetia.vpeizhen.nurse.R;

public class PointSelectTest extends Steps {

	@Test
	public void aTapPicksThePointAndOkReturnsIt() throws Exception {
		point_select p = Robolectric.buildActivity(point_select.class, new Intent()).setup().get();
		// tap centres the camera on the point at zoom 15, clicks the map view and waits until the
		// address text contains 区, so the lookup has finished before the asserts below.
		tap(p, 31.2300, 121.4740);
		assertEquals("上海市黄浦区人民大道", text(p, R.id.txt_address));
		LatLng marker = ((SupportMapFragment) p.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getMapScreenMarkers().get(0).getPosition();
		assertEquals(121.4740, marker.longitude, 1e-9);
		p.findViewById(R.id.b_finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		// The coordinates come back as strings without the trailing zeros of 31.2300 and 121.4740.
		assertEquals(Arrays.asList("上海市黄浦区人民大道", "31.23", "121.474"),
				Arrays.asList(r.getStringExtra("address"), r.getStringExtra("lat"), r.getStringExtra("lng")));
	}

	@Test
	public void okWithoutAPickReturnsNothing() throws Exception {
		point_select p = Robolectric.buildActivity(point_select.class, new Intent()).setup().get();
		p.findViewById(R.id.b_finish).performClick();
		assertEquals(true, p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
	}
}
