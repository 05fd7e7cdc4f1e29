/*
 * Launches the splash activity, lets four seconds of main-looper time pass, and checks which
 * screen it starts: login when nothing is saved, and the main tab screen once loggedIn has stored
 * a user.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends StandIn {

	private String afterSplash() {
		Activity a = Robolectric.buildActivity(Welcome.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashOpensLoginWhenNothingIsSaved() {
		assertEquals(LoginActivity.class.getName(), afterSplash());
	}

	@Test
	public void splashOpensMainScreenWithSavedLogin() throws Exception {
		loggedIn("13800000001");
		assertEquals(MainTabActivity.class.getName(), afterSplash());
	}
}
