/*
 * Shows a paged list of cities fetched from the server and hands the chosen city back to the
 * caller through setResult, with cityid and city as extras. onCreate builds the list, a footer
 * button and a cancelable progress dialog, then calls load_data. load_data runs getJosn on a new
 * thread, turns the JSON array into row maps and posts them to myHandler. On the main thread,
 * myHandler appends the rows, advances fromLoad, toggles the footer and dismisses the dialog.
 * fromLoad and LoadStep give each request its offset and page size, and myThread is the load that
 * cancelling the dialog interrupts.
 */
package com.valtetia.vpeizhen.hospital;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.io.InputStreamReader;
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

public class city_list extends Activity implements OnScrollListener {

	private ImageView	img;

	private SimpleAdapter mAdapter;

	private View loadMoreView;

	private Button loadMoreButton;

	private AsyncImageTask imageTask;

	private ListView mListView;

	private List<Map<String, Object>> mList;

	private TextView mTextView;

	private ImageButton mImageButton, mButton;

	private Thread myThread;

	private ProgressDialog pd1;

	/**
	 * Offset of the next page; it is advanced only on the main thread by the number of rows each
	 * page delivers, so pages of 10 then 7 leave it at 17.
	 */
	private int fromLoad = 0;
	/**
	 * Page size sent as "to"; a page shorter than this is taken as the last one.
	 */
	private int LoadStep = 10;
	private String city_id;
	

	private String userid ;

	private String BaseUrl ;
	
	private String selfFlag = "0";

	/**
	 * Outcome of getJosn: rec_type 1 carries the parsed array, 2 means the body was exactly 40024,
	 * 3 a non-200 status, 4 any exception; rec_data is null for every type except 1.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}
	
	private String filter_user = "";

	/**
	 * Request code checked in onActivityResult; a result for it writes the returned memo into the
	 * row at the returned position.
	 */
	private static final int modify_memo = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case modify_memo:
				// A missing position extra defaults to 0, so the first row is updated.
				int pos = data.getIntExtra("position", 0);
				if (pos >= 0) {
					String temp = data.getStringExtra("memo");
					Map<String, Object> mymap = mList.get(pos);
					mymap.put("memo", temp);
					mList.set(pos, mymap);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		case RESULT_CANCELED:

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.hospital_rec);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("城市列表"); // 设置顶端的名字
		
