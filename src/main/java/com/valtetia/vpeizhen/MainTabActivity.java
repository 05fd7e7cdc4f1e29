/*
 * Builds the main screen in code. Two tab buttons in the bottom bar swap fragment pages into the
 * content area, and a row of entry buttons each open another screen. Creating the screen also
 * starts the location service. Only the city entry asks for a result, which onActivityResult
 * stores in the application's preferences through GlobalVar.
 */
package com.valtetia.vpeizhen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.hospital.city_list;
import com.valtetia.vpeizhen.hospital.hospital_list;
import com.valtetia.vpeizhen.member.user_member_list;
import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.order.order_draw;
import com.valtetia.vpeizhen.order.order_fast;
import com.valtetia.vpeizhen.order.order_result;
import com.valtetia.vpeizhen.report.LocationServer;
import com.valtetia.vpeizhen.system.HolidaySetting;
import com.valtetia.vpeizhen.system.sysConfig;
import com.valtetia.vpeizhen.system.user_info_activity;
import com.valtetia.vpeizhen.work.score_list;

/**
 * The main screen: the tab pages in the content area, the entries above the bottom bar of tabs.
 */
public class MainTabActivity extends FragmentActivity {

	/**
	 * Request code for the city list. The other entries pass -1, which starts them without a
	 * result.
	 */
	private static final int SELECT_CITY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to come before setContentView, because requesting a window feature after
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
		// addTab shows the first tab at once, so 陪诊单 is the opening page as long as main_bar
		// starts empty.
		addTab("陪诊单", new order_result());
		addTab("系统设置", new sysConfig());
		startService(new Intent(this, LocationServer.class));
		addEntry("抢单", new Intent(this, order_fast.class), -1);
		addEntry("结算", new Intent(this, order_draw.class), -1);
		addEntry("城市", new Intent(this, city_list.class), SELECT_CITY);
		addEntry("预约", new Intent(this, hospital_list.class).putExtra("main_select_type", "1"), -1);
		addEntry("就诊人", new Intent(this, user_member_list.class).putExtra("select_member", "0"), -1);
		addEntry("资讯", new Intent(this, score_list.class), -1);
		addEntry("工作状态", new Intent(this, HolidaySetting.class), -1);
		addEntry("个人资料", new Intent(this, user_info_activity.class), -1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the city screen is used. Its "cityid" and "city" extras go into
		// shared preferences through setCity, so getCityId and getCityName return them later.
		if (requestCode == SELECT_CITY && resultCode == RESULT_OK) {
			((GlobalVar) getApplicationContext()).setCity(data.getStringExtra("cityid"), data.getStringExtra("city"));
		}
	}

	/** Adds a tab to the bottom bar; the first one shows at once. */
	private void addTab(String title, final Fragment page) {
		LinearLayout bar = (LinearLayout) findViewById(R.id.main_bar);
		Button b = new Button(this);
		b.setText(title);
		// A width of 0 with weight 1 gives every tab button an equal share of the bar.
		bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click puts back the same Fragment object, so a page keeps its fields
				// between switches.
				getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commit();
			}
		});
		// The count is taken after adding, so this is true only for the first button added to an
		// empty bar.
		if (bar.getChildCount() == 1) {
			b.performClick();
		}
	}

	/** Adds an entry that opens a screen; a request code of 0 or more asks it for a result. */
	private void addEntry(String title, final Intent open, final int requestCode) {
		Button b = new Button(this);
		b.setText(title);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a negative code such as -1, Android starts the screen without delivering a
				// result.
				startActivityForResult(open, requestCode);
			}
		});
		((LinearLayout) findViewById(R.id.main_entries)).addView(b);
	}
}
