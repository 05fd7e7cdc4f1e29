/*
 * Shows the user id and registration date passed in by the settings fragment, and offers logout
 * plus links to edit the profile and ID photo. Logout clears the saved registration date, head
 * picture and password in default shared preferences, then returns RESULT_OK so that the caller
 * stops location and goes to login. The edit rows need a network connection and pass the user id
 * with an edit flag of "1".
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

public class user_base extends Activity {
	private TextView mTextView;
	private ImageButton mImageButton;
	private String userid;
	private String regdate;
	private String headpic;

	private String BaseUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_base);

		// 获取控件
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("基本信息");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		this.headpic = intent.getStringExtra("headpic");
		this.userid = intent.getStringExtra("userid");
		// If an extra is absent, getStringExtra returns null and the label shows the text "null".
		this.regdate = intent.getStringExtra("regdate");

		// 账号ID
		this.mTextView = (TextView) this.findViewById(R.id.lab_user);
		this.mTextView.setText("用户ID：" + this.userid);
		// 注册时间
		this.mTextView = (TextView) this.findViewById(R.id.lab_regdate);
		this.mTextView.setText("注册时间：" + this.regdate);

		Button b_finish = (Button) findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);

		// 账号信息
		GlobalVar appState = (GlobalVar) getApplicationContext();
		this.BaseUrl = appState.getHost();
		// This replaces the intent's userid with the application's value, so the edit screens
		// receive that value while the label above keeps the intent's one.
		this.userid = appState.getUserId_2();
		
		// 退出账号
		Button bExit = (Button) this.findViewById(R.id.btn_exit);
		bExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清空头像信息
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(user_base.this);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("regdate", "");
				editor.putString("headpic", "");
				editor.putString("pwd", "");// 清空密码 不自动登录
				// commit writes synchronously, so the cleared values are stored before the caller
				// handles the result.
				editor.commit();

				// The returned intent carries no data; the caller only checks the result code.
				Intent intent = new Intent();
				// 设置返回码和返回携带的数据
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// 修改基本信息页面
		FrameLayout ll = (FrameLayout) findViewById(R.id.line_base);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				if (appState.isNetConnected()) {
					// Edit flag "1" is passed alongside the user id to open reg_userinfo for
					// editing.
					Intent i = new Intent(user_base.this, reg_userinfo.class);
					Bundle bundle = new Bundle();
					bundle.putString("userid", userid);
					bundle.putString("edit_flag", "1");//修改信息标志
					i.putExtras(bundle);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 修改证件照
		FrameLayout line_photo = (FrameLayout) findViewById(R.id.line_photo);
		line_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(user_base.this, reg_pic_upload.class);
					Bundle bundle = new Bundle();
					bundle.putString("userid", userid);
					bundle.putString("edit_flag", "1");//修改证件标志
					i.putExtras(bundle);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
