/*
 * Shows a paged list of hospitals fetched from the server's hospital.php endpoint and lets the
 * user pick one. onCreate wires the list, a footer load-more button and a progress dialog, then
 * calls load_data, which runs getJosn on a worker thread with offset fromLoad and page size
 * LoadStep. The worker posts a result code to myHandler, which on the main thread appends rows,
 * advances fromLoad and shows or hides the footer. Each row shows name, address, level and a
 * thumbnail read from external storage or downloaded through AsyncImageTask and cached there.
 * Tapping a row either opens depart_list or returns the hospital's id and name to the caller.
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

public class hospital_list extends Activity implements AbsListView.OnScrollListener{
	/**
	 * Request code matched in onActivityResult, where a result carrying it writes a memo string
	 * into the row at the returned position.
	 */
	private static final int modify_memo =1 ;
	private List<Map<String, Object>> mList;
	private SimpleAdapter mAdapter;
	private TextView mTextView;
	private ImageButton mButton;
	private String BaseUrl;
	private String userid;
	private ImageView img ;
	private AsyncImageTask imageTask;
	private ProgressDialog pd1;
    /**
     * Offset sent as "from" on the next request; it starts at 0 and only grows in message 1 of
     * myHandler.
     */
    private int fromLoad=0;
    /**
     * Page size sent as "to", and also the row count below which message 1 treats a page as the
     * last.
     */
    private int  LoadStep=10;
    /**
     * Current worker started by load_data; the dialog's cancel listener interrupts it and clears
     * it.
     */
    private Thread myThread;
    private String main_select_type;
    private String filter_user="";
    private String city_id;
	private ImageButton mImageButton;
	private View loadMoreView;
	private Button loadMoreButton;
	  private ListView mListView;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){    	
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case modify_memo:
				// A missing extra gives position 0, so row 0 is edited; only negative positions
				// are skipped.
				int pos=data.getIntExtra("position", 0);
				if(pos>=0){
				String temp=data.getStringExtra("memo");
				// The map is changed in place, so set stores the same object again and
				// notifyDataSetChanged makes the row redraw.
				Map<String, Object> mymap=mList.get(pos);
				mymap.put("memo", temp);
			    mList.set(pos, mymap);
				mAdapter.notifyDataSetChanged();			
				}
				break;
			}
		}
	}	
	@Override
	public void onCreate(Bundle savedInstanceState)			
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.hospital_rec);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("医院选择列表");
		ImageButton b_finish = (ImageButton) findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);
		
		mImageButton=(ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		Intent in = getIntent();
		main_select_type = in.getStringExtra("main_select_type");
		/*设置加载更多*/
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				GlobalVar appState = ((GlobalVar)getApplicationContext());
				// pd1 is created further down in onCreate, but a click can only arrive after
				// onCreate returns, so it is set by then.
				if(appState.isNetConnected()==true){	
				  pd1.setMessage("正在加载数据,请稍候......");
				  pd1.show();
				 loadMoreButton.setText("数据加载中...");
				 load_data();
				}
				else{
					Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
				}
			 }
		  });
		mButton=(ImageButton) findViewById(R.id.b_finish);	
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		userid=appState.getUserId_2();
		BaseUrl=appState.getHost();		
		imageTask=new AsyncImageTask();
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.my_text));
	   	mListView.addFooterView(loadMoreView);    //设置列表底部视图
	   	mListView.setOnScrollListener(this);    //设置监听器
		// Empty from/to arrays make SimpleAdapter bind nothing itself; getView fills every field
		// by hand.
		String[] mFrom = {};
		int[] mTo = {};
		
		mList = new ArrayList<Map<String, Object>>();
		mAdapter = new SimpleAdapter(this, mList,
                R.layout.hospital_item, mFrom, mTo){
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map=(HashMap<String, Object>) this.getItem(position);
				String hos_name="名  称："+map.get("hos_name").toString();
				TextView lab_hos_name=(TextView)view.findViewById(R.id.lab_hos_name);
				lab_hos_name.setText(hos_name);
				
				String address="地  址："+map.get("address").toString();
				TextView lab_address=(TextView)view.findViewById(R.id.lab_address);
				lab_address.setText(address);	
				
				String level="级  别："+map.get("hos_level").toString();
				TextView lab_level=(TextView)view.findViewById(R.id.lab_hos_level);
				lab_level.setText(level);				
				
				
				img=(ImageView)view.findViewById(R.id.img);
				Log.d("report", "正在更新界面！");
				String headpic=map.get("pic_small").toString();
				String imgUrl=BaseUrl+headpic;	
				// The position tag lets the download callback find this ImageView with
				// findViewWithTag, so a recycled row now showing another position gets no stale
				// picture.
				img.setTag(position);
				// A JSON null in pic_small arrives through getString as the text "null", so both
				// it and an empty string fall back to the default picture.
				if(headpic.equals("null")||headpic.equals("")){
					img.setImageResource(R.drawable.person_default);
				}
				else{
				// Cache path is the external storage root plus this folder plus headpic, e.g.
				// headpic "a/b.jpg" gives ".../zhuixunbao/a/b.jpg".
				String loc_path=Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/";
				String path=loc_path+headpic;
				File f=new File(path);					
							if(f.exists()){
							    try {
						            FileInputStream fis = new FileInputStream(path); 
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
								// The default picture shows until the download finishes.
								img.setImageResource(R.drawable.person_default);	
								try {
									// Only the download URL gets the user id URL-encoded; the
									// local cache path keeps the raw headpic, and on an encoding
									// error imgUrl stays BaseUrl plus the raw headpic.
									String myString=headpic.replace(userid, URLEncoder.encode(userid, "utf-8"));
									imgUrl=BaseUrl+myString;
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}
								// The callback sets the image only if it loaded and a view with
								// that tag is still in the list, then writes it to the cache path
								// unless a file is already there.
								imageTask.loadImage(position,imgUrl,path, new AsyncImageTask.ImageCallback() {	
									public void imageLoaded(Drawable image, int id, String mypath) {
											if(image != null ) {
												ImageView mainBg = (ImageView)mListView.findViewWithTag(id); 
												if(mainBg != null){
											    mainBg.setImageDrawable(image);	
											    File f=new File(mypath);
											    if(!f.exists()){
													GlobalVar.Save_drawable_to_file(image, mypath);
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
                 public void onItemClick(AdapterView<?> parent, View view,
                 int position, long id) {
                	 @SuppressWarnings("unchecked")
                	 HashMap<String, Object> map=(HashMap<String, Object>) parent.getItemAtPosition(position);            
                	 String hos_id=map.get("hos_id").toString();
                	 String hos_name=map.get("hos_name").toString();
                	// Type "1" drills down to depart_list with hos_id; any other type returns
                	// hos_id and hos_name as this activity's result and closes it.
                	if(main_select_type.equals("1")){
                 	Intent i=new Intent(hospital_list.this,depart_list.class);
                 	Bundle bundle = new Bundle();
		            bundle.putString("main_select_type", "1");
		            bundle.putString("hos_id", hos_id);
		            i.putExtras(bundle);
                 	hospital_list.this.startActivity(i);
                	}
                	else{
                		Intent intent=new Intent();
                		Bundle bundle = new Bundle();
    		            bundle.putString("hos_id", hos_id);
    		            bundle.putString("hos_name", hos_name);
    		            intent.putExtras(bundle);
                		setResult(RESULT_OK, intent);
                    	hospital_list.this.finish();  
                	}
                }
		});
        pd1 = new ProgressDialog(this);
		// The back key cancels the dialog, a touch outside does not; cancelling interrupts the
		// worker.
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				// interrupt only sets the flag that load_data checks with isInterrupted, so a
				// result arriving after the cancel is dropped rather than the request being
				// stopped.
				if(myThread!=null){myThread.interrupt();}
				myThread=null;
			}
		});
		if(appState.isNetConnected()==true){	
		  pd1.setMessage("正在加载数据,请稍候......");
		  pd1.show();
		  // The footer stays hidden during the first load; message 1 shows it again only after a
		  // full page.
		  loadMoreButton.setVisibility(View.GONE);
		  load_data();
		}
		else{
			Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
		}  
	}
	
	/**
	 * Result of getJosn: 1 with rec_data on a parsed array, 2 when the body is exactly "40024", 3
	 * on a non-200 status, 4 on any exception.
	 */
	public class Return_Type{
		public int rec_type;        /*1:成功 2:失败 */
		public JSONArray rec_data;
	}
	
	/**
	 * Blocking network call; it runs on the worker from load_data, since Android forbids network
	 * access on the main thread.
	 */
	public Return_Type getJosn(int from,int step,String f_user) {
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl=appState.getHost();
		userid=appState.getUserId_2();
		city_id=appState.getCityId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Concatenating with "" sends the text "null" when no user id is stored.
		params.add(new BasicNameValuePair("userid",""+userid));
		params.add(new BasicNameValuePair("type","get_hospital"));	
		params.add(new BasicNameValuePair("city_id",city_id));	
		params.add(new BasicNameValuePair("from",Integer.toString(from)));
		// "to" carries the page size, not an end offset: the second page sends from=10, to=10.
		params.add(new BasicNameValuePair("to",Integer.toString(step)));
		String da=GlobalVar.get_date_time();
		// para is derived from userid and the same da string sent next to it, so both must come
		// from this one get_date_time call.
		String para= GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret=new Return_Type();
		try {
			     String paramString = URLEncodedUtils.format(params, "utf-8");
			     String httpUrl=BaseUrl+"hospital.php?"+paramString;	
			     JSONArray data=null;
				HttpGet httpRequest = new HttpGet(httpUrl);
				/** 取得HttpClient **/
				HttpClient httpclient = new DefaultHttpClient();
				// 15 s to connect and 60 s between reads; a timeout throws and ends as code 4.
				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
				HttpResponse httpResponse=httpclient.execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){	
					StringBuilder builder = new StringBuilder();  
				    BufferedReader bufferedReader = new BufferedReader(  
				            new InputStreamReader(httpResponse.getEntity().getContent()));  
				   // Lines are joined without separators, which leaves a JSON body intact.
				   for (String s = bufferedReader.readLine(); s != null; s = bufferedReader  
				            .readLine()) {  
				        builder.append(s);  
				    }
				   Log.i("cat", ">>>>>>"+builder.toString());	
					if(!builder.toString().equals("40024")){
				   // A body that is not a JSON array throws here and is returned as code 4.
				   data=new JSONArray(builder.toString());
					ret.rec_type=1;
					ret.rec_data=data;	
				    return ret;
				    }
				    else{
				    	 ret.rec_type=2;
						 ret.rec_data=null;
					     return ret;	
				    }
				}
				else{
					ret.rec_type=3;
					ret.rec_data=null;
				     return ret;
				}
				} catch (Exception e) {
					ret.rec_type=4;
					ret.rec_data=null;
				return ret;
			}

	}
    /**
     * Built as the activity is constructed on the main thread, so handleMessage runs there and is
     * the only place rows are added to mList.
     */
    private Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){     	
		switch(msg.what){
		 case 1:
		 List<Map<String, Object>> rows = (List<Map<String, Object>>) msg.obj;
		 mList.addAll(rows);
		 // fromLoad advances by the rows actually received, so the next request starts after
		 // them: two full pages of 10 leave fromLoad at 20.
		 fromLoad += rows.size();
	     mAdapter.notifyDataSetChanged();
		 loadMoreButton.setText("加载更多");
		 // The button is hidden once a page brings fewer than LoadStep rows.
		 if(rows.size()<LoadStep) {
			 loadMoreButton.setVisibility(View.GONE);
		 }
		 else{
			 loadMoreButton.setVisibility(View.VISIBLE);
		 }
		 if (pd1 != null){ pd1.dismiss();}
		 break;
		 // Code 2 closes the dialog and hides the button, and shows no message.
		 case 2:
		 if (pd1 != null){ pd1.dismiss();}
		 loadMoreButton.setVisibility(View.GONE);
		 break;
		 // Code 3 keeps the footer's visibility, resets its text and puts an error into the empty
		 // view, which shows while no rows are loaded.
		 case 3:
		  if (pd1 != null){ pd1.dismiss(); }		    
		  Toast.makeText(hospital_list.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
          mAdapter.notifyDataSetChanged();
		  ((TextView)findViewById(R.id.my_text)).setText("网格连接错误!");
		  loadMoreButton.setText("加载更多");
		  break;
		  // Code 4 is reported the same way as 3, but without refreshing the adapter.
		  case 4:
		  if (pd1 != null){ pd1.dismiss(); }		    
		  Toast.makeText(hospital_list.this, "读取数据超时，请稍候重试！", Toast.LENGTH_LONG).show();
		  ((TextView)findViewById(R.id.my_text)).setText("读取数据超时!");
		  loadMoreButton.setText("加载更多");
		  break;
		 }
		 super.handleMessage(msg);
       }
  };
	
	public void load_data()
	{
	// Every call starts a new thread and replaces myThread, so the cancel listener can only
	// interrupt the latest one.
	myThread=new Thread()
				{
					public void run()
						{	
					      Looper.prepare();
						  try
							{
							  // The worker collects the rows and hands them to message 1, which adds
							  // them to mList. A cancel that lands mid-loop drops them.
							  Return_Type ss=hospital_list.this.getJosn(fromLoad,LoadStep,filter_user); 
							  if(!this.isInterrupted())
								{
									if(ss.rec_type==1)
									{
									    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
										// A row missing any of the five keys makes getString
										// throw, the catch posts 4 and the whole page is dropped.
										for(int i=0;i<ss.rec_data.length();i++){
									    JSONObject obj=ss.rec_data.getJSONObject(i);
									    Map<String, Object> mMap = new HashMap<String, Object>();
									    mMap.put("hos_id",obj.getString("hos_id"));
									    mMap.put("hos_name",obj.getString("hos_name"));
									    mMap.put("address",obj.getString("address"));
									    mMap.put("hos_level",obj.getString("hos_level"));
									    mMap.put("pic_small",obj.getString("pic_small"));
									    rows.add(mMap);
									   }
										if(!this.isInterrupted())
										{
											myHandler.obtainMessage(1, rows).sendToTarget();
										}
									}
									else{
										myHandler.sendEmptyMessage(ss.rec_type);
										}
							    }
							}
						catch (Exception e)
						{
							// The catch posts 4 without checking isInterrupted, so a failure after
							// a cancel still reaches the handler.
							myHandler.sendEmptyMessage(4);
						}
					}
				};
		    myThread.start();
	}
	/**
	 * The scroll callbacks do nothing; paging happens only through the footer button.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
