/*
 * Robolectric tests of photo_scale. A picture loaded from the server must zoom with the buttons,
 * pinch-zoom and drag. When the picture cannot be shown, the zoom buttons must leave the image
 * matrix unchanged.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

public class PhotoScaleTest extends StandIn {

	/**
	 * Copies the view's 3x3 image matrix into nine floats, read by Matrix index constants such as
	 * MSCALE_X.
	 */
	private static float[] values(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void loadsZoomsAndMoves() throws Exception {
		String host = ((GlobalVar) org.robolectric.RuntimeEnvironment.getApplication()).getHost();
		photo_scale a = Robolectric.buildActivity(photo_scale.class,
				new Intent().putExtra("imageUrl", host + "pics/pos_1.png")).setup().get();
		ImageView v = (ImageView) a.findViewById(R.id.image_View);
		waitFor(() -> v.getDrawable() != null);
		assertEquals(120, v.getDrawable().getIntrinsicWidth());
		float s0 = values(v)[Matrix.MSCALE_X];
		a.findViewById(R.id.ibtn_zoom_in).performClick();
		// Zoom in must multiply the scale by 1.3.
		assertEquals(s0 * 1.3f, values(v)[Matrix.MSCALE_X], 0.001f);
		a.findViewById(R.id.ibtn_zoom_out).performClick();
		// 1.04 is 1.3 × 0.8, so zoom out must multiply the current scale by 0.8.
		assertEquals(s0 * 1.04f, values(v)[Matrix.MSCALE_X], 0.001f);
		float[] m = values(v);
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		// The flag bits put the new finger at pointer index 1, alongside the first finger at (100,
		// 100).
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// The fingers go from 100 apart to 200 apart, so the scale must double, as checked below.
		touch(v, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
		touch(v, MotionEvent.ACTION_UP, 50, 100);
		assertEquals(m[Matrix.MSCALE_X] * 2, values(v)[Matrix.MSCALE_X], 0.001f);
		m = values(v);
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		// A one-finger drag from (100, 100) to (130, 140) must shift the image by 30 and 40 and
		// leave the scale alone.
		touch(v, MotionEvent.ACTION_MOVE, 130, 140);
		touch(v, MotionEvent.ACTION_UP, 130, 140);
		assertEquals(m[Matrix.MSCALE_X], values(v)[Matrix.MSCALE_X], 0.001f);
		assertEquals(m[Matrix.MTRANS_X] + 30, values(v)[Matrix.MTRANS_X], 0.001f);
		assertEquals(m[Matrix.MTRANS_Y] + 40, values(v)[Matrix.MTRANS_Y], 0.001f);
	}

	@Test
	public void zoomWithoutAPictureLeavesTheView() throws Exception {
		String host = ((GlobalVar) org.robolectric.RuntimeEnvironment.getApplication()).getHost();
		photo_scale a = Robolectric.buildActivity(photo_scale.class,
				new Intent().putExtra("imageUrl", host + "pics/pos_2.png")).setup().get();
		// Closes the latest dialog the screen showed before the buttons are pressed.
		ShadowDialog.getLatestDialog().cancel();
		ImageView v = (ImageView) a.findViewById(R.id.image_View);
		float[] m = values(v);
		a.findViewById(R.id.ibtn_zoom_in).performClick();
		a.findViewById(R.id.ibtn_zoom_out).performClick();
		// The comparison is exact, so the buttons must not change the matrix at all.
		assertArrayEquals(m, values(v), 0f);
	}

	/**
	 * Builds and dispatches one MotionEvent from x, y pairs, with one pointer per pair and each
	 * pointer id equal to its index.
	 */
	private static void touch(ImageView v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0, precision is 1 and all other fields are 0; only the
		// action, pointers and coordinates matter here.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
