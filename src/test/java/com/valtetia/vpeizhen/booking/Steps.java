package com.valtetia.vpeizhen.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.navi.point_select;
import com.valtetia.vpeizhen.nurse.R;

/** Steps the booking tests share: opening screens as the app does, and reading them. */
abstract class Steps extends StandIn {

	/** The texts of each row the list shows once loaded (its progress dialog closed), one string a row. */
	static List<String> rows(Activity a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing() && lv.getAdapter().getCount() > lv.getFooterViewsCount());
		return rows(lv);
	}

	/** Taps the first row holding the text. */
	static void pick(Activity a, String text) throws Exception {
		List<String> r = rows(a);
		for (int i = 0; i < r.size(); i++) {
			if (r.get(i).contains(text)) {
				((ListView) a.findViewById(R.id.listview)).performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(text + " not in " + r);
	}

	/** The screen the activity started, checked to be of that class, and opened. */
	static <T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		Intent i = waitForStarted(from);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Hands the result the picker finished with back to the screen that started it. */
	static void back(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	static void touch(Activity a, int id) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static MainTabActivity main() throws Exception {
		loggedIn("13800000001");
		return Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	/** Taps the map at the point and waits for its address. */
	static void tap(point_select p, double lat, double lng) throws Exception {
		SupportMapFragment f = (SupportMapFragment) p.getSupportFragmentManager().findFragmentById(R.id.map);
		f.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(15).build()));
		f.getView().performClick();
		waitFor(() -> text(p, R.id.txt_address).contains("区"));
	}
}
