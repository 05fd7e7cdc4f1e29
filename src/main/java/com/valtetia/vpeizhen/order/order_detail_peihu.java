/*
 * Shows one escort-care order to the nurse and lets them act on it. onCreate reads the record id
 * and context from the launching intent, shows the progress dialog pd1 and calls load_data. Its
 * worker thread calls getJosn to fetch the record, copies the fields into the activity's string
 * fields and posts a code to myHandler; on the UI thread, code 0 runs set_value to fill the views
 * and choose which buttons and payment text appear. Actions go through a confirmation dialog that
 * starts an update_state thread, which reports back through other handler codes, some of which
 * close the screen.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class order_detail_peihu extends Activity {
	/**
	 * Set from GlobalVar inside getJosn on the load thread, so it is null until a load has run;
	 * update_state threads are given whatever it holds when they start.
	 */
	private String userid;
	private String rec_id;
	private String BaseUrl;

	ProgressDialog pd = null;
	private String need_doctor;
	private String memo;
	private String serviceid;
	private String title;
	private String city_name;
	private String c_name;
	private String phone;
	private String hos_id;
	private String hos_address;

	private String order_type;
	private String dep_id;
	private String start_time;
	private String doctor_id;
	private String type_id;
	/**
	 * Passed to getJosn and advanced by the number of rows read, but getJosn builds its query
	 * without its from and step arguments.
	 */
	private int fromLoad = 0;
	private int LoadStep = 10;
	private String posttime;
	private String money;
	private String state;
	private String pay_type;
	private String days;
	private String unit;
	private String iscareself;
	private String nurse_sex;
	private String nurse_name;
	private String nurse_phone;
	private String account_money;
	private String bank_money;
	private String check_result;
	/**
	 * List index from the caller, defaulting to 0, handed back unchanged by
	 * setResultToFragment(0).
	 */
	private int position = 0;

	private TextView txt_title;
	private TextView txt_serviceid;
	private TextView txt_posttime;
	private TextView txt_city;
	private EditText txt_buy;
	private EditText lab_pay_state;
	private TextView txt_price;
	private EditText edt_date;

	private EditText edt_name;
	private EditText edt_phone;
	private EditText edt_address;
	private EditText edt_starttime;
	private EditText edt_memo;
	private EditText edt_state;
	private EditText edt_days;
	private EditText edt_iscareself;

	private Button btn_edit;
	private Button btn_cancel;
	private Button btn_issue;
	/**
	 * Holds only the load thread, which pd1's cancel listener interrupts; threads started by the
	 * action dialogs are kept in mythread instead.
	 */
	private Thread myThread;
	private RelativeLayout line_bottom;
	private LinearLayout line_edit;
	private LinearLayout line_cancel;

	private LinearLayout line_doctor;
	private ProgressDialog pd1;
	private Button btn_receive;
	private EditText edt_doctor;
	private InputMethodManager manager;
	private Thread mythread;
	String uno = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the application class to be GlobalVar, or a ClassCastException is thrown
		// here; getJosn and update_state read the host again before each request.
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail_peihu);
		ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView tvTop = (TextView) findViewById(R.id.tvTop);
		tvTop.setText("陪护登记表");

		// Absent string extras come back as null.
		Intent intent = this.getIntent();
		need_doctor = intent.getStringExtra("need_doctor");
		rec_id = intent.getStringExtra("rec_id");
		order_type = intent.getStringExtra("order_type");
		position = intent.getIntExtra("position", 0);

		edt_doctor = (EditText) findViewById(R.id.edt_doctor);
		edt_date = (EditText) findViewById(R.id.edt_date);
		txt_title = (TextView) findViewById(R.id.txt_ordertitle);
		txt_serviceid = (TextView) findViewById(R.id.txt_serviceid);
		txt_posttime = (TextView) findViewById(R.id.txt_posttime);
		txt_city = (TextView) findViewById(R.id.txt_city);
		line_edit = (LinearLayout) findViewById(R.id.line_edit);
		line_bottom = (RelativeLayout) findViewById(R.id.line_bottom);
		line_cancel = (LinearLayout) findViewById(R.id.line_cancel);
		line_doctor = (LinearLayout) findViewById(R.id.line_doctor);
		lab_pay_state = (EditText) findViewById(R.id.lab_pay_state);
		txt_price = (TextView) findViewById(R.id.txt_price);
		line_bottom = (RelativeLayout) findViewById(R.id.line_bottom);
		edt_name = (EditText) findViewById(R.id.edt_cname);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_address = (EditText) findViewById(R.id.edt_address);
		edt_starttime = (EditText) findViewById(R.id.edt_satrttime);
		edt_memo = (EditText) findViewById(R.id.edt_memo);
		edt_state = (EditText) findViewById(R.id.edt_state);
		edt_days = (EditText) findViewById(R.id.edt_days);
		edt_iscareself = (EditText) findViewById(R.id.edt_iscareself);

		btn_receive = (Button) findViewById(R.id.btn_receive);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(new OnClickListener() {
			// States 0, 1 and 2 all open the follow-up screen; any other state, or none before
			// the order has loaded, does nothing.
			@Override
			public void onClick(View view) {
				if ("0".equals(state)) {
					will_follow();
				} else if ("1".equals(state)) {
					will_follow();
				} else if ("2".equals(state)) {
					will_follow();
				}
			}
		});
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		// Confirming in ask_receive sends operation "3", the payment confirmation.
		btn_receive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ask_receive();
			}
		});
		manager = (InputMethodManager) order_detail_peihu.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		((Button) findViewById(R.id.b_finish)).setVisibility(View.GONE);
		// A single dialog is reused for loading and for every later action. Back can cancel it but
		// a touch outside cannot; cancelling interrupts the load thread and clears myThread, so
		// the thread's isInterrupted checks drop its result instead of posting to myHandler.
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		pd1.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});
		pd1.setMessage("正在加载数据,请稍候......");
		// Shown before load_data starts so that any handler code from the load thread finds the
		// dialog open and dismisses it.
		pd1.show();
		load_data();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * load_data sends success to myHandler as 0 and every other code as 2, the read error. 1
	 * means a JSON array was parsed, 2 means the body was exactly "40024", 3 means a non-200
	 * status, and 4 means any exception, including an invalid JSON body.
	 */
	public Return_Type getJosn(int from, int step, String rec_type) {
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		// The query depends only on the user id, rec_id and the signing time; the from, step and
		// rec_type arguments are not used.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", "get_peihu_detail"));
		params.add(new BasicNameValuePair("rec_id", rec_id));
		// para is derived by GlobalVar.MD5_url from the user id and this same da string, so both
		// must come from one get_date_time call and be sent together.
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret = new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "get_bill.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			// The connection must open within 15 seconds, and each read may wait up to 60 seconds.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15 * 1000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = "";
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(
								httpResponse.getEntity().getContent()));
				// Lines are joined without separators, which is harmless for JSON and means a body
				// of "40024" followed by a newline still matches the check below.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				strResult = builder.toString();
				if (!strResult.equals("40024")) {
					JSONArray data = new JSONArray(strResult);
					ret.rec_type = 1;
					ret.rec_data = data;
					return ret;
				} else {
					ret.rec_type = 2;
					ret.rec_data = null;
					return ret;
				}
			}
			// Reached only for a non-200 status; the body is not read.
			ret.rec_type = 3;
			ret.rec_data = null;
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
				// Prepares a Looper for this worker thread only; results reach the UI through
				// myHandler, which belongs to the main thread.
				Looper.prepare();
				try {
					Return_Type result = getJosn(fromLoad, LoadStep, "");
					// The request itself is not aborted by interrupt(); it runs to completion or
					// timeout, and only its result is dropped here.
					if (isInterrupted()) {
						return;
					}
					// rec_data is non-null only when rec_type is 1, and the short-circuit keeps
					// length() from being called on null for the other codes.
					if (result.rec_type == 1 && result.rec_data.length() > 0) {
						fromLoad = fromLoad + result.rec_data.length();
						GlobalVar appState = ((GlobalVar) getApplicationContext());
						JSONObject obj = null;
						// Each array element overwrites the same fields, so the last object's
						// values win. An empty array is reported as a read error below.
						for (int i = 0; i < result.rec_data.length(); i++) {
							// getString throws when a key is missing, and the catch below reports
							// that as code 2, so every listed key must be present in each element.
							obj = result.rec_data.getJSONObject(i);
							city_name = appState.trimStr(obj.getString("city"));
							title = appState.trimStr(obj.getString("title"));
							start_time = appState.trimStr(obj
									.getString("start_time"));
							c_name = appState.trimStr(obj.getString("cname"));
							phone = appState.trimStr(obj.getString("phone"));
							hos_address = appState.trimStr(obj
									.getString("hos_address"));
							posttime = appState.trimStr(obj
									.getString("posttime"));
							money = appState.trimStr(obj.getString("money"));
							state = appState.trimStr(obj.getString("state"));
							pay_type = appState.trimStr(obj
									.getString("pay_type"));
							serviceid = appState.trimStr(obj
									.getString("serviceid"));
							unit = appState.trimStr(obj.getString("unit"));
							memo = appState.trimStr(obj.getString("memo"));

							days = appState.trimStr(obj.getString("days"));
							iscareself = appState.trimStr(obj.getString("care"));
							unit = appState.trimStr(obj.getString("unit"));
							nurse_name = appState.trimStr(obj
									.getString("nurse_name"));
							Log.i("nurse_name", nurse_name);
							nurse_sex = appState.trimStr(obj
									.getString("nurse_sex"));
							nurse_phone = appState.trimStr(obj
									.getString("nurse_phone"));
							check_result = appState.trimStr(obj
									.getString("check_result"));
							account_money = appState.trimStr(obj
									.getString("account_money"));
							bank_money = appState.trimStr(obj
									.getString("bank_money"));
						}
						if (isInterrupted()) {
							return;
						}
						// myHandler was created on the main thread, so set_value runs there and
						// can touch views.
						myHandler.sendEmptyMessage(0);
					} else {
						myHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(2);
				}
			}
		};
		myThread.start();
	}

	/**
	 * Every case dismisses pd1 when present before showing its toast. Code 0 and code 2 come from
	 * load_data; codes 4 to 11 come from update_state, as success/failure pairs for each
	 * operation. Cases 5, 9, 10 and 11 also close the screen.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				set_value();
				if (pd1 != null) {
					pd1.dismiss();
				}
				break;
			case 1:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(getApplicationContext(), "陪诊预约失败，请检查网络设置！!",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "数据读取错误！",
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "请输入完整信息！",
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "数据读取错误！",
						Toast.LENGTH_LONG).show();
				break;
			case 5:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "陪诊单已重新发布！",
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 6:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "陪诊单取消失败！",
						Toast.LENGTH_LONG).show();
				break;
			case 7:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "陪诊单重新发布失败！",
						Toast.LENGTH_LONG).show();
				break;
			case 8:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "陪诊单删除成功！",
						Toast.LENGTH_LONG).show();
				break;
			case 9:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "陪诊单删除失败！",
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 10:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "订单已确认收款！！",
						Toast.LENGTH_LONG).show();
				// The result must be set before finish(), or the caller would not receive it.
				setResultToFragment(0);
				finish();
				break;
			case 11:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(order_detail_peihu.this, "确认收款失败！请重试",
						Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void set_value() {
		// For example, a title "A", money "100" and unit "天" give "A 100元 /天".
		String temp = title + " " + money + "元 /" + unit;
		txt_title.setText(temp);
		txt_serviceid.setText(serviceid);
		txt_posttime.setText(posttime);
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		// getWeek gets the weekday for start_time, which is shown after the date in the start-time
		// field.
		String week = appState.getWeek(start_time);
		txt_city.setText(city_name);
		edt_name.setText(c_name);
		edt_phone.setText(phone);
		edt_address.setText(hos_address);
		edt_starttime.setText(start_time + " " + week);
		edt_memo.setText(memo);
		edt_days.setText(days);
		edt_iscareself.setText(iscareself);
		txt_price.setText("现场应付：" + bank_money + "元");
		
		String temp_state = "";
		// state is non-null here because set_value only runs after a successful load; a state
		// other than 0, 1 or 2 leaves the field empty.
		if (state.equals("0")) {
			temp_state = "正在进行";
		} else if (state.equals("1")) {
			temp_state = "已完成";
		} else if (state.equals("2")) {
			temp_state = "已转单";
		}
		edt_state.setText(temp_state);
		// The bottom bar appears only when payment is on-site (pay_type "5"), the order is in
		// progress (state "0") and check_result is "0". These are the cases where the label below
		// lists both the balance amount and the on-site amount.
		if (pay_type.equals("5") && state.equals("0")
				&& check_result.equals("0")) {
			line_bottom.setVisibility(View.VISIBLE);
		} else {
			line_bottom.setVisibility(View.GONE);
		}

		// 确定确定现场收款的颜色
		lab_pay_state.setTextColor(getResources().getColor(R.color.color_cheng));
		// pay_type "0" reads as unpaid and "5" as on-site payment, its text depending on
		// check_result; every other value reads as paid.
		if (pay_type.equals("0")) {
			lab_pay_state.setText("未付款");
		} else if (pay_type.equals("5")) {
			if (check_result.equals("0")) {
				lab_pay_state.setText("现场付款    余额付：" + account_money + "元，"
						+ "现场支付：" + bank_money + "元");
			} else {
				lab_pay_state.setText("现场付款：已支付");
			}
		} else {
			lab_pay_state.setText("已付款");
		}

		// Widths are in pixels. State 0 shows both buttons; state 1 keeps only a wider follow-up
		// button; state 2 hides both. Any other state keeps the layout's defaults.
		if (state.equals("0")) {
			btn_edit.setText("订单跟进");
			btn_edit.setWidth(120);
			
			btn_cancel.setText("订单转接");
			btn_cancel.setWidth(120);
		} else if (state.equals("1")) {
			btn_edit.setText("订单跟进情况");
			btn_edit.setWidth(240);
			line_edit.setGravity(Gravity.CENTER_HORIZONTAL);
			btn_cancel.setText("删  除");
			btn_cancel.setWidth(100);

			btn_cancel.setVisibility(View.GONE);
			line_cancel.setVisibility(View.GONE);
		} else if (state.equals("2")) {
			btn_edit.setText("订单跟进");
			btn_edit.setVisibility(View.GONE);
			btn_edit.setWidth(240);
			line_edit.setGravity(Gravity.CENTER_HORIZONTAL);
			btn_cancel.setText("删  除");
			btn_cancel.setWidth(100);

			btn_cancel.setVisibility(View.GONE);
			line_cancel.setVisibility(View.GONE);
		}
	}

	/**
	 * On confirm this reuses pd1 and sends operation "0" through update_state; success is reported
	 * as handler code 4 and failure as code 6.
	 */
	private void ask_will_cancel() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要取消此陪诊单吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								pd1.setMessage("正在取消陪诊单,请稍候......");
								pd1.show();
								mythread = new update_state(rec_id, "0", userid);
								mythread.start();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Confirming sends nothing yet; select_date asks for a new date and then starts operation "1".
	 */
	private void ask_will_issue() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要重新发布此陪诊单吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								select_date();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}

	/**
	 * On confirm this starts operation "2"; handler code 8 reports success and code 9 reports
	 * failure.
	 */
	private void ask_will_delete() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("真的要删除此陪诊单吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								pd1.setMessage("正在删除陪诊单,请稍候......");
								pd1.show();
								mythread = new update_state(rec_id, "2", userid);
								mythread.start();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}

	/**
	 * On confirm this starts operation "3". It goes to nurse_order.php, and success (code 10)
	 * returns a result to the caller before closing.
	 */
	private void ask_receive() {
		new AlertDialog.Builder(this)
				.setTitle("询问")
				.setMessage("确定收款吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								pd1.setMessage("请稍候......");
								pd1.show();
								mythread = new update_state(rec_id, "3", userid);
								mythread.start();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}

	/**
	 * rec_type holds the outcome codes documented on getJosn; rec_data is set only when rec_type
	 * is 1.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	/**
	 * Runs one order action on its own thread. The state string picks the request type: "0"
	 * cancel, "1" repeat, "2" delete, anything else receive payment. The result is posted to
	 * myHandler as a code specific to that operation.
	 */
	public class update_state extends Thread {
		private String t_state;
		/**
		 * The record id is copied from the activity's rec_id when the thread object is built; the
		 * first constructor argument is not stored.
		 */
		private String t_recid = rec_id;
		private String t_userid;

		public update_state(String temp_rec_id, String temp_state,
				String temp_userid) {
			this.t_state = temp_state;
			this.t_userid = temp_userid;
		}

		@Override
		public void run() {
			try {
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				// BaseUrl is reset to the host first, so the append below builds a fresh URL on
				// each run even though it overwrites the shared field.
				BaseUrl = appState.getHost();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", t_userid));
				// The repeat operation also sends start_time, read when run() executes, so
				// select_date must set it before starting this thread.
				if (t_state.equals("0")) {
					params.add(new BasicNameValuePair("type",
							"rec_list_cancel"));
				} else if (t_state.equals("1")) {
					params.add(new BasicNameValuePair("type",
							"rec_list_repeat"));
					params.add(new BasicNameValuePair("start_time", start_time));
				} else if (t_state.equals("2")) {
					params.add(new BasicNameValuePair("type",
							"rec_list_delete"));
				} else {
					params.add(new BasicNameValuePair("type", "receive_money"));
				}
				params.add(new BasicNameValuePair("rec_id", t_recid));
				params.add(new BasicNameValuePair("state", t_state));
				String da = GlobalVar.get_date_time();
				String para = GlobalVar.MD5_url(userid, da);
				params.add(new BasicNameValuePair("para", para));
				params.add(new BasicNameValuePair("da", da));

				String paramString = URLEncodedUtils.format(params, "utf-8");
				// Only operation "3" goes to nurse_order.php; the others go to get_bill.php, the
				// same script used for loading.
				if (t_state.equals("3")) {
					BaseUrl = BaseUrl + "nurse_order.php" + "?" + paramString;
				} else {
					BaseUrl = BaseUrl + "get_bill.php" + "?" + paramString;
				}
				HttpGet httpRequest = new HttpGet(BaseUrl);
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 15 * 1000);
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				String strResult = "";
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(
								httpResponse.getEntity().getContent()));
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				strResult = builder.toString();
				// The body must be a JSON object with a "Tag" key. A non-JSON body or a missing
				// key throws, and the catch below turns that into the operation's failure code.
				JSONObject rec_josn = new JSONObject(strResult);
				String t_tag = rec_josn.getString("Tag");
				// Only a Tag of "20010" counts as success. The codes sent are 4, 5, 8 and 10 on
				// success, and 6, 7, 9 and 11 otherwise, for operations 0, 1, 2 and other.
				if (t_tag.equals("20010")) {
					if (t_state.equals("0")) {
						myHandler.sendEmptyMessage(4);
					} else if (t_state.equals("1")) {
						myHandler.sendEmptyMessage(5);
					} else if (t_state.equals("2")) {
						myHandler.sendEmptyMessage(8);
					} else {
						myHandler.sendEmptyMessage(10);
					}
				} else {
					if (t_state.equals("0")) {
						myHandler.sendEmptyMessage(6);
					} else if (t_state.equals("1")) {
						myHandler.sendEmptyMessage(7);
					} else if (t_state.equals("2")) {
						myHandler.sendEmptyMessage(9);
					} else {
						myHandler.sendEmptyMessage(11);
					}
				}
			} catch (Exception e) {
				// Network or parsing exceptions map to the same failure codes as a non-success
				// Tag.
				if (t_state.equals("0")) {
					myHandler.sendEmptyMessage(6);
				} else if (t_state.equals("1")) {
					myHandler.sendEmptyMessage(7);
				} else if (t_state.equals("2")) {
					myHandler.sendEmptyMessage(9);
				} else {
					myHandler.sendEmptyMessage(11);
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the follow-up screen with the loaded order fields. Under the key "hos_name" it sends
	 * the hospital address, so loading must have finished for these values to be set.
	 */
	private void will_follow() {
		Intent i = new Intent(this, order_follow.class);
		Bundle bundle = new Bundle();
		bundle.putString("rec_id", rec_id);
		bundle.putString("order_type", order_type);
		bundle.putString("need_doctor", need_doctor);
		bundle.putString("serviceid", serviceid);
		bundle.putString("type_id", type_id);
		bundle.putString("state", state);

		bundle.putString("hos_name", hos_address);
		bundle.putString("doctor_id", doctor_id);
		bundle.putString("start_time", start_time);
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * Builds a date-only picker dialog; confirming it stores the chosen date in start_time and
	 * starts the repeat operation.
	 */
	private void select_date() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		// The picker starts on today's date.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);

		// Setting TYPE_NULL and then the saved type leaves edt_date with its original input type;
		// the cursor is then moved to the end of its text.
		int inType = edt_date.getInputType();
		edt_date.setInputType(InputType.TYPE_NULL);
		edt_date.setInputType(inType);
		edt_date.setSelection(edt_date.getText().length());

		builder.setTitle("选取就医时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				String month = "";
				// DatePicker months start at 0, so one is added and single digits are zero-padded;
				// month index 2 becomes "03" and day 5 becomes "05", giving "yyyy-MM-dd".
				if (datePicker.getMonth() + 1 < 10) {
					month = "0"
							+ String.valueOf(datePicker.getMonth() + 1);
				} else {
					month = String.valueOf(datePicker.getMonth() + 1);
				}
				String da = "";
				if (datePicker.getDayOfMonth() < 10) {
					da = "0"
							+ String.valueOf(datePicker.getDayOfMonth());
				} else {
					da = String.valueOf(datePicker.getDayOfMonth());
				}
				// start_time is overwritten before the thread starts, so update_state sends the
				// new date; the displayed start time is not refreshed.
				start_time = sb
						.append(String.valueOf(datePicker.getYear()))
						.append("-").append(month).append("-").append(da)
						.toString();

				pd1.setMessage("正在重新发布陪诊单,请稍候......");
				pd1.show();
				mythread = new update_state(rec_id, "1", userid);
				mythread.start();
				dialog.cancel();
			}
		}).setNegativeButton("取消", null).create().show();
	}

	/**
	 * Returns true when the parsed date is not earlier than this moment plus one day. Parsed dates
	 * fall at midnight, so a date string for tomorrow compares as earlier and returns false unless
	 * the clock reads exactly midnight. Unparseable input also returns false.
	 */
	public boolean date_time_over(String s_date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			calendar.roll(Calendar.DAY_OF_YEAR, 1);
			Date tomorrow = calendar.getTime();
			Date last_date = sdf.parse(s_date);
			if ((last_date.getTime() - tomorrow.getTime()) < 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Type 0 reports "modify_order" with the row position, record id, pay type and check_result
	 * "1", marking the payment as confirmed; type 1 reports "remove_record". Result code 4000 is
	 * used for both, and any other type sends an empty bundle.
	 */
	private void setResultToFragment(int type) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (type == 0) {
			bundle.putInt("position", position);
			bundle.putString("type", "modify_order");
			bundle.putString("rec_id", rec_id);
			bundle.putString("pay_type", pay_type);
			bundle.putString("check_result", "1");
		} else if (type == 1) {
			bundle.putString("rec_id", rec_id);
			bundle.putString("type", "remove_record");
		}
		intent.putExtras(bundle);
		this.setResult(4000, intent);
	}
}
