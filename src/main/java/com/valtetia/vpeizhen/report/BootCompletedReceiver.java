package com.valtetia.vpeizhen.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//判断是否需要开启定时上班定位功能
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String loginUser = sp.getString("uid", "");
		Boolean is_run = sp.getBoolean("is_run_" + loginUser, false);
		// Only starts the service if the current user enabled it. A missing flag counts as off, so
		// nothing runs until it is set.
		if (is_run){
			context.startService(new Intent(context, LocationServer.class));
		}
		
	}
}
