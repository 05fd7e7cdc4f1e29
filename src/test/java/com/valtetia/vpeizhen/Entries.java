package com.valtetia.vpeizhen;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;

import com.valtetia.vpeizhen.nurse.R;

/** Opens the main screen, clicks one of its entries and gives the intent it started. */
public class Entries {

	public static Intent open(String title) throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ViewGroup entries = (ViewGroup) main.findViewById(R.id.main_entries);
		for (int i = 0; i < entries.getChildCount(); i++) {
			if (((Button) entries.getChildAt(i)).getText().toString().equals(title)) {
				entries.getChildAt(i).performClick();
			}
		}
		return StandIn.waitForStarted(main);
	}
}
