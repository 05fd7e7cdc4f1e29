package com.valtetia.vpeizhen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.valtetia.vpeizhen.base.Des;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import stub.Server;

/** Base of the app's tests: a fresh server stand-in per test class, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {

	protected static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.start(Server.hostPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Makes the seeded nurse (or another) the logged-in user, as a login leaves it. */
	public static void loggedIn(String uid) throws Exception {
		GlobalVar app = (GlobalVar) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", uid)
				.putString("pwd", Des.encryptDES("123456", "YOUR_KEY")).putString("rember", "1")
				.putString("regdate", "2014-03-02 09:15:00").putString("headpic", "").commit();
		app.setUserId(uid);
	}

	/** Runs the main looper until the condition holds; fails after some seconds. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity the given one started, waiting for it. */
	public static Intent waitForStarted(Activity a) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of each row the list shows, one string a row. */
	public static List<String> rows(ListView lv) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			r.add(String.join(" ", visibleTexts(lv.getAdapter().getView(i, null, lv))));
		}
		return r;
	}

	/** Clicks the main screen's entry of that title. */
	public static void entry(MainTabActivity m, String title) {
		for (View b : m.findViewById(R.id.main_entries).getTouchables()) {
			if (((Button) b).getText().toString().equals(title)) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Opens the main screen, clicks one of its entries and gives the intent it started. */
	public static Intent openEntry(String title) throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		entry(main, title);
		return waitForStarted(main);
	}

	/** The texts of the views the user sees, in layout order. */
	public static List<String> visibleTexts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
