/*
 * Robolectric tests of LoginActivity. A good login must open MainTabActivity and save the login,
 * bad input or server refusals must show toasts, and a saved login must skip the form. loginAs is
 * static so other tests, such as the password reset test, can log in the same way.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valtetia.vpeizhen.base.Des;
import com.valtetia.vpeizhen.nurse.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandIn {

	/**
	 * Builds and sets up a fresh LoginActivity, fills in the id and password fields and clicks
	 * login. The caller checks what follows.
	 */
	static LoginActivity loginAs(String uid, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etUid)).setText(uid);
		((EditText) a.findViewById(R.id.etPwd)).setText(pwd);
		a.findViewById(R.id.btnLogin).performClick();
		return a;
	}

	@Test
	public void loginOpensMainScreenAndSavesTheLogin() throws Exception {
		LoginActivity a = loginAs("13800000001", "123456");
		assertEquals(MainTabActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("13800000001", sp.getString("uid", ""));
		// The password is stored DES-encrypted and must decrypt with the same key back to what was
		// typed.
		assertEquals("123456", Des.decryptDES(sp.getString("pwd", ""), "YOUR_KEY"));
		assertEquals("2014-03-02 09:15:00", sp.getString("regdate", ""));
		assertEquals("pics/head_13800000001.png", sp.getString("headpic", ""));
	}

	@Test
	public void loginRefusals() throws Exception {
		loginAs("", "123456");
		// These toasts are read at once with no wait, so empty fields must be refused on the click
		// itself. The next two refusals come from the server and are waited for.
		assertEquals("请输入正确的用户名！", ShadowToast.getTextOfLatestToast());
		loginAs("13800000001", "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		loginAs("13800000001", "654321");
		waitForToast("用户名或密码错误！");
		loginAs("13800000002", "123456");
		// Account 13800000002 sends the right password but must be refused as not yet approved.
		waitForToast("用户还没有通过审核，请等待！");
	}

	@Test
	public void savedLoginLogsInByItself() throws Exception {
		// With a saved login, a new login screen must open the main screen without any input.
		loggedIn("13800000001");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		assertEquals(MainTabActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
	}
}
