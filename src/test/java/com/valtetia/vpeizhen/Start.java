package com.valtetia.vpeizhen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (no test): launches the launcher activity against the server stand-in, lets the splash
 * end and prints the screen that shows. Run with -Dtest=Start.
 */
public class Start extends StandIn {

	@Test
	public void run() throws Exception {
		Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("== " + shown.getClass().getName());
		for (String t : visibleTexts(shown.getWindow().getDecorView())) {
			System.out.println("   " + t);
		}
	}
}
