/*
 * Shows the signed-in user's profile (ID, name, sex, phone) and lets the user edit each field.
 * onCreate reads the host and user ID from the GlobalVar application object, wires the row click
 * handlers and calls load_user_info. That method reads the local profile row on a worker thread
 * and reports back through myHandler, which fills the text views on the UI thread. An edit
 * round-trips through user_name for a result; onActivityResult stores a changed value, redraws,
 * and set_user_info uploads the whole profile on another worker thread. A successful upload also
 * rewrites the local row. The profile fields and myThread are shared between the UI thread and
 * these workers.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.DBHelper;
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

public class user_info_activity extends Activity {
	private ImageButton mImageButton;
	private TextView mTextView;
	private FrameLayout line_id;
	private FrameLayout line_name;
	private FrameLayout line_sex;
	private FrameLayout line_telephone;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The "type"
	 * extras "1" to "3" sent to user_name use the same numbers and choose which editor it shows.
	 */
	private static final int Modify_Name = 1;
	private static final int Modify_Sex = 2;
	private static final int Modify_Phone = 3;

	private String BaseUrl;
	/**
	 * The profile values are written by the load thread and read by the upload thread and the UI.
	 * They start empty so refresh_data_form's equals calls have a value before loading ends. sex
	 * holds a code, "0" or "1", never the displayed label.
	 */
	private String userid = "";
	private String username = "";
	private String sex = "";
	private String telephone = "";
	/**
	 * Only ever copied from the local row and passed on, both to head_upload and to the row
	 * rewritten after a successful upload.
	 */
	private String headpic;
	
	private String regdate;

	private TextView txt_id;
	private TextView txt_username;
	private TextView txt_sex;
	private TextView txt_telephone;

	private ProgressDialog pd1 = null;
	private Thread myThread;

	/**
	 * Sends the current value as "para"; user_name returns the edited text under the same key.
	 */
	private void modifyName() {
		Intent i = new Intent(this, user_name.class);
		Bundle bundle = new Bundle();

		bundle.putString("para", username);
		bundle.putString("type", "1");
		i.putExtras(bundle);
		startActivityForResult(i, Modify_Name);

	}

	/**
	 * Sends the stored sex code rather than its label; user_name picks spinner item 0 for "0" and
	 * item 1 for anything else.
	 */
	private void modifySex() {
		Intent i = new Intent(this, user_name.class);
		Bundle bundle = new Bundle();

		bundle.putString("para", sex);
		bundle.putString("type", "2");
		i.putExtras(bundle);
		startActivityForResult(i, Modify_Sex);

	}

	private void modifyPhone() {
		Intent i = new Intent(this, user_name.class);
		Bundle bundle = new Bundle();

		bundle.putString("para", telephone);
		bundle.putString("type", "3");
		i.putExtras(bundle);
		startActivityForResult(i, Modify_Phone);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The back button in user_name finishes without setting a result, so the result is
		// RESULT_CANCELED and no field changes.
		if (resultCode == Activity.RESULT_OK) {
			String temp;
			switch (requestCode) {
			case Modify_Name:
				temp = data.getStringExtra("para");
				// An unchanged value causes no upload. When the network is down, the edit is
				// dropped and the old value stays.
				if (!temp.equals(username)) {
					GlobalVar appState = ((GlobalVar) getApplicationContext());
					boolean net_yes = appState.isNetConnected();
					if (net_yes) {
						username = temp;
						// Redraws before uploading, so the screen shows the edit at once while
						// set_user_info runs in the background.
						refresh_data_form();
						set_user_info();
					} else {
						Toast.makeText(getApplicationContext(), "网络连接错误！",
								Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case Modify_Sex:
				temp = data.getStringExtra("para");
				// The editor returns a label, so the stored code is turned into its label before
				// comparing. For example, sex "0" with a result of 男 counts as unchanged. An
				// unmapped code is compared as it is.
				if (!temp.equals(sex.equals("0") ? "男" : sex.equals("1") ? "女" : sex)) {
					GlobalVar appState = ((GlobalVar) getApplicationContext());
					boolean net_yes = appState.isNetConnected();
					if (net_yes) {
						// Maps the label back to its code. Any other text leaves sex as it was,
						// but the profile is still redrawn and uploaded.
						if (temp.equals("男"))
							sex = "0";
						else if (temp.equals("女"))
							sex = "1";
						refresh_data_form();
						set_user_info();
					} else {
						Toast.makeText(getApplicationContext(), "网络连接错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case Modify_Phone:
				temp = data.getStringExtra("para");
				if (!temp.equals(telephone)) {
					GlobalVar appState = ((GlobalVar) getApplicationContext());
					boolean net_yes = appState.isNetConnected();
					if (net_yes) {
						telephone = temp;
						refresh_data_form();
						set_user_info();
					} else {
						Toast.makeText(getApplicationContext(), "网络连接错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo_main);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("个人资料");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);

		mImageButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				user_info_activity.this.finish();
			}
		});
		line_id = (FrameLayout) findViewById(R.id.line_id);
		line_id.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(user_info_activity.this,
						head_upload.class);
				Bundle b = new Bundle();
				// headpic is whatever load_user_info read. It stays null if no local row was
				// found.
				b.putString("headUrl", headpic);
				i.putExtras(b);
				
				startActivity(i);

			}
		});
		line_name = (FrameLayout) findViewById(R.id.line_name);
		line_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				modifyName();// 通过activity传递参数，有返回值

			}
		});
		line_sex = (FrameLayout) findViewById(R.id.line_sex);
		line_sex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				modifySex();

			}
		});
		line_telephone = (FrameLayout) findViewById(R.id.line_telephone);
		line_telephone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				modifyPhone();
			}
		});
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		txt_id = (TextView) findViewById(R.id.txt_userid);
		txt_username = (TextView) findViewById(R.id.txt_username);
		txt_sex = (TextView) findViewById(R.id.txt_sex);
		txt_telephone = (TextView) findViewById(R.id.txt_telephone);
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);

		pd1.setCanceledOnTouchOutside(false);

		// Cancelling the dialog interrupts whichever worker myThread currently holds and drops the
		// reference.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});
		load_user_info();

	}

	/**
	 * Must run on the UI thread because it touches views, which is why workers reach it only
	 * through myHandler. A sex code other than "0" or "1", including empty, shows a blank label.
	 */
	public void refresh_data_form() {
		txt_id.setText("用户ID：" + userid);
		txt_username.setText("姓    名：" + username);
		String temp = "";
		if (sex.equals("0")) {
			temp = "男";
		} else if (sex.equals("1")) {
			temp = "女";
		}
		txt_sex.setText("性    别：" + temp);
		txt_telephone.setText("电    话：" + telephone);

	}

	/**
	 * Blocks on the network, so it runs only from set_user_info's worker. It sends every field as
	 * a GET query with a signature made from the user ID and the current time, and returns true
	 * only when the JSON reply's "Tag" is "20010". Any exception returns false.
	 */
	public boolean Post_UserInfo_to_server() {
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		if (userid == null && BaseUrl == "")
			return false;
		else {
			String url;
			url = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", String.valueOf(userid)));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("telephone1", telephone));
			params.add(new BasicNameValuePair("type", "set"));
			String da = GlobalVar.get_date_time();
			String para = GlobalVar.MD5_url(userid, da);
			params.add(new BasicNameValuePair("para", para));
			params.add(new BasicNameValuePair("da", da));
			try {
				// UTF-8 encoding lets Chinese names and labels survive in the query string.
				String paramString = URLEncodedUtils.format(params, "utf-8");

				url = BaseUrl + "userinfo.php?" + paramString;
				HttpGet httpRequest = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				// 设置超时时间 15s
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				// 请求超时 60s
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 60000);

				HttpResponse httpResponse = httpclient.execute(httpRequest);
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));

				// Joins the whole response body without line breaks, then parses it as a single
				// JSON object. A missing "Tag" makes getString throw, which ends in the catch and
				// returns false.
				String line = bufferedReader.readLine();
				while (line != null) {
					builder.append(line);
					line = bufferedReader.readLine();
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject jsonObject = new JSONObject(builder.toString());
				String reValue = jsonObject.getString("Tag");

				if (reValue.equals("20010")) {
					DBHelper dbhelper = new DBHelper(this);
					// Clearing the table before inserting keeps lbs_userinfo holding just the
					// current profile, with headpic carried over from the load.
					dbhelper.delete_all_table("lbs_userinfo");
					ContentValues values = new ContentValues();
					values.put("userid", userid);
					values.put("username", username);
					values.put("sex", sex);
					values.put("telephone", telephone);
					values.put("headpic", headpic);
					dbhelper.insert("lbs_userinfo", values);
					dbhelper.close();
					return true;
				} else {
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Worker that reads the local profile for the current user ID. It sends message 1 after
	 * copying the first row's fields, or 0 on any exception. When no row exists, no message is
	 * sent and the views keep their labels without values.
	 */
	public void load_user_info() {
		myThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					GlobalVar appState = ((GlobalVar) getApplicationContext());
					userid = appState.getUserId_2();
					Context con = getApplicationContext();
					DBHelper dbhelper = new DBHelper(con);
					dbhelper.getReadableDatabase();
					Cursor cs = dbhelper.read_user_info_from_local(userid);
					int count = cs.getCount();
					cs.moveToFirst();
					// Only the first row is used. Each value goes through trimStr before it is
					// stored.
					if (cs != null && count > 0) {
						// 取用户名
						int usernameColumnIndex = cs
								.getColumnIndex("username");
						int columnIndex;
						username = appState.trimStr((cs
								.getString(usernameColumnIndex)));
						// 取性别
						columnIndex = cs
								.getColumnIndex("sex");
						sex = appState.trimStr(cs.getString(columnIndex));

						// 取电话
						columnIndex = cs
								.getColumnIndex("telephone");
						telephone = appState.trimStr(cs
								.getString(columnIndex));
						
						columnIndex = cs
								.getColumnIndex("headpic");
						headpic = appState.trimStr(cs
								.getString(columnIndex));
						myHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(0);
				}
			}
		};
		myThread.start();
	}

	/**
	 * Created when the activity is constructed, so it runs on the main looper and is the only path
	 * by which workers touch the UI. What codes: 0 load failed, 1 loaded, 2 upload accepted, 3
	 * upload rejected or failed, 4 upload thread threw. Each code from 0 to 4 dismisses pd1.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(user_info_activity.this, "读取信息失败！",
						Toast.LENGTH_LONG).show();
				;
				break;
			case 1:
				if (pd1 != null)
					pd1.dismiss();
				refresh_data_form();
				break;
			case 2:
				Toast.makeText(user_info_activity.this, "用户信息更新成功！",
						Toast.LENGTH_SHORT).show();
				if (pd1 != null)
					pd1.dismiss();
				break;
			case 3:
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(user_info_activity.this, "用户信息更新 失败！!",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				if (pd1 != null)
					pd1.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Replaces myThread with the upload worker, so a later dialog cancel interrupts this thread
	 * rather than the loader. It posts 2 or 3 depending on Post_UserInfo_to_server's result.
	 */
	public void set_user_info() {
		myThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					if (Post_UserInfo_to_server()) {
						myHandler.sendEmptyMessage(2);
					} else {
						myHandler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(4);
				}
			}
		};
		myThread.start();
	}

}
