/*
 * Tests the 工作状态 screen, HolidaySetting, opened through openEntry. The toggle first takes the
 * state the server holds; a click flips it and the top button sends it, which toasts, closes the
 * screen and stores "0" as work_state. For an id the server does not know, sending gets the
 * failure toast.
 */
package com.valtetia.vpeizhen.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.nurse.R;

public class WorkStateTest extends StandIn {

	private HolidaySetting open() throws Exception {
		return Robolectric.buildActivity(HolidaySetting.class, openEntry("工作状态")).setup().get();
	}

	@Test
	public void showsTheServerStateAndSendsTheSwitch() throws Exception {
		loggedIn("13800000001");
		HolidaySetting a = open();
		ToggleButton tog = (ToggleButton) a.findViewById(R.id.mTogBtn);
		// The server state arrives asynchronously; this user starts out checked.
		waitFor(() -> tog.isChecked());
		tog.performClick();
		a.findViewById(R.id.ib_top).performClick();
		waitForToast("设置成功！");
		assertTrue(a.isFinishing());
		assertEquals("0", server.find("nurse", "userid", "13800000001").getString("work_state"));
	}

	@Test
	public void unknownUserFails() throws Exception {
		// An id with no nurse row on the server.
		loggedIn("13900000000");
		HolidaySetting a = open();
		a.findViewById(R.id.mTogBtn).performClick();
		a.findViewById(R.id.ib_top).performClick();
		waitForToast("设置失败！");
	}
}
