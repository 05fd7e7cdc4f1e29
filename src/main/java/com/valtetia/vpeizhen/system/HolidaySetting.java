/*
 * Lets a nurse switch their work state between "1" (toggle on) and "0" (toggle off). The screen
 * first shows the state cached in SharedPreferences, then a worker thread fetches the server's
 * state, and myHandler applies it on the main thread. Toggling changes only work_state. When the
 * user leaves by back or the header button, a changed state is sent to the server on another
 * thread and saved locally.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class HolidaySetting extends Activity {
	private ImageButton ib_top;
	private ToggleButton mTogBtn;
	private Handler myHandler;// 消息处理器
	private String BaseUrl;
	private String userid;
	private Thread myThread;
	/**
	 * Current choice: "1" when the toggle is on, "0" when it is off.
	 */
	private String work_state = "0";
	/**
	 * Last known saved state from the cache or the server; leaving the screen uploads only when
	 * work_state differs from it.
	 */
	private String temp_state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//设置窗口显示
		setContentView(R.layout.holiday_setting);
		initView();
		actionEvent();
	}

	private void initView() {
		mTogBtn = (ToggleButton) findViewById(R.id.mTogBtn);
		ib_top = (ImageButton)findViewById(R.id.ib_top);
		findViewById(R.id.b_finish).setVisibility(View.GONE);
		this.load_data();
		// If the cache holds "1", setChecked fires the listener, which sets work_state to "1", so
		// both fields agree and leaving at once sends nothing.
		setVaule();

		myHandler = new Handler() {
			public void handleMessage(Message mg) {
				super.handleMessage(mg);
				// Message codes: 0 upload succeeded, 1 server state (in obj), 2 rejected, 4 read
				// or parse error; code 3 has no case and is dropped.
				switch (mg.what) {
					case 0:
						Toast.makeText(HolidaySetting.this, "设置成功！",2).show();
						break;
					case 1:
						// Both fields take the server value, so the state counts as unchanged
						// until the user toggles again.
						temp_state = work_state = (String) mg.obj;
						mTogBtn.setChecked(work_state.equals("1"));
						break;
					case 2:
						Toast.makeText(HolidaySetting.this, "设置失败！",2).show();
						break;
					case 4:
						Toast.makeText(HolidaySetting.this, "数据读取错误！",2).show();
						break;
					default:
						break;
				}
			}
		};
	}

	private void actionEvent() {
		mTogBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					work_state = "1";
				}else{
					work_state = "0";
				}
			}
		});
		ib_top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// 从网上获取信息
	public Return_Type getJosn() {
		// Builds a signed GET to nurse_bill.php: the user id, the request type, a timestamp "da"
		// and "para", which GlobalVar.MD5_url derives from the user id and that timestamp.
		// rec_type is 1 for a JSON array, 2 for the error bodies 40023/40024, 3 for a non-200
		// status and 4 for any exception.
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		// 实例化提交字符串
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", "" + userid));
		params.add(new BasicNameValuePair("type", "get_nurse_state"));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret = new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "nurse_bill.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			// Allows 15 seconds to connect and 60 seconds to wait on the socket.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = bufferedReader.readLine();
				while (s != null) {
					builder.append(s);
					s = bufferedReader.readLine();
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				String temp = builder.toString().trim();
				if (temp.equals("40024")||temp.equals("40023")) {
					ret.rec_type = 2;
					ret.rec_data = null;
				} else {
					// The untrimmed body is parsed, so a body that is not a JSON array throws and
					// becomes rec_type 4.
					JSONArray jsons = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = jsons;
				}
			} else {
				ret.rec_type = 3;
				ret.rec_data = null;
			}
		} catch (Exception e) {
			ret.rec_type = 4;
			ret.rec_data = null;
			e.printStackTrace();
		}
		return ret;
	}

	public void load_data() {
		myThread = new Thread() {
			public void run() {
				// Prepares a Looper on the worker thread, but loop() is never called; results
				// reach the UI only through myHandler.
				Looper.prepare();
				try {
					Return_Type result = getJosn();
					// A thread that has been interrupted stops here without posting anything.
					if (this.isInterrupted())
						return;
					if (result.rec_type == 1) {
						// Only the first row's work_state is used; an empty array throws and ends
						// up as message 4.
						JSONObject row = result.rec_data.getJSONObject(0);
						String state = row.getString("work_state");
						if (this.isInterrupted()) {
							return;
						} else {
							myHandler.obtainMessage(1, state).sendToTarget();
						}
					} else {
						// rec_type is reused as the message code: 2 shows the failure toast, 3 is
						// ignored, 4 shows the read error.
						myHandler.sendEmptyMessage(result.rec_type);
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(4);
				}
			}
		};
		myThread.start();
	}

	public void update_cost_info() {
		Thread load_thread = new Thread() {
			public void run() {
				Looper.prepare();
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				// These assignments overwrite the fields that getJosn also sets, from this second
				// thread.
				userid = appState.getUserId_2();
				BaseUrl = appState.getHost();
				if (userid == null && BaseUrl == "") {
					myHandler.sendEmptyMessage(4);
				} else {
					// 实例化提交字符串
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", "" + userid));
					params.add(new BasicNameValuePair("type", "set_nurse_state"));
					// Sends the work_state value held when the thread runs.
					params.add(new BasicNameValuePair("work_state", work_state));
					String da = GlobalVar.get_date_time();
					String para = GlobalVar.MD5_url(userid, da);
					params.add(new BasicNameValuePair("para", para));
					params.add(new BasicNameValuePair("da", da));
					try {
						String paramString = URLEncodedUtils.format(params, "utf-8");
						// Updates go to nurse_order.php, while reads use nurse_bill.php.
						String httpUrl = BaseUrl + "nurse_order.php?" + paramString;
						HttpGet httpRequest = new HttpGet(httpUrl);
						HttpClient httpclient = new DefaultHttpClient();
						httpclient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
						httpclient.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 60000);
						// The status code is not checked: any body is parsed as a JSON object, and
						// a parse failure becomes message 4.
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						StringBuilder builder = new StringBuilder();
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));
						String s = bufferedReader.readLine();
						while (s != null) {
							builder.append(s);
							s = bufferedReader.readLine();
						}
						Log.i("cat", ">>>>>>" + builder.toString());
						JSONObject json1 = new JSONObject(builder.toString());
						String reValue = json1.getString("Tag");
						// Only the Tag "20010" counts as success (message 0); any other Tag sends
						// message 2.
						if (reValue.equals("20010")) {
							myHandler.sendEmptyMessage(0);
						} else {
							myHandler.sendEmptyMessage(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
						myHandler.sendEmptyMessage(4);
					}
				}
			}
		};
		load_thread.start();
	}
	
	private void setVaule(){
		SharedPreferences pref = this.getSharedPreferences(
				"nuser_holiday_setting", MODE_PRIVATE);
		// Falls back to "0" when nothing has been saved yet.
		temp_state = pref.getString("work_state", "0");
		if(temp_state.equals("1"))
			mTogBtn.setChecked(true);
	}
	
	private void setStateToLocal(String key,String data){
		SharedPreferences pref = this.getSharedPreferences(
				"nuser_holiday_setting", MODE_PRIVATE);
		Editor e = pref.edit();
		e.putString(key, data);
		// commit() writes the preference synchronously before it returns.
		e.commit();
	}

	/**
	 * 捕捉返回事件按钮，状态有变化时提交并保存到本地
	 */
	@Override
	public void onBackPressed() {
		// super finishes the activity first; the comparison and upload then still run, and their
		// toast can show after the screen has closed.
		super.onBackPressed();
		if(!temp_state.equals(work_state)){
			update_cost_info();
			// The local cache is written right away, without waiting for the server's answer.
			setStateToLocal("work_state", work_state);
		}
	}
	
	/**
	 * Result of getJosn: rec_data holds the parsed array only when rec_type is 1, and is null for
	 * codes 2, 3 and 4.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}
}
