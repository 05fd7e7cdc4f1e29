/*
 * Shows a paged list of doctors for the hospital and department passed in the Intent, fetched from
 * the server's hospital.php endpoint. load_data runs getJosn on a worker thread, turns the JSON
 * rows into maps and posts them to myHandler, which appends them to mList on the UI thread and
 * refreshes the adapter. fromLoad and the footer button carry paging state between calls, and
 * myThread is shared with the progress dialog's cancel listener. Row avatars come from a file
 * cache on external storage or are downloaded through AsyncImageTask. Tapping a doctor either
 * opens order_all or returns the doctor to the caller, depending on main_select_type.
 */
package com.valtetia.vpeizhen.hospital;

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
import com.valtetia.vpeizhen.order.order_all;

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

/**
 * The scroll listener callbacks are empty, so further pages load only through the footer button.
 */
public class doctor_list extends Activity implements AbsListView.OnScrollListener {
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private Button loadMoreButton;
	private View loadMoreView;
	/**
	 * Offset of the next page, sent as "from"; the worker thread advances it by the number of rows
	 * received, so two full pages of 10 take it from 0 to 20.
	 */
	private int fromLoad = 0;
	/**
	 * Page size, sent as "to"; the handler also compares each page against it to decide whether
	 * more rows may exist.
	 */
	private int LoadStep = 10;
	private String BaseUrl, userid, city_id, dep_id, hos_id,hos_name,dep_name;
	private ProgressDialog pd1 = null;
	private Thread myThread;
	private String filter_user = "";
	private TextView mTextView;
	private ImageButton mImageButton;
	private AsyncImageTask imageTask;
	private ImageView img;
	/**
	 * Backing list shared with mAdapter; it is changed only on the UI thread, by myHandler and
	 * onActivityResult.
	 */
	private List<Map<String, Object>> mList;
	private String main_select_type;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) // resultCode为回传的标记
		{
		case RESULT_OK:
			switch (requestCode) {
			case modify_memo:
				// Falls back to row 0 when the caller sends no position.
				int pos = data.getIntExtra("position", 0);				
				if(pos>=0){
					String temp=data.getStringExtra("memo");
					Map<String, Object> mymap = mList.get(pos);
					mymap.put("memo", temp);
					mList.set(pos, mymap);					
					mAdapter.notifyDataSetChanged(); 	// ListView刷新显示数据
				}				
				break;
			}
		}
	}
	private ImageButton mButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hospital_rec);

		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("选择医生");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish(); // 结束本Activity
			}
		});

		Intent intent = this.getIntent(); 		// 获取已有的intent对象
		hos_id = intent.getStringExtra("hos_id");
		dep_id = intent.getStringExtra("dep_id");
		main_select_type=intent.getStringExtra("main_select_type");
		//------------底部加载更多-----
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap checks connectivity first; load_data itself ignores taps while a fetch
				// thread is still alive.
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				if (appState.isNetConnected()) {
					loadMoreButton.setText("数据加载中...");
					load_data();
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
//----------底部加载更多-结束----------
		mButton = (ImageButton) findViewById(R.id.b_finish);	
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		userid = appState.getUserId_2();
		BaseUrl = appState.getHost();
		imageTask=new AsyncImageTask();
		mListView = (ListView) findViewById(R.id.listview);	
		mListView.setEmptyView(findViewById(R.id.my_text));
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(loadMoreView); // 添加底部加载更多界面
		mListView.setOnScrollListener(this);
		// With no from/to mappings, SimpleAdapter binds nothing itself; the getView override fills
		// every field.
		String[] mFrom = new String[] {};
		int[] mTo = new int[] {};
		mList = new ArrayList<Map<String, Object>>();
		mAdapter = new SimpleAdapter(this, mList,
				R.layout.doctor_item, mFrom, mTo)
		{   
			  public View getView(int position, View convertView, ViewGroup parent)
			  {
				    View view = super.getView(position, convertView, parent);
				    // The cast holds because load_data builds each row as a HashMap with every key
				    // read here, so no toString call meets a null.
				    HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
				    String hos_name = "医院：" + map.get("hos_name").toString();
				    TextView lab_hos_name = (TextView) view.findViewById(R.id.lab_hos_name);
				    lab_hos_name.setText(hos_name);
				    String dep_name = "科室：" + map.get("dep_name").toString();
				    TextView lab_dep_name = (TextView) view.findViewById(R.id.lab_dep_name);
				    lab_dep_name.setText(dep_name);
		 
				    String doctor_name = "医生：" + map.get("username").toString();
				    TextView lab_doctor_name = (TextView) view.findViewById(R.id.lab_doctor);
				    lab_doctor_name.setText(doctor_name);
				    String major = "擅长：" + map.get("major").toString();
				    TextView lab_major = (TextView) view.findViewById(R.id.lab_major);
				    lab_major.setText(major);
					img=(ImageView)view.findViewById(R.id.img);
					Log.d("report", "正在更新界面！");
					String headpic=map.get("headpic").toString();
					String imgUrl=BaseUrl+headpic;					
					// The position tag lets the download callback find this row's ImageView later;
					// if the view has since been recycled for another position, findViewWithTag
					// returns null and the image is neither shown nor saved.
					img.setTag(position);
					// The text "null" is what org.json's getString yields for a JSON null, so both
					// it and an empty value get the placeholder.
					if(headpic.equals("null") || headpic.equals("")){
						img.setImageResource(R.drawable.person_doctor);
					}
					else{					
						// headpic is a relative path appended both to BaseUrl for download and to
						// this cache directory for the local copy.
						File baseDir = new File(Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/");
						String path=Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/"+headpic;
						File f = new File(path);	
						// A headpic that resolves outside the cache directory, such as one
						// starting with "../", gets the placeholder and is never downloaded or
						// read.
						if(!isInsideDir(baseDir, f))
						{
							img.setImageResource(R.drawable.person_doctor);
						}
						else if(f.exists())
						{
							// A cached file is decoded synchronously on the UI thread during
							// getView.
							try
							{						
								FileInputStream	fis = new FileInputStream(path);	
								Bitmap bit=BitmapFactory.decodeStream(fis);
								img.setImageBitmap(bit);		
								try {
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}	
						}
						else{
							// The placeholder shows until the download finishes.
							img.setImageResource(R.drawable.person_doctor);
							try {
								// Only the download URL gets the URL-encoded user id; the local
								// path keeps the raw one, so a userid "a b" becomes "a+b" in the
								// URL but stays "a b" on disk.
								String myString=headpic.replace(userid, URLEncoder.encode(userid,"utf-8"));
								imgUrl=BaseUrl+myString;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							imageTask.loadImage(position, imgUrl,path,new AsyncImageTask.ImageCallback() {		
							    public void imageLoaded(Drawable image, int id, String mypath) 
							    {				    	
							    	// The image is saved to the cache path only after it was shown
							    	// and only if no file exists there yet.
							    	if(image!=null)
							    	{
							    		ImageView mainBg = (ImageView) mListView.findViewWithTag(id);
										if (mainBg != null) {
											mainBg.setImageDrawable(image);
											File f = new File(mypath);
											if (!f.exists()) {
												GlobalVar.Save_drawable_to_file(image,mypath);
											}
										}
							    	}								
								}
							});
						}
					}										
					return view;
			  }
		};
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(findViewById(R.id.my_text));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 列表数据点击事件处理
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				String doctor_id = map.get("userid").toString();
				String doctor_name = map.get("username").toString();
				hos_name=map.get("hos_name").toString();
			    dep_name=map.get("dep_name").toString();
				// A value of "1" forwards hospital, department and doctor to order_all and keeps
				// this screen open; any other value hands the doctor id and name back to the
				// calling activity and closes this one.
				if(main_select_type.equals("1"))
				{
					Intent i = new Intent(doctor_list.this,order_all.class);
					Bundle bundle = new Bundle();
					bundle.putString("is_need_doctor","1");
					bundle.putString("hos_id",hos_id);
					bundle.putString("hos_name",hos_name);
					bundle.putString("dep_id",dep_id);
					bundle.putString("dep_name",dep_name);
					bundle.putString("doctor_id",doctor_id);
					bundle.putString("doctor_name", doctor_name);
					i.putExtras(bundle);
					startActivity(i);
				}
				else{
					Intent intent = new Intent();		// 实例化Intent			
					Bundle bundle = new Bundle();
					bundle.putString("doctor_id", doctor_id);
					bundle.putString("doctor_name", doctor_name);
					intent.putExtras(bundle);// 向Intent中添加数据
					doctor_list.this.setResult(RESULT_OK, intent);		// 传回Intent对象
					finish();			
				}
			}
		});
		// Back cancels the dialog; the listener interrupts the worker and clears myThread so the
		// next load_data can start a new thread, and the interrupted worker drops its successful
		// result.
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null) {
					myThread.interrupt();
				}
				myThread = null;
			}
		});
		
		if (appState.isNetConnected()) {
			pd1.setMessage("正在加载数据,请稍候......");
			pd1.show();
			// The footer stays hidden until the first page shows whether more rows exist.
			loadMoreButton.setVisibility(View.GONE);
			load_data();
		} else {
			Toast.makeText(getApplicationContext(), "网络连接错误！",
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread; what codes match Return_Type.rec_type: 1 rows, 2 no records, 3 non-200 status, 4
	 * exception.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// msg.obj carries the list built by load_data; dismissing pd1 here also covers
				// later pages, where it is already hidden.
				case 1:	
				{
					List<Map<String, Object>> rows = (List<Map<String, Object>>) msg.obj;
					mList.addAll(rows);
					mAdapter.notifyDataSetChanged();
					loadMoreButton.setText("加载更多");
					// The button stays visible only after a full page of LoadStep rows.
					if (rows.size() < LoadStep) 
						loadMoreButton.setVisibility(View.GONE);
					else
						loadMoreButton.setVisibility(View.VISIBLE);
					if (pd1 != null)
						pd1.dismiss();
					break;
				}
				// The server reported no records; on a later page the list is already non-empty,
				// so the empty-view text stays hidden and only the footer disappears.
				case 2:
				{
					if (pd1 != null)
						pd1.dismiss();
					TextView mText =(TextView)findViewById(R.id.my_text);
					mText.setText("医生记录为空!");
					loadMoreButton.setVisibility(View.GONE);
					break;
				}
				// The button text is reset but its visibility left as it was, so a visible footer
				// still allows a retry.
				case 3:
				{
					
					if (pd1 != null)
						pd1.dismiss();
					Toast.makeText(doctor_list.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
					mAdapter.notifyDataSetChanged();
					TextView mText =(TextView)findViewById(R.id.my_text);
					mText.setText("网格连接错误!");
					loadMoreButton.setText("加载更多");
					break;
				}
				case 4:
				{
					if (pd1 != null)
						pd1.dismiss();
					Toast.makeText(doctor_list.this, "数据读取错误，请重试！", Toast.LENGTH_LONG).show();
					TextView mText =(TextView)findViewById(R.id.my_text);
					mText.setText("数据读取错误，请重试!");
					loadMoreButton.setText("加载更多");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Builds a GET URL from the user, hospital, department and paging values plus a para signature
	 * made by MD5_url from the user id and the timestamp da, which is sent as well. It blocks on
	 * the network, so it is only called from load_data's worker thread. Server host and user id
	 * are reread from GlobalVar on every call. For the second page with the default step the query
	 * carries from=10 and to=10, a count rather than an end index.
	 */
	public Return_Type getJosn(int from, int step, String f_user) {
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		city_id = appState.getCityId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", "get_doctor"));
		params.add(new BasicNameValuePair("hos_id", hos_id));
		params.add(new BasicNameValuePair("dep_id", dep_id));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("to", Integer.toString(step)));
		String da=GlobalVar.get_date_time();
		String para=GlobalVar.MD5_url(userid,da);
		params.add(new BasicNameValuePair("para", para)); 				
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret=new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "hospital.php?" + paramString;
			// 获取HttpGet对象
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse;
			// 设置链接超时和 Socket 超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					15000); // 设置连接超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000); // 设置 Socket 超时

			httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// readLine strips line breaks, so a multi-line body is joined into one string
				// before parsing.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				// Only these two exact bodies mean "no records"; any other 200 body must be a JSON
				// array, and anything else throws inside the try and becomes type 4.
				if(builder.toString().equals("40024")|| builder.toString().equals("40023")){
					ret.rec_type=2;
					ret.rec_data=null;
					return ret;
				}
				else{
					JSONArray data = new JSONArray(builder.toString());	
					ret.rec_type=1;
					ret.rec_data=data;
					return ret;
				}
			} else {
				ret.rec_type=3;
				ret.rec_data=null;				
			}
		} catch (Exception e) {
			ret.rec_type=4;
			ret.rec_data=null;
		}
		return ret;
	}
	/**
	 * rec_data is non-null only when rec_type is 1.
	 */
	public class Return_Type {
		public int rec_type;
		public JSONArray rec_data;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	/**
	 * Returns at once while a previous fetch thread is alive, so repeated taps cannot request the
	 * same offset twice.
	 */
	public void load_data() {
		if (myThread != null && myThread.isAlive())
			return;
		myThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					Return_Type result = getJosn(fromLoad, LoadStep, filter_user);
					// After a cancel, neither rows nor error codes from getJosn are posted.
					if (!this.isInterrupted()) {
						if (result.rec_type==1) {
							// The offset advances by the count the server actually returned, e.g.
							// 7 rows move it from 10 to 17.
							fromLoad += result.rec_data.length();
							List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < result.rec_data.length(); i++) {
								// getString throws when a key is missing, which sends message 4
								// through the catch below.
								JSONObject obj = result.rec_data.getJSONObject(i);
								Map<String, Object> mMap = new HashMap<String, Object>();
								mMap.put("userid", obj.getString("userid"));
								mMap.put("username", obj.getString("username"));
								mMap.put("level", obj.getString("level"));
								mMap.put("major", obj.getString("major"));
								mMap.put("hos_name", obj.getString("hos_name"));
								mMap.put("dep_name", obj.getString("dep_name"));
								mMap.put("headpic", obj.getString("headpic"));
								rows.add(mMap);
							}
							// Checked again after parsing so a cancel that arrives during parsing
							// still drops the page.
							if(!this.isInterrupted())
								myHandler.obtainMessage(1, rows).sendToTarget();
						} else
							myHandler.sendEmptyMessage(result.rec_type);
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(4);
				}
			}
		};
		myThread.start();
	}
	/**
	 * Request code matched by onActivityResult for memo edits.
	 */
	private static final int modify_memo = 1;

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison; the appended separator
	 * keeps a sibling such as "zhuixunbao2/x" from passing the prefix test, and an IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File f) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