		 ImageButton b_finish;
	 	 b_finish = (ImageButton) findViewById(R.id.b_finish);
	 	 b_finish.setVisibility(View.GONE);
	 	 
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				city_list.this.finish(); // 返回
			}
		});

		// The footer stays in the list for the activity's whole life; only its button's visibility
		// and text change between loads.
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);

		loadMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				GlobalVar appState = ((GlobalVar) getApplicationContext());
				if(appState.isNetConnected())
				{
					// The button's label returns to its idle text on messages 1, 3 and 4; message
					// 2 hides the button instead.
					pd1.setMessage("正在加载数据,请稍候......");
					pd1.show();
					loadMoreButton.setText("数据加载中...");
					load_data();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		mButton = (ImageButton) findViewById(R.id.b_finish);

		GlobalVar appState = ((GlobalVar) getApplicationContext());
		userid = appState.getUserId_2();
		BaseUrl = appState.getHost();

		imageTask = new AsyncImageTask();

		mListView = (ListView) findViewById(R.id.listview);

		mListView.setEmptyView(findViewById(R.id.my_text));
		mListView.addFooterView(loadMoreView);
		mListView.setOnScrollListener(this);

		String[] from = {};
		int[] to = {};
		mList = new ArrayList<Map<String, Object>>();
		// from and to are empty, so SimpleAdapter binds no views itself; getView sets the one
		// label by hand.
		mAdapter = new SimpleAdapter(this, mList, R.layout.depart_item, from,
				to) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) this
						.getItem(position);
				
				String temp_city_name;
				// Rows come only from load_data, which always puts both cityid and city, so these
				// lookups never return null.
				temp_city_name = "城 市：" + map.get("city").toString()
				;
				

				TextView lab_city_name = (TextView) view
						.findViewById(R.id.lab_dep_name);

				lab_city_name.setText(temp_city_name);

				return view;
			}
		};

		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(findViewById(R.id.my_text));

		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings({ "unchecked", "unchecked" })
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				String city_id = map.get("cityid").toString();
				String city_name = map.get("city").toString();

				Intent intent = new Intent();

				Bundle bundle = new Bundle();
				bundle.putString("cityid", city_id); 
				bundle.putString("city", city_name); 
				intent.putExtras(bundle);

				// RESULT_OK with the two extras is what the caller receives; leaving through the
				// top button finishes without setting a result, which Android reports as
				// RESULT_CANCELED.
				setResult(RESULT_OK, intent);
				finish();

			}
		});

		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// The back key cancels the dialog, but touches outside it do not. Cancel interrupts the
		// load, and the thread notices this only at its isInterrupted checks, not during the HTTP
		// call.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});
		
		if(appState.isNetConnected())
		{
			pd1.setMessage("正在加载数据,请稍候......");
			pd1.show();
			// The first load hides the footer. Message 1 shows it again once a page brings
			// LoadStep rows.
			loadMoreButton.setVisibility(View.GONE);
			load_data();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Sends a GET with type=get_city, the userid, the offset from, the page size step as "to", the
	 * timestamp da and para derived from both.
	 * Connect timeout is 15 s and read timeout 60 s. Every failure path is reported through
	 * rec_type, never thrown.
	 */
	public Return_Type getJosn(int from, int step,String f_user) {

		HttpGet httpRequest;
		JSONArray data;
		Return_Type ret = new Return_Type();
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		// Host and user id are re-read from GlobalVar on every call, overwriting the values set in
		// onCreate.
		city_id = appState.getCityId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("userid", String.valueOf(userid)));
    	params.add(new BasicNameValuePair("type", "get_city"));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("to", Integer.toString(step)));
		String da = GlobalVar.get_date_time() ;
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		try {
			// 发出HTTP request
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "get_bill.php?" + paramString;

			httpRequest = new HttpGet(httpUrl);
			
			HttpClient httpclient = new DefaultHttpClient();
			// 请求超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			// 读取超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// Lines are joined without separators, so the body loses its line breaks, which
				// JSON does not need.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat",">>>>>>"+builder.toString());
				// Only a body exactly equal to 40024 maps to 2; anything else must parse as a JSON
				// array, and a parse failure falls to the catch as 4.
				if(!builder.toString().equals("40024"))
				{
					data = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = data;
				}
				else
				{
					ret.rec_type = 2;
					ret.rec_data = null;
				}
			} 
			else {
				ret.rec_type = 3;
				ret.rec_data = null;
			}
		} catch (Exception e) {
			// Timeouts, I/O errors and malformed JSON all become 4.
			ret.rec_type = 4;
			ret.rec_data = null;
		}
		return ret;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// This runs on the main thread, so mList and fromLoad change only here and never
				// while the adapter is drawing.
				List<Map<String, Object>> rows = (List<Map<String, Object>>) msg.obj;
				mList.addAll(rows);
				fromLoad += rows.size();
				mAdapter.notifyDataSetChanged();
				loadMoreButton.setText("加载更多");
				// Example: a page of 7 rows hides the footer; a page of 10 shows it.
				if(rows.size() < LoadStep)
					loadMoreButton.setVisibility(View.GONE);
				else
					loadMoreButton.setVisibility(View.VISIBLE);
				if (pd1 != null) {
					pd1.dismiss();
				}
				break;// 刷新数据
			// Keeps the existing rows, hides the footer and shows no message.
			case 2:
				if (pd1 != null) {
					pd1.dismiss();
				}
				loadMoreButton.setVisibility(View.GONE);
				break;
			// Cases 3 and 4 leave the footer's visibility as it was, so after a failed first load
			// it stays hidden and only the empty view's text reports the error.
			case 3:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(city_list.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
				mAdapter.notifyDataSetChanged();

				((TextView) findViewById(R.id.my_text)).setText("网格连接错误!");

				loadMoreButton.setText("加载更多");
				
				break;
			case 4:
				if (pd1 != null) {
					pd1.dismiss();
				}
				Toast.makeText(city_list.this, "读取数据超时，请稍候重试！", Toast.LENGTH_LONG).show();
				((TextView) findViewById(R.id.my_text)).setText("读取数据超时!");
				loadMoreButton.setText("加载更多");
				
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void load_data() {

		myThread = new Thread() {
			@SuppressWarnings("rawtypes")
			@Override
			public void run() {
				// Gives this new thread a Looper; Looper.prepare throws if it is called twice on
				// one thread, which cannot happen here because each load_data call makes a new
				// thread.
				Looper.prepare();
				try {
					// fromLoad is read here on the worker thread when the request starts, so the
					// request uses the offset in place at that moment.
					Return_Type result = getJosn(fromLoad,LoadStep,filter_user);
					if (isInterrupted())
						return;
					if (result.rec_type == 1) {
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < result.rec_data.length(); i++) {
							// getString throws if an element lacks cityid or city, which drops the
							// whole page and sends 4 through the catch.
							JSONObject obj = result.rec_data.getJSONObject(i);
							Map<String, Object> mMap = new HashMap<String, Object>();
							mMap.put("cityid", obj.getString("cityid"));
							mMap.put("city", obj.getString("city"));
							rows.add(mMap);
						}
						if (isInterrupted()) {
							return;
						}
						// Not sent if interrupted, so the dialog stays up and the rows are dropped.
						myHandler.obtainMessage(1, rows).sendToTarget();
					} 
					else {
						myHandler.sendEmptyMessage(result.rec_type);
					}
				} 
				catch (Exception e) {
					myHandler.sendEmptyMessage(4);
				}

			}
		};
		myThread.start();
	}

}
