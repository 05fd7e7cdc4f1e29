/*
 * Covers the patient screens reached from the main screen. It adds a patient whose address comes
 * from a map tap, opens a row's details and saves an edit, and closes the details screen while it
 * is still loading. Results are checked both on screen and in the server's members table.
 */
package com.valtetia.vpeizhen.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.member.user_member_info;
import com.valtetia.vpeizhen.member.user_member_input;
import com.valtetia.vpeizhen.member.user_member_list;
import com.valtetia.vpeizhen.navi.point_select;
import com.valtetia.vpeizhen.nurse.R;

public class MembersTest extends Steps {

	/**
	 * Opens the patient list through the main screen's entry and returns the list screen it
	 * started.
	 */
	private static user_member_list members() throws Exception {
		MainTabActivity m = main();
		entry(m, "就诊人");
		return next(m, user_member_list.class);
	}

	private static void type(user_member_input in, int id, String text) {
		((EditText) in.findViewById(id)).setText(text);
	}

	@Test
	public void addAMemberWithAnAddressFromTheMap() throws Exception {
		user_member_list l = members();
		assertTrue(rows(l).contains("姓  名：张三 地  址：北京市朝阳区建国路10号"));
		l.findViewById(R.id.b_finish).performClick();
		user_member_input in = next(l, user_member_input.class);
		type(in, R.id.edt_name, "赵六");
		type(in, R.id.edt_phone, "13900000006");
		type(in, R.id.edt_card_no, "440104197003036666");
		touch(in, R.id.edt_address);
		point_select map = next(in, point_select.class);
		tap(map, 23.1365, 113.3235);
		map.findViewById(R.id.b_finish).performClick();
		back(in, map);
		in.findViewById(R.id.b_finish).performClick();
		// The save shows the booking-success toast, and the input screen then finishes.
		waitForToast("陪诊预约成功！");
		assertTrue(in.isFinishing());
		JSONObject o = server.find("members", "cname", "赵六");
		// The row belongs to the logged-in seeded user and keeps the tapped coordinates as
		// strings.
		assertEquals(Arrays.asList("13800000001", "13900000006", "广东省广州市天河区天河路", "23.1365", "113.3235"),
				Arrays.asList(o.getString("userid"), o.getString("phone"), o.getString("address"), o.getString("lat"),
						o.getString("lng")));
	}

	@Test
	public void aRowShowsTheMemberAndEditSavesIt() throws Exception {
		user_member_list l = members();
		pick(l, "王芳");
		user_member_info info = next(l, user_member_info.class);
		waitFor(() -> text(info, R.id.lab_name).length() > 0);
		assertEquals(Arrays.asList("王芳", "13900000003", "110105196805153333", "北京市海淀区中关村大街27号", "3单元502"),
				Arrays.asList(text(info, R.id.lab_name), text(info, R.id.lab_phone), text(info, R.id.lab_card_no),
						text(info, R.id.lab_address), text(info, R.id.lab_address_desc)));
		assertEquals("修改", text(info, R.id.b_finish));
		info.findViewById(R.id.b_finish).performClick();
		user_member_input in = next(info, user_member_input.class);
		assertEquals("王芳", text(in, R.id.edt_name));
		// Only the phone changes, so the address and latitude must survive the save untouched.
		type(in, R.id.edt_phone, "13700000000");
		in.findViewById(R.id.b_finish).performClick();
		waitForToast("陪诊预约成功！");
		// Member 42 is the row behind the picked entry.
		JSONObject o = server.find("members", "id", "42");
		assertEquals(Arrays.asList("13700000000", "北京市海淀区中关村大街27号", "39.983"),
				Arrays.asList(o.getString("phone"), o.getString("address"), o.getString("lat")));
	}

	@Test
	public void closingDetailsWhileLoadingClosesTheDialog() throws Exception {
		user_member_list l = members();
		pick(l, "王芳");
		// Only create() runs, so the loading dialog is up and no response has been handled when
		// destroy() is called.
		ActivityController<user_member_info> c = Robolectric.buildActivity(user_member_info.class, waitForStarted(l))
				.create();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		c.destroy();
		// Destroying the screen must dismiss the dialog it opened.
		assertFalse(loading.isShowing());
	}
}
