/*
 * Application subclass that holds app-wide helpers: the server host from resources, the user id
 * with a preferences fallback, and the chosen city in default shared preferences. It also fetches
 * version data from the server and offers HTTP helpers with 15-second connect and 60-second read
 * timeouts, image saving and MD5 hashing. get_Last_Version fills the four server_last_ fields,
 * which hold values only after it has returned true. Other classes reach this object by casting
 * getApplicationContext(), which works only while this is the app's declared application class.
 */
package com.valtetia.vpeizhen.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The application: server address, the logged-in user, the chosen city and shared helpers.
 */
public class GlobalVar extends Application {

	/**
	 * get_Last_Version fills these only on success. Before that they hold 0 or null.
	 */
	public int server_last_code;
	public String server_last_name;
	public String server_last_app;
	public String server_last_path;

	/**
	 * setUserId sets this for the current process. While it is null, getUserId_2 reads the saved
	 * "uid" preference instead.
	 */
	private String userid;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public String getHost() {
		return getString(R.string.host);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public String getUserId_2() {
		if (userid == null) {
			// When no id is saved this gives "", and that empty string is then sent as the user
			// id.
			return prefs().getString("uid", "");
		}
		return userid;
	}

	public boolean isNetConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as not
		// connected.
		return info != null && info.isConnected();
	}

	public String trimStr(String s) {
		return s == null ? "" : s.trim();
	}

	public String getWeek(String date) {
		String[] names = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			Calendar c = Calendar.getInstance();
			// Only the first 10 characters are parsed, so "2014-03-02 10:00:00" reads as
			// 2014-03-02. A shorter string throws and falls through to "". Strict parsing rejects
			// dates such as 2014-02-30.
			c.setTime(f.parse(date.substring(0, 10)));
			// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 indexes names.
			// For example, 2014-03-01 gives 7, which is index 6, 星期六.
			return names[c.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (Exception e) {
			return "";
		}
	}

	public String getCityId() {
		return prefs().getString("city_id", "");
	}

	public String getCityName() {
		return prefs().getString("city_name", "");
	}

	public void setCity(String cityId, String cityName) {
		// commit writes synchronously, so the new city can be read as soon as this returns.
		prefs().edit().putString("city_id", cityId).putString("city_name", cityName).commit();
	}

	public String get_check_number() {
		// nextInt(900000) gives 0 to 899999, so the code always has six digits, from 100000 to
		// 999999.
		return String.valueOf(100000 + new Random().nextInt(900000));
	}

	public String getFileName(String url) {
		// Returns the text after the last '/', so "dir/app.apk" gives "app.apk". With no '/',
		// lastIndexOf gives -1 and the whole string comes back.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public String get_line_number() {
		return "";
	}

	private PackageInfo packageInfo() throws Exception {
		return getPackageManager().getPackageInfo(getPackageName(), 0);
	}

	public String get_version_desc() {
		try {
			return packageInfo().versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public int get_version_code() {
		try {
			return packageInfo().versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Asks version.php for the latest version and signs the request with the MD5 of the user id
	 * plus the timestamp sent as "da". It returns true and fills the server_last_ fields only when
	 * the JSON Tag equals "20010". Any other tag, a network or parse error, or a non-numeric code
	 * gives false. The request runs and blocks on the calling thread.
	 */
	public boolean get_Last_Version() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String user = getUserId_2();
		// The timestamp goes both into the hash and into the "da" parameter, so it is taken once
		// and reused.
		String da = get_date_time();
		params.add(new BasicNameValuePair("userid", user));
		params.add(new BasicNameValuePair("type", "get_version"));
		params.add(new BasicNameValuePair("para", MD5_url(user, da)));
		params.add(new BasicNameValuePair("da", da));
		try {
			HttpGet get = new HttpGet(getHost() + "version.php?" + URLEncodedUtils.format(params, "utf-8"));
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse response = client.execute(get);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Lines are joined without separators, which the JSON parser does not need.
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			JSONObject obj = new JSONObject(builder.toString());
			if (!obj.getString("Tag").equals("20010")) {
				return false;
			}
			server_last_code = Integer.parseInt(obj.getString("code"));
			server_last_name = obj.getString("name");
			server_last_app = obj.getString("app");
			server_last_path = obj.getString("path");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String doPost(String url, Map<String, String> fields, File file) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", "UTF-8");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			// A null value is sent as an empty text part rather than skipped.
			builder.addTextBody(e.getKey(), e.getValue() == null ? "" : e.getValue(), text);
		}
		// The file always goes in a part named "file" with type image/jpeg, whatever its real
		// format.
		builder.addBinaryBody("file", file, ContentType.create("image/jpeg"), file.getName());
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		// Returns the response body decoded as UTF-8. Errors are thrown to the caller.
		return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
	}

	public File saveBitmap(Bitmap bitmap, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "vpeizhen");
		// Creates the vpeizhen folder at the root of external storage if it does not exist.
		dir.mkdirs();
		File f = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(f);
			// Writes JPEG at quality 90. If anything fails, the error is printed and the File is
			// still returned.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	public static String MD5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// b & 0xff turns the signed byte into 0..255 and %02x pads it to two digits,
				// giving 32 lowercase hex characters in total. For example, "abc" hashes to
				// 900150983cd24fb0d6963f7d28e17f72.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String MD5_url(String userid, String da) {
		// The user id and the timestamp are joined with nothing between them before hashing.
		return MD5(userid + da);
	}

	public static String get_date_time() {
		// Device local time with second precision, for example 2014-03-02 09:15:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static void Save_drawable_to_file(Drawable drawable, String path) {
		try {
			File f = new File(path);
			f.getParentFile().mkdirs();
			// Only a BitmapDrawable works here. Any other Drawable type throws ClassCastException,
			// which is caught and printed.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			FileOutputStream out = new FileOutputStream(f);
			// A path ending in ".png", in any case, is saved as PNG, where the quality of 90 is
			// ignored. Anything else becomes JPEG.
			bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap getHttpBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data that is not an image, so a null result means
			// either a failure or undecodable content.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
