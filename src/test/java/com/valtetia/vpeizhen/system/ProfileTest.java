/*
 * Tests the profile screen. It shows the logged-in nurse's data, each row opens user_name to edit
 * one field, and the result handed back makes the profile save the change to the server and show
 * it. change does that round trip for one row and always hands back RESULT_OK with user_name's
 * result intent. The head-photo tests open head_upload from the profile's first row and check what
 * it starts for the camera and for the crop.
 */
package com.valtetia.vpeizhen.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.nurse.R;

public class ProfileTest extends StandIn {

	private static user_info_activity open() throws Exception {
		return Robolectric.buildActivity(user_info_activity.class, openEntry("个人资料")).setup().get();
	}

	/** Clicks a row, enters the value on user_name, confirms and hands the result back. */
	private static void change(user_info_activity a, int row, Consumer<user_name> input) {
		// Resetting the toasts first means an older toast cannot satisfy the check that follows
		// this change.
		ShadowToast.reset();
		a.findViewById(row).performClick();
		IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		user_name edit = Robolectric.buildActivity(user_name.class, sent.intent).setup().get();
		input.accept(edit);
		edit.findViewById(R.id.b_finish).performClick();
		// RESULT_OK is passed whatever user_name itself set, so only its result intent carries the
		// new value.
		shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
	}

	private static boolean shows(user_info_activity a, String... texts) {
		return visibleTexts(a.getWindow().getDecorView()).containsAll(Arrays.asList(texts));
	}

	@Test
	public void showsTheLoginsProfileAndSavesChanges() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("userid", "13800000001")).setup().get();
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		waitForStarted(login);
		user_info_activity a = open();
		waitFor(() -> shows(a, "用户ID：13800000001", "姓    名：李护士", "性    别：女", "电    话：13800000001"));
		// The server record read here is checked again after each save below.
		JSONObject nurse = server.find("nurse", "userid", "13800000001");

		change(a, R.id.line_name, e -> ((EditText) e.findViewById(R.id.userName)).setText("张护士"));
		waitForToast("用户信息更新成功！");
		assertTrue(shows(a, "姓    名：张护士"));
		assertEquals("张护士", nurse.getString("username"));

		change(a, R.id.line_sex, e -> {
			Spinner s = (Spinner) e.findViewById(R.id.h_type);
			assertEquals("女", s.getSelectedItem());
			// Position 0 of the sex spinner is 男, which the server stores as "0".
			s.setSelection(0);
		});
		waitForToast("用户信息更新成功！");
		assertTrue(shows(a, "性    别：男"));
		assertEquals("0", nurse.getString("sex"));

		change(a, R.id.line_telephone, e -> ((EditText) e.findViewById(R.id.userName)).setText("13911112222"));
		waitForToast("用户信息更新成功！");
		assertEquals("13911112222", nurse.getString("phone"));

		// A freshly opened profile must read the saved values back from the server.
		user_info_activity again = open();
		waitFor(() -> shows(again, "姓    名：张护士", "性    别：男", "电    话：13911112222"));
		again.findViewById(R.id.line_id).performClick();
		Intent head = shadowOf(again).getNextStartedActivity();
		assertEquals(head_upload.class.getName(), head.getComponent().getClassName());
		// The head screen gets a picture path built from the user id.
		assertEquals("pics/head_13800000001.png", head.getStringExtra("headUrl"));
	}

	@Test
	public void unknownUserCannotSave() throws Exception {
		// No nurse record is stored for 13900000000, so saving a change fails.
		loggedIn("13900000000");
		user_info_activity a = open();
		change(a, R.id.line_name, e -> ((EditText) e.findViewById(R.id.userName)).setText("某人"));
		waitForToast("用户信息更新 失败！!");
	}

	/** The head screen as the profile's first row opens it. */
	private static ActivityController<head_upload> openHead() throws Exception {
		loggedIn("13800000001");
		user_info_activity a = open();
		a.findViewById(R.id.line_id).performClick();
		ActivityController<head_upload> c = Robolectric.buildActivity(head_upload.class,
				shadowOf(a).getNextStartedActivity()).setup();
		// Clearing the started activities leaves only what the test's own clicks start.
		shadowOf(c.get()).clearNextStartedActivities();
		return c;
	}

	@Test
	public void cancelledCameraStartsNoCrop() throws Exception {
		head_upload h = openHead().get();
		h.findViewById(R.id.b_photo).performClick();
		IntentForResult camera = shadowOf(h).getNextStartedActivityForResult();
		shadowOf(h).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(h).getNextStartedActivityForResult());
	}

	@Test
	public void photoTakenWhileTheScreenIsRebuiltIsCropped() throws Exception {
		ActivityController<head_upload> c = openHead();
		c.get().findViewById(R.id.b_photo).performClick();
		IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		Thread.sleep(1100); // the photo file's name carries the time to the second
		// recreate rebuilds the activity; after the sleep, a file name built now would differ from
		// the camera's, so the crop must still get the camera's output Uri.
		head_upload h = c.recreate().get();
		shadowOf(h).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(h).getNextStartedActivityForResult();
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
	}
}
