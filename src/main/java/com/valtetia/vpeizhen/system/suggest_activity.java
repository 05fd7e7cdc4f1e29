/*
 * Collects free-text feedback and sends it to setSuggest.php as a GET query with userid, os, type
 * and the da/para pair from GlobalVar. The submit button checks length and connectivity on the
 * main thread. setSuggest then runs on a new thread, and its boolean becomes message 1 or 2 for
 * myHandler. On success the handler shows a toast and closes the screen.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class suggest_activity extends Activity {
	private ImageButton mImageButton;
	private Button b_finish;
	private EditText edtText;
	private String BaseUrl,userid;
	private TextView mTextView;
	/**
	 * Created with the activity on the main thread, so toasts and finish run there. Code 1 closes
	 * the screen, and code 2 leaves the text in place for another try.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(),
						"建议提交成功，感谢您的参与！", Toast.LENGTH_SHORT)
						.show();
				suggest_activity.this.finish();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						"建议提交失败，请检查网络设置！", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Blocking call that has to run off the main thread. It returns true only when the JSON
	 * reply's insertTag equals "20010"; a timeout (15 s connect, 60 s read), a non-JSON body or a
	 * missing insertTag all end in the catch and return false.
	 */
	public Boolean setSuggest(String su) {
		HttpResponse httpResponse;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("suggest", su));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("type", "setsuggest"));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "setSuggest.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					60000);
			httpResponse = httpclient.execute(httpRequest);
			StringBuilder builder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity().getContent()));
			for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
					.readLine()) {
				builder.append(s);
			}

			Log.i("cat", ">>>>>>" + builder.toString());
			JSONObject jsonObject = new JSONObject(builder.toString());
			String reValue = jsonObject.getString("insertTag");
			if (reValue.equals("20010")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suggest);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("意见反馈");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				suggest_activity.this.finish();
			}
		});
		Button bt_right = (Button) findViewById(R.id.b_finish);
		edtText = (EditText) findViewById(R.id.fk_et);
		b_finish = (Button) findViewById(R.id.b_finish);
		b_finish.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The trimmed text must have at least 5 characters; e.g. "  good " trims to
				// "good", length 4, and is rejected.
				final String suggestion = edtText.getText().toString().trim();
				if (suggestion.length() < 5) {
					Toast.makeText(getApplicationContext(),
							"请您多提一些宝贵意见,最少5个字！", Toast.LENGTH_SHORT)
							.show();
				} else {
					GlobalVar appState = ((GlobalVar) getApplicationContext());
					// Connectivity is checked before any thread starts; when offline, nothing is
					// sent.
					if (appState.isNetConnected()) {
						new Thread() {
							public void run() {
								// The boolean result picks the message: true posts 1, false posts
								// 2.
								myHandler.sendEmptyMessage(setSuggest(suggestion) ? 1 : 2);
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "网络连接错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// These are assigned after the listeners, but clicks are handled on the main thread only
		// after onCreate returns, so setSuggest sees them set.
		GlobalVar appState = (GlobalVar) getApplicationContext();
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
	}
}
