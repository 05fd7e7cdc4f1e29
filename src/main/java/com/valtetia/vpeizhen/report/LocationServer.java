package com.valtetia.vpeizhen.report;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.valtetia.vpeizhen.base.DBHelper;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.util.ToastUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
 * Timer-driven reporter. Each tick inside the user's time window takes one position fix,
 * reverse-geocodes it and uploads it once.
 */
public class LocationServer extends Service implements AMapLocationListener,
		GeocodeSearch.OnGeocodeSearchListener {

	private static String TAG = "locationApplicationBeanError";
	private LocationManagerProxy locationManager;

	private boolean isOpenLocation = false;// 记录是否已经打开了定位
	private boolean isOpenLocationTask = false;// 是否已经打开了定位定时器线程
	private double[] jingweidu = new double[2];
	private GeocodeSearch geocoderSearch;
	public Double geoLat;
	public Double geoLng;
	private String street;
	private String userid;
	private String all_share_friend;
	private Cursor friend_cursor;
	private String accuracy;

	@Override
	public void onCreate() {
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		userid = appState.getUserId_2();
		// Settings must be read before myTime is derived. With the default second_fre of 1, the
		// timer period is 1000 ms.
		this.read_user_setting(userid);
		// myTime is static, so every instance shares the last value written here.
		myTime = second_fre * 1000;

		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		locationManager = LocationManagerProxy.getInstance(this);
		openLocationTask();
	}

	@Override
	public void onDestroy() {
		this.closeLocationTask();
		super.onDestroy();
	}

	/**
	 * Timer ticks arrive on the Timer thread. Posting through this Handler moves startLocation
	 * onto the thread that created the service.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ticks outside the window are dropped, so no location is requested then.
			Boolean is_between = date_time_between(start_time, end_time);
			if (is_between == true) {
				startLocation();
				Log.i(TAG, "调用了获取经纬度方法");
				super.handleMessage(msg);
			}

		}
	};

	// 打开 循环定时任务
	public void openLocationTask() {
		try {
			// A scheduled TimerTask cannot be scheduled again, so a fresh task is built on every
			// open.
			if (!isOpenLocationTask) {
				this.initLocationTimeAndTimeTask();
				// A second_fre of 0 or less makes the period non-positive and schedule throws. The
				// catch only logs it, and isOpenLocationTask stays false.
				this.myLocationTimer.schedule(this.myLocationTimerTask, 0,
						myTime);// 立即执行,之后按时间间隔执行
				Log.i(TAG, " 打开了定位定时器线程 ");
				isOpenLocationTask = true;
			} else {
				Log.i(TAG, " 已经开启了定位定时器线程 ");
			}
		} catch (Exception e) {
			Log.i(TAG, "打开定位定时器线程 异常" + e.toString());
		}
	}

	private void startLocation() {
		try {
			if (!isOpenLocation) {
				// 初始化定位
				locationManager = LocationManagerProxy.getInstance(this);
				boolean network_enable = locationManager
						.isProviderEnabled("network");
				boolean gps_enable = locationManager
						.isProviderEnabled("gps");
				if (gps_enable == true || network_enable == true) {
					locationManager.requestLocationUpdates(
							"lbs", -1, 100, this);
					locationManager.setGpsEnable(false);
				} else {
					ToastUtil.show(LocationServer.this,
							"GPS定位和网络定位都不可用，请开启GPS或打开相应的权限！");
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "打开定位异常" + e.toString());
		}
	}

	private Timer myLocationTimer = null;// 用于定时更新位置
	private TimerTask myLocationTimerTask = null; // 定时任务

	private void initLocationTimeAndTimeTask() {
		this.initLocationTime();
		this.initLocationTimeTask();
	}

	private void initLocationTime() {
		if (myLocationTimer == null) {
			Log.i(TAG, "myLocationTimer 已经被清空了");
			myLocationTimer = new Timer();
		} else {
			Log.i(TAG, "myLocationTimer 已经存在");
		}
	}

	private void initLocationTimeTask() {
		myLocationTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);// 可以用message发送更多信息
			}
		};
	}

	private void destroyLocationTimeAndTimeTask() {
		myLocationTimer = null;
		myLocationTimerTask = null;
	}

	private static long myTime = 5000;// 毫秒的倍数，单位为毫秒
	private long second_fre;

	// 关闭循环定时任务
	public void closeLocationTask() {
		try {
			if (isOpenLocationTask) {
				// Stop location updates before dropping the timer so no listener stays registered.
				this.endGps();
				myLocationTimer.cancel();
				// A cancelled Timer cannot be rescheduled. Nulling it makes the next
				// openLocationTask create a new one.
				this.destroyLocationTimeAndTimeTask();
				Log.i(TAG, " 关闭了定位定时器线程 ");
				isOpenLocationTask = false;
			} else {
				Log.i(TAG, " 已经关闭了定位定时器线程 ");
			}
		} catch (Exception e) {
			Log.i(TAG, "关闭定位定时器线程异常: " + e.toString());

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// Keeps the text after the first "省". With no "省", indexOf gives -1 and
				// substring(0) keeps the whole address.
				street = result.getRegeocodeAddress().getFormatAddress() + "附近";
				int i = street.indexOf("省");
				street = street.substring(i + 1);
				// Upload only happens after a successful reverse geocode, so street is set before
				// report_my_loc reads it.
				this.endGps();
				// 上传位置
				report_my_loc();
				Toast.makeText(LocationServer.this, "地址：" + street, 2000)
						.show();

			}
		}
	}

	// 关闭端口 否则没有关闭GPS进程
	private void endGps() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		locationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			geoLat = location.getLatitude();
			geoLng = location.getLongitude();
			double a_f = location.getAccuracy();
			this.accuracy = String.valueOf(a_f);

			// Updates are stopped after the first fix, so each tick yields at most one report.
			this.endGps();
			// 逆地理编码获取地址，完成后再上传位置
			LatLonPoint latLonPoint = new LatLonPoint(location.getLatitude(),
					location.getLongitude());
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
					"autonavi");
			geocoderSearch.getFromLocationAsyn(query);
		}

	}

	// 不用了
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// 以下为上传位置
	private String start_time;
	private String end_time;
	private boolean is_saturday;
	private boolean is_sunday;
	private boolean is_run;
	private String mData;

	public void read_user_setting(String uid) {
		SharedPreferences settingUser = PreferenceManager
				.getDefaultSharedPreferences(this);
		start_time = settingUser.getString("start_time_" + uid, "7:00");
		end_time = settingUser.getString("end_time_" + uid, "20:00");
		second_fre = settingUser.getLong("second_fre_" + uid, 1);
		is_saturday = settingUser.getBoolean("is_saturday_" + uid, true);
		is_sunday = settingUser.getBoolean("is_sunday_" + uid, true);
		is_run = settingUser.getBoolean("is_run_" + uid, true);

	}

	public void report_my_loc() {
		// The HTTP request runs off the main thread, which Android forbids for network I/O.
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				GlobalVar globalVar = ((GlobalVar) getApplicationContext());
				String BaseUrl = globalVar.getHost();
				userid = globalVar.getUserId_2();
				String xpos = Double.toString(geoLat);
				String ypos = Double.toString(geoLng);
				String line_number = globalVar.get_line_number();
				all_share_friend = get_default_share_list();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid",
						String.valueOf(userid))); // 用户id
				params.add(new BasicNameValuePair("xpos", xpos)); // 纬度
				params.add(new BasicNameValuePair("ypos", ypos)); // 经度
				params.add(new BasicNameValuePair("street", String.valueOf(street))); // 街区
				params.add(new BasicNameValuePair("share", all_share_friend)); // 共享好友列表
				params.add(new BasicNameValuePair("line_number", line_number)); // 所属路线id
				params.add(new BasicNameValuePair("memo", ""));
				params.add(new BasicNameValuePair("accuracy", String.valueOf(accuracy))); 
				params.add(new BasicNameValuePair("auto", "1"));
				params.add(new BasicNameValuePair("type", "report"));
				// da must be the same timestamp passed to MD5_url, since both are sent together.
				String da = GlobalVar.get_date_time();
				String para = GlobalVar.MD5_url(userid, da);
				params.add(new BasicNameValuePair("para", para));
				params.add(new BasicNameValuePair("da", da));

				try {
					// 使用get方式发送数据
					if (street != null) {
						String paramString = URLEncodedUtils.format(params,
								"utf-8");
						String httpUrl = BaseUrl + "report.php?" + paramString;
						HttpGet httpRequest = new HttpGet(httpUrl);
						HttpClient httpclient = new DefaultHttpClient();
						httpclient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);

						httpclient.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 60000);
						HttpResponse httpResponse = httpclient
								.execute(httpRequest);
						// 取得返回的字符串
						StringBuilder builder = new StringBuilder();
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));
						for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
								.readLine()) {
							builder.append(s);
						}
						Log.i("cat", ">>>>>>" + builder.toString());
						JSONObject jsonObject = new JSONObject(
								builder.toString());
						String reValue = jsonObject.getString("Tag");
						if (reValue.equals("20010")) {

						} else {

						}
					}
				} catch (Exception e) {

				}
			}
		}.start();
	}

	// 获取自动上传实时位置给好友的列表
	public String get_default_share_list() {
		// 获得所有的好友
		DBHelper myFriend = new DBHelper(LocationServer.this);
		friend_cursor = myFriend.get_all_friend(userid);
		String[] id_list = new String[friend_cursor.getCount()];
		// Reset on each call so earlier results are not appended again.
		all_share_friend = "";
		for (friend_cursor.moveToFirst(); !friend_cursor
				.isAfterLast(); friend_cursor.moveToNext()) {
			int col_index;
			col_index = friend_cursor
					.getColumnIndex("friendid");
			String temp = friend_cursor.getString(col_index);
			col_index = friend_cursor
					.getColumnIndex("my_share_trail");
			// Only friends whose my_share_trail ends in "1" are included. The result looks like
			// "a;b;" with a trailing semicolon, or "" if there are none.
			if (friend_cursor.getString(col_index).endsWith("1")) {
				all_share_friend += temp + ";";
			}

		}
		friend_cursor.close();
		myFriend.close();
		return all_share_friend;
	}

	public String get_today() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 日期格式
		Date pre_date = new Date();// 当前时间
		String temp = sdf.format(pre_date);

		return temp;
	}

	// 判断当前时间，看是否在两个固定的时间内
	public boolean date_time_between(String start, String end) {
		try {
			GlobalVar globalVar = ((GlobalVar) getApplicationContext());
			String day = globalVar.getWeek(this.get_today());
			// Only these two day names are checked. Any other day goes straight to the time
			// window.
			if (day.equals("星期六")) {// 是周六
				if (!is_saturday) {// 周六不上
					return false;
				}
			} else if (day.equals("星期天")) {
				if (!is_sunday) {
					return false;
				}
			}
			// 起止时间换算为分钟
			int i = start.indexOf(":");
			String t_minute = start.substring(i + 1);
			String t_hour = start.substring(0, i);
			long t_start = Integer.parseInt(t_hour) * 60
					+ Integer.parseInt(t_minute);

			i = end.indexOf(":");
			t_minute = end.substring(i + 1);
			t_hour = end.substring(0, i);
			long t_end = Integer.parseInt(t_hour) * 60
					+ Integer.parseInt(t_minute);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); // 日期格式
			Date pre_date = new Date();// 当前时间
			String temp = sdf.format(pre_date);

			i = temp.indexOf(":");
			t_minute = temp.substring(i + 1);
			t_hour = temp.substring(0, i);
			long pre_time = Integer.parseInt(t_hour) * 60
					+ Integer.parseInt(t_minute);
			// Both ends are inclusive, so 20:00 counts for "20:00". A window that crosses midnight
			// (start after end) never matches.
			if (pre_time >= t_start && pre_time <= t_end) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

}
