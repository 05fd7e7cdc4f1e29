package com.valtetia.vpeizhen;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valtetia.vpeizhen.nurse.R;

/**
 * The main screen: the tab pages in the content area and the entries in the bottom bar.
 */
public class MainTabActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
	}
}
