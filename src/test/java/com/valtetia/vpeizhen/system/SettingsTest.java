/*
 * Robolectric tests for the 系统设置 tab of the main screen and for each screen its rows open: the
 * version check, user details and logout, profile and photo editing, head picture upload, password
 * change, account balance, help, about and feedback. Each test starts logged in as UID, builds
 * MainTabActivity through settings(), clicks a row, and checks the started Intent, toasts,
 * dialogs, preferences or the rows held by server. open() chains screens by clicking a view,
 * asserting which activity the click started and building that activity from the same Intent.
 * Answers that arrive asynchronously are awaited with waitFor or waitForToast rather than read at
 * once.
 */
package com.valtetia.vpeizhen.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.StandIn;
import com.valtetia.vpeizhen.password_modify;
import com.valtetia.vpeizhen.account.account;
import com.valtetia.vpeizhen.account.account_input;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.report.LocationServer;

public class SettingsTest extends StandIn {
	/**
	 * Every test logs in with this id; the cached head file name and the server lookups below use
	 * the same digits.
	 */
	static final String UID = "13800000001";

	/**
	 * Runs before each test, so every screen opens for UID.
	 */
	@Before
	public void login() throws Exception {
		loggedIn(UID);
	}

	/**
	 * Tests seed "headpic" here before a screen reads it, and check the values that logout blanks.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The main screen with its 系统设置 tab chosen (unless it shows already). */
	static MainTabActivity settings() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.main_bar);
		// The loop ends as soon as line_id exists, which means the settings content is showing, so
		// an already chosen tab gets no click; every bar child is cast to TextView, so the bar
		// must hold only TextViews.
		for (int i = 0; i < bar.getChildCount() && main.findViewById(R.id.line_id) == null; i++) {
			if (((TextView) bar.getChildAt(i)).getText().toString().equals("系统设置")) {
				bar.getChildAt(i).performClick();
			}
		}
		// Runs the fragment switch and any work the click posted, so the settings views exist when
		// the activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Clicks the view and builds the screen it starts. */
	static <T extends Activity> T open(Activity from, int id, Class<T> c) throws Exception {
		from.findViewById(id).performClick();
		// Failing on a wrong class here stops a chain such as settings → user_base → reg_userinfo
		// at the step that went astray.
		Intent i = waitForStarted(from);
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Building from the started Intent passes its extras on, as a real start would.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * The head ImageView must hold a BitmapDrawable; the widths 64 (downloaded head) and 120
	 * (cropped upload) tell the two pictures apart.
	 */
	static int width(View img) {
		return ((BitmapDrawable) ((ImageView) img).getDrawable()).getBitmap().getWidth();
	}

	static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void tabShowsIdVersionAndHeadDownloadedThenCached() throws Exception {
		// Seeded before the tab opens, so the tab has a head picture path to fetch.
		prefs().edit().putString("headpic", "pics/head_13800000001.png").commit();
		MainTabActivity main = settings();
		assertTrue(visibleTexts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(UID, "V 1.2")));
		// The downloaded copy is stored under external storage at vpeizhen/ followed by the
		// headpic path.
		File cache = new File(Environment.getExternalStorageDirectory(), "vpeizhen/pics/head_13800000001.png");
		waitFor(() -> cache.exists());
		assertEquals(64, width(main.findViewById(R.id.img_userhead)));
		// A second settings screen, built once the cache file exists, must show the same 64-pixel
		// head.
		assertEquals(64, width(settings().findViewById(R.id.img_userhead)));
	}

	@Test
	public void versionCheckOffersANewerPackageOnly() throws Exception {
		// The server's version row is changed in place: code 3 counts as current, code 4 as newer
		// and is offered as V 1.3.
		JSONObject v = server.table("version").get(0);
		v.put("code", "3");
		MainTabActivity main = settings();
		main.findViewById(R.id.line_version).performClick();
		waitForToast("你已经是最新版本，不需要下载！");
		v.put("code", "4");
		main.findViewById(R.id.line_version).performClick();
		waitFor(() -> "当前最新版本是：V 1.3，是否要下载？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Accepting the dialog downloads the package and starts an install.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = waitForStarted(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match the served APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/apk/vpeizhen_nurse_1.3.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void leavingTheTabDuringTheVersionCheckIsQuiet() throws Exception {
		MainTabActivity main = settings();
		main.findViewById(R.id.line_version).performClick();
		// Cancels the dialog the check opened, before its answer is handled.
		ShadowDialog.getLatestDialog().cancel();
		// the check's answer arrives, its message still queued on the paused main looper
		GlobalVar app = (GlobalVar) main.getApplication();
		// Polls for up to 15 seconds until the app records server_last_path, i.e. the request was
		// answered; the main looper is paused, so the reply's message waits in its queue.
		for (long end = System.currentTimeMillis() + 15000; app.server_last_path == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.main_bar);
		// Switches to the first tab before that queued message runs; the idle below delivers it,
		// and the test passes only if that throws nothing and the settings rows are gone.
		bar.getChildAt(0).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, main.findViewById(R.id.line_version));
	}

	@Test
	public void userBaseShowsAccountAndLogsOut() throws Exception {
		MainTabActivity main = settings();
		// Opening the settings screen starts LocationServer.
		assertEquals(LocationServer.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		main.findViewById(R.id.line_id).performClick();
		Intent toBase = waitForStarted(main);
		user_base base = Robolectric.buildActivity(user_base.class, toBase).setup().get();
		assertEquals("用户ID：" + UID, text(base, R.id.lab_user));
		assertEquals("注册时间：2014-03-02 09:15:00", text(base, R.id.lab_regdate));
		base.findViewById(R.id.btn_exit).performClick();
		// Logout sets these keys to "" rather than removing them, since a missing key would read
		// as null here.
		for (String k : new String[] {"pwd", "regdate", "headpic"}) {
			assertEquals("", prefs().getString(k, null));
		}
		// Hands user_base's result back to the main screen; in response it stops LocationServer,
		// starts LoginActivity and finishes.
		shadowOf(main).receiveResult(toBase, shadowOf(base).getResultCode(), shadowOf(base).getResultIntent());
		assertEquals(LocationServer.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void userBaseRowsOpenTheProfileAndPhotosForEditing() throws Exception {
		user_base base = open(settings(), R.id.line_id, user_base.class);
		reg_userinfo info = open(base, R.id.line_base, reg_userinfo.class);
		EditText name = (EditText) info.findViewById(R.id.txt_username);
		// The profile arrives from the server asynchronously, so the name is awaited before it is
		// edited.
		waitFor(() -> name.getText().toString().equals("李护士"));
		name.setText("李小护");
		info.findViewById(R.id.b_finish).performClick();
		waitForToast("用户信息更新成功！!");
		assertEquals("李小护", server.find("nurse", "userid", UID).getString("username"));
		reg_pic_upload pics = open(base, R.id.line_photo, reg_pic_upload.class);
		// The photo button on the screen reached from line_photo starts disabled.
		assertFalse(pics.findViewById(R.id.b_photo).isEnabled());
	}

	@Test
	public void headFromCameraOrGalleryIsCroppedUploadedAndShown() throws Exception {
		head_upload up = open(settings(), R.id.img_userhead, head_upload.class);
		up.findViewById(R.id.b_photo).performClick();
		Intent camera = shadowOf(up).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns RESULT_OK with no data, so the crop that follows must work on the
		// EXTRA_OUTPUT Uri the camera was given.
		shadowOf(up).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(up).getNextStartedActivity().getData());
		up.findViewById(R.id.b_picture).performClick();
		Intent pick = shadowOf(up).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(up).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(up).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// The crop returns a 120×120 bitmap in the "data" extra, which the screen then uploads.
		shadowOf(up).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		waitFor(() -> "头像上传成功！\n".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The saved headpic path must equal the one the server now stores for UID.
		assertEquals(server.find("nurse", "userid", UID).getString("headpic"), prefs().getString("headpic", ""));
		MainTabActivity main = settings();
		waitFor(() -> width(main.findViewById(R.id.img_userhead)) == 120);
	}

	/**
	 * Returns the latest toast right after the click; entry checks toast synchronously, while the
	 * server's answers need waitForToast.
	 */
	static String change(password_modify pm, String old, String neu, String confirm) {
		((EditText) pm.findViewById(R.id.edt_pass)).setText(old);
		((EditText) pm.findViewById(R.id.edt_new)).setText(neu);
		((EditText) pm.findViewById(R.id.edt_confirm)).setText(confirm);
		pm.findViewById(R.id.btn_modify).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordChangeChecksTheEntriesAndTheOldPassword() throws Exception {
		password_modify pm = open(settings(), R.id.line_pass, password_modify.class);
		// The checks run in this order: empty old password, empty new password, fewer than 6
		// characters (5 here), then confirmation mismatch.
		assertEquals("原密码不能为空！", change(pm, "", "654321", "654321"));
		assertEquals("新密码不能为空！", change(pm, "123456", "", ""));
		assertEquals("新密码不能少于6位！", change(pm, "123456", "65432", "65432"));
		assertEquals("两次输入的密码不一致", change(pm, "123456", "654321", "654322"));
		// A wrong old password reaches the server and gets the failure toast.
		change(pm, "000000", "654321", "654321");
		waitForToast("密码更新失败，请检查网络设置！!");
		change(pm, "123456", "654321", "654321");
		waitForToast("密码更新成功！!");
		// Logging in with the new password and reaching MainTabActivity shows the server stored
		// it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("userid", UID)).setup().get();
		((EditText) login.findViewById(R.id.etPwd)).setText("654321");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(MainTabActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
	}

	@Test
	public void accountAndAmountScreensShowTheBalance() throws Exception {
		JSONObject a = server.find("account", "userid", UID);
		// Adds an account row when the server has none, so the balance exists to show.
		if (a == null) {
			server.table("account").add(a = new JSONObject().put("userid", UID));
		}
		a.put("money", "88.5");
		account acc = open(settings(), R.id.line_account, account.class);
		waitFor(() -> text(acc, R.id.lab_account).equals("帐户余额：88.5 元"));
		// Both buttons open account_input; only the hint differs, and the next button answers
		// synchronously that the feature is not open.
		for (int id : new int[] {R.id.btn_in, R.id.btn_out}) {
			account_input in = open(acc, id, account_input.class);
			assertEquals(id == R.id.btn_in ? "请输入转账金额" : "请输入提现金额",
					((EditText) in.findViewById(R.id.edt_input)).getHint().toString());
			waitFor(() -> text(in, R.id.lab_account).equals("帐户余额：88.5 元"));
			in.findViewById(R.id.btn_next).performClick();
			assertEquals("暂未开通！", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void helpAndAboutLoadTheirPages() throws Exception {
		MainTabActivity main = settings();
		// Help shows a bundled asset, while About loads a page fetched through java.net.URL; both
		// use the WebView t_help.
		Help help = open(main, R.id.line_help, Help.class);
		String url = shadowOf((WebView) help.findViewById(R.id.t_help)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help.html", url);
		assertTrue(read(help.getAssets().open("help.html")).contains("用户帮助"));
		About about = open(main, R.id.line_about, About.class);
		url = shadowOf((WebView) about.findViewById(R.id.t_help)).getLastLoadedUrl();
		assertTrue(read(new URL(url).openStream()).contains("关于我们"));
	}

	@Test
	public void feedbackNeedsFiveCharactersAndIsStored() throws Exception {
		suggest_activity s = open(settings(), R.id.line_suggest, suggest_activity.class);
		EditText et = (EditText) s.findViewById(R.id.fk_et);
		View submit = s.findViewById(R.id.b_finish);
		assertTrue(submit.isShown());
		// Ten characters with the spaces but four without, and it is rejected, so surrounding
		// blanks do not count toward the five.
		et.setText("  一二三四  ");
		submit.performClick();
		assertEquals("请您多提一些宝贵意见,最少5个字！", ShadowToast.getTextOfLatestToast());
		et.setText("希望增加夜间陪护服务");
		submit.performClick();
		waitForToast("建议提交成功，感谢您的参与！");
		// Success also closes the screen, and the server keeps the text under UID.
		assertTrue(s.isFinishing());
		assertEquals("希望增加夜间陪护服务", server.find("suggest", "userid", UID).getString("suggest"));
	}
}
