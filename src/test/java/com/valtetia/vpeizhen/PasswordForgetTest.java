/*
 * Robolectric tests of password reset by SMS. A code sent to a phone and entered back must reset
 * the password, and the new password, sent by SMS, must log in. A code sent for one phone must not
 * work for another, and a wrong code must be refused.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valtetia.vpeizhen.nurse.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordForgetTest extends StandIn {

	@Test
	public void resetPasswordBySmsThenLogInWithIt() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnpass).performClick();
		// The reset screen is built from the Intent the login screen started, so it runs as if
		// launched from there.
		password_forget a = Robolectric.buildActivity(password_forget.class, waitForStarted(login)).setup().get();
		((EditText) a.findViewById(R.id.etuser)).setText("13800000001");
		a.findViewById(R.id.btn_check).performClick();
		waitForToast("验证码已发送！");
		// The code is the first SMS sent to the phone, with its "验证码：" prefix removed.
		String code = server.smsTo("13800000001").get(0).replace("验证码：", "");
		((EditText) a.findViewById(R.id.edt_check)).setText(code);
		a.findViewById(R.id.btn_ok).performClick();
		waitForToast("密码重置成功,请注意接收短信！");
		// A successful reset must close the screen.
		assertTrue(a.isFinishing());

		List<String> sms = server.smsTo("13800000001");
		// The new password is the latest SMS with "新密码：" removed, and logging in with it must
		// reach the main screen.
		String pwd = sms.get(sms.size() - 1).replace("新密码：", "");
		LoginActivity again = LoginTest.loginAs("13800000001", pwd);
		assertEquals(MainTabActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
	}

	@Test
	public void codeSentToAnotherPhoneResetsNothing() throws Exception {
		password_forget a = Robolectric.buildActivity(password_forget.class).setup().get();
		((EditText) a.findViewById(R.id.etuser)).setText("13800000002");
		a.findViewById(R.id.btn_check).performClick();
		waitForToast("验证码已发送！");
		List<String> sms = server.smsTo("13800000002");
		((EditText) a.findViewById(R.id.edt_check)).setText(sms.get(sms.size() - 1).replace("验证码：", ""));
		((EditText) a.findViewById(R.id.etuser)).setText("13800000003");
		a.findViewById(R.id.btn_ok).performClick();
		waitForToast("验证码输入错误！");
		assertTrue(server.smsTo("13800000003").isEmpty());
		// The other account's stored hash must still be the hash of its old password, 123456.
		assertEquals(stub.Accounts.hash("123456"), server.find("nurse", "userid", "13800000003").getString("pwd"));
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		password_forget a = Robolectric.buildActivity(password_forget.class).setup().get();
		((EditText) a.findViewById(R.id.etuser)).setText("13800000001");
		((EditText) a.findViewById(R.id.edt_check)).setText("000000x");
		a.findViewById(R.id.btn_ok).performClick();
		waitForToast("验证码输入错误！");
	}
}
