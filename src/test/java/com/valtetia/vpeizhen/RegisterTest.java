/*
 * Drives nurse sign-up against the server: an SMS code is read back from the server's log, the
 * account is registered, details are saved, three pictures pass through simulated picker and crop
 * results, and login is then refused until approval. Other tests cover the saved-photo screen, a
 * code used for another phone, an already registered phone, unequal passwords and a failed details
 * load.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.system.RegActivity;
import com.valtetia.vpeizhen.system.reg_pic_upload;
import com.valtetia.vpeizhen.system.reg_userinfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Server;

public class RegisterTest extends StandIn {

	/**
	 * Kept apart from the seeded 13800000001, which the tests use as the already registered nurse.
	 */
	static final String PHONE = "13900000009";

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Leaves PHONE and a valid code typed, with the passwords empty. The code is the last SMS
	 * logged for PHONE with its label stripped, so an older code sent earlier in the same class is
	 * not reused. Throws if no SMS was logged.
	 */
	private RegActivity regWithCode() throws Exception {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(reg, R.id.etuser, PHONE);
		reg.findViewById(R.id.btn_check).performClick();
		waitForToast("验证码已发送！");
		List<String> sms = server.smsTo(PHONE);
		type(reg, R.id.edt_check, sms.get(sms.size() - 1).replace("验证码：", ""));
		return reg;
	}

	/** A picture for the slot: camera or gallery, then the crop, as Android hands them back. */
	private void pick(reg_pic_upload up, int button, String key, boolean camera, int img) throws Exception {
		// Each slot takes two results in turn: first the source screen (the camera answers with no
		// data, the gallery with a content Uri), then the crop screen, which answers with a
		// 240×240 bitmap in the data extra.
		up.findViewById(button).performClick();
		IntentForResult source = shadowOf(up).getNextStartedActivityForResult();
		shadowOf(up).receiveResult(source.intent, Activity.RESULT_OK,
				camera ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(up).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(up).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
		// Waits until the server row holds a non-empty value under key and the slot has left the
		// default head. getString throws on a missing key, which ends the wait with an error.
		waitFor(() -> !server.find("nurse", "userid", PHONE).getString(key).isEmpty() && showsPicture(up, img));
	}

	private static boolean showsPicture(Activity a, int id) {
		// A slot still showing the default_head resource reads false.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() != R.drawable.default_head;
	}

	@Test
	public void registerFillInUploadPhotosThenWaitForApproval() throws Exception {
		RegActivity reg = regWithCode();
		type(reg, R.id.etPwd1, "654321");
		type(reg, R.id.etPwd2, "654321");
		reg.findViewById(R.id.btnReg).performClick();
		Intent toInfo = waitForStarted(reg);
		assertEquals("注册成功，请登录！", ShadowToast.getTextOfLatestToast());

		reg_userinfo info = Robolectric.buildActivity(reg_userinfo.class, toInfo).setup().get();
		type(info, R.id.txt_username, "赵护士");
		type(info, R.id.txt_phone, PHONE);
		type(info, R.id.txt_cardno, "110101199202021234");
		type(info, R.id.txt_school, "上海护理学院");
		type(info, R.id.txt_address, "上海市徐汇区");
		info.findViewById(R.id.b_finish).performClick();
		Intent toPics = waitForStarted(info);
		JSONObject nurse = server.find("nurse", "userid", PHONE);
		assertEquals("赵护士", nurse.getString("username"));
		assertEquals("110101199202021234", nurse.getString("card_num"));

		reg_pic_upload up = Robolectric.buildActivity(reg_pic_upload.class, toPics).setup().get();
		pick(up, R.id.b_photo, "card_pic1", true, R.id.b_img);
		pick(up, R.id.b_picture_2, "card_pic2", false, R.id.b_img2);
		pick(up, R.id.b_photo_3, "ext_pic", true, R.id.b_img3);
		assertTrue(showsPicture(up, R.id.b_img) && showsPicture(up, R.id.b_img2) && showsPicture(up, R.id.b_img3));
		// The front and back card slots must end up with different stored values.
		assertNotEquals(nurse.getString("card_pic1"), nurse.getString("card_pic2"));

		up.findViewById(R.id.ib_top).performClick();
		Intent toLogin = shadowOf(up).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		assertEquals(PHONE, ((EditText) login.findViewById(R.id.etUid)).getText().toString());
		type(login, R.id.etPwd, "654321");
		login.findViewById(R.id.btnLogin).performClick();
		waitForToast("用户还没有通过审核，请等待！");
	}

	@Test
	public void photoScreenShowsTheSavedPhotos() throws Exception {
		loggedIn("13800000001");
		// Opens the picture screen for the seeded nurse in edit mode. The test expects her two
		// card pictures to load, the third slot to stay on the default head, and the first slot's
		// camera button to be disabled.
		Intent i = new Intent().putExtra("userid", "13800000001").putExtra("edit_flag", "1");
		reg_pic_upload up = Robolectric.buildActivity(reg_pic_upload.class, i).setup().get();
		waitFor(() -> showsPicture(up, R.id.b_img) && showsPicture(up, R.id.b_img2));
		assertEquals(false, showsPicture(up, R.id.b_img3));
		assertEquals(false, up.findViewById(R.id.b_photo).isEnabled());
	}

	private void registerAs(RegActivity reg, String phone) {
		type(reg, R.id.etuser, phone);
		type(reg, R.id.etPwd1, "654321");
		type(reg, R.id.etPwd2, "654321");
		reg.findViewById(R.id.btnReg).performClick();
	}

	@Test
	public void codeSentToAnotherPhoneRegistersNothing() throws Exception {
		// The code was sent to PHONE, but the form is resubmitted for another phone, which must
		// fail the check and create no row.
		registerAs(regWithCode(), "13900000008");
		waitForToast("校验错误！");
		assertEquals(null, server.find("nurse", "userid", "13900000008"));
	}

	@Test
	public void registeredPhoneIsToldSo() throws Exception {
		// The test expects the already-registered answer here, even though the code belongs to
		// PHONE.
		registerAs(regWithCode(), "13800000001");
		waitForToast("此手机号码已注册，请使用新号码！");
	}

	@Test
	public void mismatchedPasswordsAreRefused() throws Exception {
		RegActivity reg = regWithCode();
		type(reg, R.id.etPwd1, "654321");
		type(reg, R.id.etPwd2, "654320");
		reg.findViewById(R.id.btnReg).performClick();
		// This is read without waiting, so the refusal must come straight from the click.
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, server.find("nurse", "userid", PHONE));
	}

	@Test
	public void failedLoadOfTheSavedDetailsIsShown() throws Exception {
		loggedIn("13800000001");
		server.stop();
		try {
			Intent i = new Intent().putExtra("userid", "13800000001").putExtra("edit_flag", "1");
			Robolectric.buildActivity(reg_userinfo.class, i).setup();
			waitForToast("读取信息失败！");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restarts on the same host and port, because server is shared by the whole class and
			// is stopped again in stopServer.
			server = Server.start(Server.hostPort());
		}
	}
}
