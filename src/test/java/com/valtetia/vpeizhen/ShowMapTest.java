/*
 * Opens the map screen with a place's coordinates, user, time, street and thumbnail path as
 * extras, then checks what it shows. It expects one marker with the camera on that place, the
 * texts, a picture row that appears once the thumbnail loads, and a tap that opens photo_scale on
 * the full-size picture. Empty user and time hide their rows.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

public class ShowMapTest extends StandIn {

	private showMapActive open(String userid, String postTime) {
		// xpos is the latitude and ypos the longitude, as the marker checks below show.
		Intent i = new Intent().putExtra("xpos", 39.95).putExtra("ypos", 116.35).putExtra("userid", userid)
				.putExtra("street", "北京市西城区西直门外大街").putExtra("post_time", postTime)
				.putExtra("taxi_pic", "pics/pos_1-small.png");
		return Robolectric.buildActivity(showMapActive.class, i).setup().get();
	}

	@Test
	public void showsThePlaceAndOpensThePicture() throws Exception {
		showMapActive a = open("13800000002", "2014-06-01 10:00:00");
		AMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		LatLng p = map.getMapScreenMarkers().get(0).getPosition();
		assertEquals(39.95, p.latitude, 1e-9);
		assertEquals(116.35, p.longitude, 1e-9);
		assertEquals(p, map.getCameraPosition().target);
		assertTrue(visibleTexts(a.findViewById(android.R.id.content)).containsAll(java.util.Arrays.asList(
				"用户：", "13800000002", "时间：", "2014-06-01 10:00:00", "北京市西城区西直门外大街")));
		// The row becomes visible only after the thumbnail arrives, so this waits for it.
		waitFor(() -> a.findViewById(R.id.line_taxi).getVisibility() == View.VISIBLE);
		ImageView img = (ImageView) a.findViewById(R.id.img);
		assertEquals(40, img.getDrawable().getIntrinsicWidth());
		img.performClick();
		Intent next = waitForStarted(a);
		assertEquals(photo_scale.class.getName(), next.getComponent().getClassName());
		String host = ((GlobalVar) RuntimeEnvironment.getApplication()).getHost();
		// The full-size URL is the host plus the thumbnail path without its -small suffix, so
		// pics/pos_1-small.png becomes pics/pos_1.png.
		assertEquals(host + "pics/pos_1.png", next.getStringExtra("imageUrl"));
	}

	@Test
	public void emptyTextsHideTheirRows() throws Exception {
		showMapActive a = open("", "");
		assertEquals(View.GONE, a.findViewById(R.id.lab_userid).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.b_time).getVisibility());
	}
}
