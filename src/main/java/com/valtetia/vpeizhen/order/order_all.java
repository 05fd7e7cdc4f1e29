/*
 * Shows a paged list of service packages that are fetched as JSON from the server, and opens a
 * detail screen for the row the user taps. onCreate reads hospital, department and doctor values
 * from the starting intent, wires the list, its footer button and a progress dialog, and then
 * starts the first load. load_data runs getJosn on a worker thread, turns each JSON object into a
 * row map and posts the rows or a status code to myHandler. The handler, on the UI thread, appends
 * the rows to mList and refreshes the adapter. The fromLoad offset is shared between these steps
 * and grows by the number of rows received, so each tap of the footer button asks for the next
 * page.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class order_all extends Activity implements AbsListView.OnScrollListener {
	private TextView mTextView;
	private ImageButton mImageButton;
	private ImageButton mButton;
	private String userid;
	private ImageView img;
	private String hos_id;
	private String hos_name;
	private String dep_id;
	private String doctor_id;
	private String doctor_name;
	private String dep_name;
	private String BaseUrl;// 服务器网址
	private String city_id;

	// 声明一个Adapter对象
	private SimpleAdapter mAdapter;

	private Button loadMoreButton;// 加载更多按钮
	private View loadMoreView;
	/**
	 * Offset sent as "from" on the next request; the worker thread advances it by the number of
	 * rows actually returned, and nothing in the shown code resets it.
	 */
	private int fromLoad = 0;
	/**
	 * Page size, sent to the server in the "to" parameter.
	 */
	private int LoadStep = 10;
	// 存储数据的列表对象
	private List<Map<String, Object>> mList;
	private ListView mListView;
	private AsyncImageTask imageTask;
	/**
	 * Chooses which empty-list message handler case 2 shows; it starts as "0" and nothing shown
	 * here changes it.
	 */
	private String selfFlag = "0";
	private final static int modify_memo = 1;
	private String is_need_doctor;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) // resultCode为回传的标记
		{
		case RESULT_OK:
			switch (requestCode) {
			case modify_memo:
				// A missing "position" extra defaults to 0, so the memo would then be written into
				// the first row.
				int pos = data.getIntExtra("position", 0);
				if (pos >= 0) {
					String temp = data.getStringExtra("memo");
					Map<String, Object> mymap = mList.get(pos);
					mymap.put("memo", temp);
					mList.set(pos, mymap);
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hospital_rec);

		GlobalVar appState = ((GlobalVar) getApplicationContext());

		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("所有套餐");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		ImageButton mRight = (ImageButton) findViewById(R.id.b_finish);
		mRight.setVisibility(View.GONE);

		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 获取传递过来的数据
		Intent intent = getIntent();
		is_need_doctor = appState.trimStr(intent.getStringExtra("is_need_doctor"));
		hos_id = appState.trimStr(intent.getStringExtra("hos_id"));
		hos_name = appState.trimStr(intent.getStringExtra("hos_name"));
		dep_id = appState.trimStr(intent.getStringExtra("dep_id"));
		dep_name = appState.trimStr(intent.getStringExtra("dep_name"));
		doctor_id = appState.trimStr(intent.getStringExtra("doctor_id"));
		doctor_name = appState.trimStr(intent.getStringExtra("doctor_name"));
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				// The footer text changes to a loading label here; every handler case sets it back
				// to "加载更多".
				if (appState.isNetConnected()) {
					loadMoreButton.setText("数据加载中...");
					load_data();// 加载更多数据
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 标题中的按钮
		mButton = (ImageButton) findViewById(R.id.b_finish);

		userid = appState.getUserId_2();
		BaseUrl = appState.getHost();
		imageTask = new AsyncImageTask();

		// 从资源文件中获取ListView对象
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.my_text));
		// The footer is added before setAdapter, which older Android versions require for footers
		// to appear.
		mListView.addFooterView(loadMoreView);
		mListView.setOnScrollListener(this);
		// With empty from/to arrays SimpleAdapter binds no fields itself; getView fills the title,
		// image and guide views by hand.
		String mFrom[] = {};
		int mTo[] = {};
		mList = new ArrayList<Map<String, Object>>();
		mAdapter = new SimpleAdapter(this, mList, R.layout.order_all_item, mFrom, mTo) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The cast holds because load_data builds every row as a HashMap.
				HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
				String price = map.get("price").toString();
				String unit = map.get("unit").toString();
				String discount = map.get("discount").toString();
				String title, temp;

				// "1" means no discount. Any other value is multiplied by 10 for the 折 label, so
				// "0.5" becomes 5.0 and shows "5.0折优惠". A non-numeric value makes Double.valueOf
				// throw inside getView.
				if (discount.equals("1")) {
					title = map.get("title").toString() + "( " + price + " 元/" + unit + ")";
				} else {
					Double discount_d = Double.valueOf(discount) * 10;
					String dis_temp = Double.toString(discount_d);
					temp = dis_temp + "折优惠";
					title = map.get("title").toString() + "( " + price + " 元/" + unit + "  " + temp + ")";
				}
				// 显示标题
				TextView lab_title = (TextView) view.findViewById(R.id.lab_title);
				lab_title.setText(title);
				img = (ImageView) view.findViewById(R.id.img);
				String headpic = map.get("pic").toString();// 图片路径
				String imgUrl = BaseUrl + headpic;
				// The position tag lets the async callback find this ImageView again with
				// findViewWithTag; a recycled view now tagged with another position will not
				// match.
				img.setTag(position);

				// JSONObject.getString turns a JSON null into the text "null", so both forms mean
				// the row has no picture.
				if (headpic.equals("null") || headpic.equals("")) {// 没有图片
					img.setImageResource(R.drawable.default_head);
				} else {
					// Pictures are cached under the zhuixunbao folder of external storage, at the
					// same relative path the server uses.
					String path = Environment.getExternalStorageDirectory().getPath() + "/zhuixunbao/" + headpic;
					File f = new File(path);
					File picDir = new File(Environment.getExternalStorageDirectory().getPath(), "zhuixunbao");
					// A picture path that resolves outside the cache folder, for example one using
					// "..", gets the default image and is neither read nor downloaded.
					if (!isInsideFolder(picDir, f)) {
						img.setImageResource(R.drawable.default_head);
					} else if (f.exists()) {
						FileInputStream fis;
						try {
							fis = new FileInputStream(path);
							Bitmap bit = BitmapFactory.decodeStream(fis);
							img.setImageBitmap(bit);// 设置图像
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						try {
							// Only the download URL gets the URL-encoded userid; the local cache
							// path keeps the raw text. If encoding fails, imgUrl stays BaseUrl
							// plus headpic.
							String myString = headpic.replace(userid, URLEncoder.encode(userid, "utf-8"));
							imgUrl = BaseUrl + myString;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						img.setImageResource(R.drawable.default_head);
						imageTask.loadImage(position, imgUrl, path, new AsyncImageTask.ImageCallback() {

							@Override
							public void imageLoaded(Drawable image, int id, String path) {
								// If the row has scrolled away, no view carries the tag, and the
								// downloaded image is neither shown nor saved, because saving sits
								// inside the mainBg check.
								ImageView mainBg = (ImageView) mListView.findViewWithTag(id);
								if (image != null) {
									if (mainBg != null) {
										mainBg.setImageDrawable(image);
										File f = new File(path);
										if (!f.exists()) {
											GlobalVar.Save_drawable_to_file(image, path);
										}
									}
								} else if (mainBg != null) {
									mainBg.setImageResource(R.drawable.default_head);
								}
							}
						});
					}
				}
				String guide = map.get("guide").toString();
				TextView lab_guide = (TextView) view.findViewById(R.id.lab_guide);
				lab_guide.setText(guide);

				return view;
			}
		};
		// 为ListView绑定适配器
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(findViewById(R.id.my_text));
		// 注册一个单击ListView选项的事件侦听器
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// HashMap对象
				@SuppressWarnings("rawtypes")
				HashMap item = (HashMap) adapterView.getItemAtPosition(position);
				// 从HashMap对象获得文字
				String type_id = item.get("type_id").toString();
				// 打开套餐介绍页面
				Intent i = new Intent(order_all.this, order_type_intro.class);

				Bundle bundle = new Bundle();
				bundle.putString("type_id", type_id);
				bundle.putString("hos_id", hos_id);
				bundle.putString("hos_name", hos_name);
				bundle.putString("dep_id", dep_id);
				bundle.putString("dep_name", dep_name);
				bundle.putString("doctor_id", doctor_id);
				bundle.putString("doctor_name", doctor_name);
				i.putExtras(bundle);

				startActivity(i);
			}
		});
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);// 必须按返回键才能取消
		pd1.setCanceledOnTouchOutside(false);// 点屏幕不能取消加载框
		// Cancelling sets the worker's interrupt flag. The blocking HTTP call is not cut short,
		// but the isInterrupted checks in load_data drop its result. Clearing myThread lets
		// load_data start a new worker.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// 监听返回键处理
			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null) {
					myThread.interrupt();
				}
				myThread = null;
			}
		});
		// 加载数据
		if (appState.isNetConnected()) {
			pd1.setMessage("正在加载数据,请稍候......");
			pd1.show();
			// The footer stays hidden until the first page arrives; handler case 1 decides whether
			// to show it.
			loadMoreButton.setVisibility(View.GONE);
			load_data();// 加载更多数据
		} else {
			Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there.
	 * Its what codes 1 to 4 match Return_Type.rec_type.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 增加数据成功
				mList.addAll((List<Map<String, Object>>) msg.obj);
				mAdapter.notifyDataSetChanged();// 适配器更新
				loadMoreButton.setText("加载更多");
				// This tests the total row count, not the page size. A first page of 7 rows hides
				// the button, while pages of 10 and then 3 (13 in total) leave it visible.
				if (mList.size() < 10) {
					loadMoreButton.setVisibility(View.GONE);
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}
				if (pd1 != null)
					pd1.dismiss();
				break;
			case 2:// 没有数据
				if (pd1 != null)
					pd1.dismiss();
				// The empty-list text is only replaced when no rows have loaded yet; otherwise
				// only the button label is reset.
				if (mList.size() == 0 && selfFlag.equals("0")) {
					String temp = "没有分享记录，可能原因：\n"
							+ "1：未添加好友。\n"
							+ "2：好友未分享给我， 请好友设置.";
					TextView mText = (TextView) findViewById(R.id.my_text);
					mText.setGravity(Gravity.LEFT);
					mText.setText(temp);
				} else if (mList.size() == 0 && selfFlag.equals("1")) {
					String temp = "没有记录.";
					TextView mText = (TextView) findViewById(R.id.my_text);
					mText.setGravity(Gravity.CENTER);
					mText.setText(temp);
				}
				mAdapter.notifyDataSetChanged();// 适配器更新
				loadMoreButton.setText("加载更多");
				break;

			case 3:// 网络连接错误
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(order_all.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
				mAdapter.notifyDataSetChanged();// 适配器更新
				TextView txtv = (TextView) findViewById(R.id.my_text);
				txtv.setText("网格连接错误!");
				loadMoreButton.setText("加载更多");
				break;
			// Code 4 covers every exception thrown in getJosn or during row parsing, not only
			// timeouts.
			case 4:// 读取数据超时
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(order_all.this, "读取数据超时，请稍候重试！", Toast.LENGTH_LONG).show();
				TextView txtv4 = (TextView) findViewById(R.id.my_text);
				txtv4.setText("读取数据超时!");
				loadMoreButton.setText("加载更多");
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 返回值定义
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	// 取得json数据
	public Return_Type getJosn(int from, int step) {
		Return_Type ret = new Return_Type();
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		city_id = appState.getCityId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();// 定义一个LIST表单
		params.add(new BasicNameValuePair("userid", userid + ""));
		if (is_need_doctor.equals("1")) {
			params.add(new BasicNameValuePair("type", "get_type_need_doctor"));
		} else {
			params.add(new BasicNameValuePair("type", "get_order_type"));
		}
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("to", Integer.toString(step)));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "get_bill.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			// The connection must open within 15 seconds, and each read may wait up to 60 seconds;
			// either timeout ends up as code 4.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			// 返回HttpResponse对象
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 判断是够请求成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// readLine drops line breaks, so the body is joined into one string before it is
				// compared or parsed.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				// The exact body "40024" marks an empty result; any other body must parse as a
				// JSON array, or the catch returns code 4.
				if (builder.toString().equals("40024")) {
					ret.rec_type = 2;// 没有数据
					ret.rec_data = null;
				} else {
					JSONArray data = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = data;
				}
			} else {
				ret.rec_type = 3;// 网络错误
				ret.rec_data = null;
			}
		} catch (Exception e) {
			ret.rec_type = 4;// 读取数据超时
			ret.rec_data = null;
		}
		return ret;
	}

	/**
	 * Scrolling loads nothing; the next page is fetched only through the footer button.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private Thread myThread;
	private ProgressDialog pd1;

	/**
	 * Returns at once while a worker is still running, so repeated taps never run two fetches at
	 * the same time.
	 */
	public void load_data() {
		if (myThread != null && myThread.isAlive()) return;
		// 开线程增加数据
		myThread = new Thread() {
			@Override
			public void run() {
				// Looper.prepare gives this worker thread its own looper.
				Looper.prepare();
				try {
					Return_Type result = getJosn(fromLoad, LoadStep);
					if (!this.isInterrupted()) {
						if (result.rec_type == 1) {// 得到json数据转换值
							// The offset moves by the array length before the rows are parsed;
							// starting from 0 and receiving 10 rows, the next request sends
							// from=10.
							fromLoad = fromLoad + result.rec_data.length();
							List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < result.rec_data.length(); i++) {
								// getString throws if a key is missing; the catch then sends code
								// 4, and none of this page's rows are added.
								JSONObject obj = result.rec_data.getJSONObject(i);
								Map<String, Object> mMap = new HashMap<String, Object>();

								mMap.put("id", obj.getString("id"));
								mMap.put("type_id", obj.getString("type_id"));
								mMap.put("title", obj.getString("title"));
								mMap.put("guide", obj.getString("guide"));
								mMap.put("price", obj.getString("price"));
								mMap.put("unit", obj.getString("unit"));
								mMap.put("discount", obj.getString("discount"));
								mMap.put("pic", obj.getString("pic"));
								rows.add(mMap);
							}
							if (!this.isInterrupted())
								myHandler.obtainMessage(1, rows).sendToTarget();// 发送消息
						} else {
							// Codes 2, 3 and 4 are passed on to the handler as they are.
							myHandler.sendEmptyMessage(result.rec_type);// 发送没有消息，或者网络错误消息
						}
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(4);
				}
			}
		};
		myThread.start();
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator
	 * keeps a sibling folder such as "zhuixunbao2" from matching the prefix. An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
