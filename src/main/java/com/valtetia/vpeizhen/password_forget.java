/*
 * Runs the forgot-password screen, where the user resets a password by phone number and SMS code.
 * Tapping the code button calls send_check_number. It takes a code from the GlobalVar application
 * object, keeps it in check_number and sends it with the phone number to send_msg.php. The confirm
 * button compares the typed code with check_number, then starts post_data_server to send the reset
 * request. Both worker threads read the server's "Tag" value and post a message number to
 * myHandler. myHandler runs on the UI thread, shows toasts and dismisses the progress dialog;
 * message 7 also starts the 60-second TimeCount that locks the code button.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

/**
 * 功  能: 找回密码页面
 */
public class password_forget extends Activity {
	private Button btn_ok,btn_checking;
	private ImageButton mImageButton;
	private TextView mTextView;
	/**
	 * userid is the phone number captured by the confirm button and read by post_data_server.
	 * check_number is written on the send_check_number worker thread and read on the UI thread.
	 * Until a code has been requested it stays null, so the confirm check shows the code-error
	 * toast for any input.
	 */
	private String userid,check_number;
	private ProgressDialog pd1;
	/**
	 * Holds the reset-request thread so the progress dialog's cancel listener can interrupt it;
	 * myThread below holds the code-sending thread.
	 */
	private Thread mythread;
	private Thread myThread;
	private TimeCount time;  //获取验证码倒计时
	private String  str;
	private String BaseUrl;
	private EditText edt_user;
	/**
	 * Message numbers 1 to 5 come from post_data_server and dismiss pd1, which the confirm button
	 * showed. Numbers 6 to 8 come from send_check_number, which never shows the dialog. Only
	 * message 1 closes the activity.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (pd1 != null)
					pd1.dismiss();
					Toast.makeText(password_forget.this, "密码重置成功,请注意接收短信！", Toast.LENGTH_LONG).show();
					finish();
					break;
				case 2:
					if (pd1 != null)
					pd1.dismiss();
					Toast.makeText(password_forget.this, "手机号码不存在！", Toast.LENGTH_LONG).show();
					break;
				case 3:
					if (pd1 != null)
					pd1.dismiss();
					Toast.makeText(password_forget.this, "发送邮件时发生错误！", Toast.LENGTH_LONG).show();
					break;
				case 4:
					if (pd1 != null)
					pd1.dismiss();
					Toast.makeText(password_forget.this, "查找邮箱时发生错误，请检查网络！", Toast.LENGTH_LONG).show();
					break;
				case 5:
					if (pd1 != null)
					pd1.dismiss();
					Toast.makeText(password_forget.this, "验证码输入错误！", Toast.LENGTH_LONG).show();
					break;
				case 6:
					Toast.makeText(password_forget.this, "此手机号码已注册，请使用新号码！", Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(password_forget.this, "验证码已发送！", Toast.LENGTH_LONG).show();
					// Greys the button for the countdown; TimeCount.onFinish restores white text
					// and clickability.
					btn_checking.setTextColor(Color.parseColor("#ff999999"));
					time.start();//开始计时
					break;
				case 8:
					Toast.makeText(password_forget.this, "验证码发送失败！", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_forget);
		//自定义标题栏
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("找回密码");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Button b_finish = (Button) findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);
		//自定义标题栏
		pd1 = new ProgressDialog(password_forget.this);
		// Back-key cancel fires the listener below, which interrupts the running reset thread.
		pd1.setCancelable(true);// 按退回键可取消
		pd1.setCanceledOnTouchOutside(false);//点击屏幕不能消失
		//监听对话框取消事件
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mythread != null) mythread.interrupt();
				mythread = null;
			}
		});
		//监听对话框取消事件
		time = new TimeCount(60000, 1000);
		btn_checking = (Button)findViewById(R.id.btn_check);//获取验证码倒计时
		btn_checking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etUser = (EditText) findViewById(R.id.etuser);
				//获取输入的手机号
				String userid = etUser.getEditableText().toString().trim();
				//获取输入的手机号
				if (userid.length() != 11) {
					Toast.makeText(password_forget.this, "手机号码输入不正确", Toast.LENGTH_LONG).show();
				} else {
					send_check_number();
				}
			}
		});
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etUser = (EditText) findViewById(R.id.etuser);
				EditText edt_check=(EditText)findViewById(R.id.edt_check);
				//获取输入的手机号
				userid = etUser.getEditableText().toString().trim();
				String check_temp=edt_check.getEditableText().toString().trim();
				//获取输入的手机号
				if (userid.length() != 11) {
					Toast.makeText(password_forget.this, "手机号码输入不正确", Toast.LENGTH_LONG).show();
				} else {
					// The code is compared locally before any request is made; a mismatch never
					// reaches the server.
					if(!check_temp.equals(check_number)){
						Toast.makeText(password_forget.this, "验证码输入错误！", Toast.LENGTH_LONG).show();
					}else {
						pd1.setMessage("正在发送重置密码请求,请稍候......");
						pd1.show();
						mythread = new post_data_server(userid, check_temp);
						mythread.start();
					}
				}
			}
		});
	}
	/**
	 * Countdown that keeps the code button disabled between onTick and onFinish, so the user
	 * cannot request another code during the 60 seconds.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {//计时完毕时触发
			btn_checking.setText("获取验证码");
			btn_checking.setClickable(true);
			btn_checking.setTextColor(Color.parseColor("#ffffffff"));
		}
		@Override
		public void onTick(long millisUntilFinished) {//计时过程显示
			btn_checking.setClickable(false);
			btn_checking.setText("还剩" + millisUntilFinished / 1000 + "秒");
		}
	}
	public void send_check_number(){
		myThread =  new Thread() {
			@Override
			public void run() {
				// Gives the worker thread its own Looper, which APIs that create a Handler on the
				// current thread require.
				Looper.prepare();
				try {
					GlobalVar appState = ((GlobalVar)getApplicationContext());
					// The same value goes to the server as "msg" and stays in check_number for the
					// local comparison on confirm.
					check_number=appState.get_check_number();
					EditText etUser = (EditText) findViewById(R.id.etuser);
					//获取输入的手机号
					String user = etUser.getEditableText().toString().trim();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", user));
					params.add(new BasicNameValuePair("msg", check_number));
					params.add(new BasicNameValuePair("type","send_check_pass"));
					// da is the current timestamp, and para is derived from the phone number and
					// that timestamp; the server receives both.
					String da=GlobalVar.get_date_time();
					String para=GlobalVar.MD5_url(user,da);
					params.add(new BasicNameValuePair("para",para));
					params.add(new BasicNameValuePair("da",da));
					String Url  = appState.getHost();
					try {
						String paramString = URLEncodedUtils.format(params, "utf-8");
						String httpUrl = Url + "send_msg.php"+ "?" + paramString;
						HttpGet httpRequest = new HttpGet(httpUrl);
						HttpClient httpclient = new DefaultHttpClient();
						// 设置请求超时15s和所请求数据的超时时间60s
						httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
						httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						StringBuilder builder = new StringBuilder();
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
						// Lines are joined without separators, which does not affect JSON parsing
						// of the body.
						for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
							builder.append(s);
						}
						Log.i("cat", ">>>>>>" + builder.toString());
						JSONObject jsonObject = new JSONObject(builder.toString());
						String temp = jsonObject.getString("Tag");
						// Tag 20011 maps to message 6 (number already registered), 20010 to
						// message 7 (code sent, countdown starts), and any other value to message
						// 8.
						if (temp.equals("20011")) {
							myHandler.sendEmptyMessage(6);
						}else if(temp.equals("20010")){
							myHandler.sendEmptyMessage(7);
						}else {
							myHandler.sendEmptyMessage(8);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(4);
				}
			}
		};
		myThread.start();
	}
	/**
	 * Sends the reset confirmation ("send_pass_confirm") with the verified code, then maps the
	 * server's Tag to a handler message.
	 */
	public class post_data_server extends Thread {
		private String myuser;
		private String mycode;
		public post_data_server(String user, String code) {
			this.myuser = user;
			this.mycode = code;
		}
		public void run() {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", userid));
				params.add(new BasicNameValuePair("msg", mycode));
				params.add(new BasicNameValuePair("type","send_pass_confirm"));
				String da=GlobalVar.get_date_time();
				// The signature is computed over the constructor's phone number and the fresh
				// timestamp.
				String para=GlobalVar.MD5_url(myuser,da);
				params.add(new BasicNameValuePair("para",para));
				params.add(new BasicNameValuePair("da",da));
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				// The BaseUrl field is overwritten on each run, first with the host and then with
				// the full query URL.
				BaseUrl = appState.getHost();
				String paramString = URLEncodedUtils.format(params, "utf-8");
				BaseUrl = BaseUrl + "send_msg.php" + "?" + paramString;
				HttpGet httpRequest = new HttpGet(BaseUrl);
				HttpClient httpclient = new DefaultHttpClient();
				// 设置请求超时15s和所请求数据的超时时间60s
				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject jsonObject = new JSONObject(builder.toString());
				String reValue = jsonObject.getString("Tag");
				// 20010 means success (message 1), 40023 an unknown number (2), 40024 a send error
				// (3), 20011 a wrong code (5); any other Tag gives 4.
				if(reValue.equals("20010")) {
					myHandler.sendEmptyMessage(1);
				}else if(reValue.equals("40023")) {
					myHandler.sendEmptyMessage(2);
				}else if(reValue.equals("40024")) {
					myHandler.sendEmptyMessage(3);
				}else if(reValue.equals("20011")) {
					myHandler.sendEmptyMessage(5);
				}else {
					myHandler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(4);
			}
		}
	}
}
