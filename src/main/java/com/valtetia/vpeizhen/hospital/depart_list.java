/*
 * Shows the departments of one hospital, named by the "hos_id" extra, as a paged list fetched over
 * HTTP. load_data runs getJosn on a worker thread, turns the JSON array into row maps and posts
 * them to myHandler, which appends them to mList on the UI thread; result codes 2 to 4 become
 * status text and toasts. fromLoad is shared between those threads as the paging offset. Tapping a
 * row either opens doctor_list (when main_select_type is "1") or returns dep_id and dep_name to
 * the caller as the activity result.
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

public class depart_list extends Activity implements AbsListView.OnScrollListener{	
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private List<Map<String, Object>> mList;
	private ImageButton mImageButton; 
	private TextView mTextView; 
	private ImageButton mButton;
	private ImageView img;
	private String BaseUrl;
	private String userid;
	private String city_id;
	private String hos_id;
	private ProgressDialog pd1;
	/**
	 * Paging offset sent as "from"; the worker thread advances it by the number of rows each
	 * successful batch returns.
	 */
	private int fromLoad = 0;
	/**
	 * Page size, sent as the "to" parameter; a batch shorter than this is taken as the last page.
	 */
	private int LoadStep = 80;
	private String filter_user = "";
	private AsyncImageTask imageTask;
	private View loadMoreView; 
	private Button loadMoreButton; 
	/**
	 * The current fetch thread; load_data starts no second fetch while this one is alive.
	 */
	private Thread myThread;
	private  String main_select_type;
	/**
	 * Request code matched in onActivityResult for the memo edit result.
	 */
	private static final int modify_memo = 1; 
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread; the what codes match Return_Type.rec_type.
	 */
	private Handler myHandler = new Handler() {			
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:  //加载数据
				// The row maps built by the worker thread; appending here keeps every change to
				// mList on the UI thread.
				List<Map<String, Object>> rows = (List<Map<String, Object>>) msg.obj;
				mList.addAll(rows);
				mAdapter.notifyDataSetChanged();
				loadMoreButton.setText("加载更多");
				// The load-more footer shows only when the last batch was a full page of LoadStep
				// rows.
				if(rows.size() < LoadStep)
					loadMoreButton.setVisibility(View.GONE);
				else
					loadMoreButton.setVisibility(View.VISIBLE);
				if (pd1 != null)
					pd1.dismiss();
				break;
			case 2:	//数据为空
				if (pd1 != null)
					pd1.dismiss();
				// my_text is the list's empty view, so this message shows only while mList has no
				// rows.
				TextView tp = (TextView) findViewById(R.id.my_text);
				tp.setText("科室记录为空!");
				loadMoreButton.setVisibility(View.GONE);
				break;				
			case 3: //网络错误
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(depart_list.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
			    mAdapter.notifyDataSetChanged();
			    TextView es = (TextView) findViewById(R.id.my_text);
				es.setText("网格连接错误!");
				loadMoreButton.setText("加载更多");
				break;
			case 4: //读取数据异常
				if (pd1 != null)
					pd1.dismiss();
				Toast.makeText(depart_list.this, "读取数据超时，请稍候重试！", Toast.LENGTH_LONG).show();
				TextView et = (TextView) findViewById(R.id.my_text);
				et.setText("读取数据超时!");
				loadMoreButton.setText("加载更多");
				break;
			}
			super.handleMessage(msg);			
		}		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     // A cancelled or failed edit leaves the row unchanged.
	     if (resultCode != Activity.RESULT_OK) {
	         return;
	     }
	         switch (requestCode) {
	             case modify_memo:
	             {
	            	 // pos must be a valid index into mList, or get throws; a missing extra falls
	            	 // back to row 0.
	            	 int pos = data.getIntExtra("position",0);
	            	 if (pos >= 0) {
	            		String temp = data.getStringExtra("memo");            		          		
	            		Map<String,Object> mymap = mList.get(pos);
	            		mymap.put("memo", temp);
	            		mList.set(pos, mymap);	
	            		mAdapter.notifyDataSetChanged();
	            	 }
	            	   
	                 break;
	             }
	         }
	     
	 }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hospital_rec);

		mTextView = (TextView)findViewById(R.id.tvTop);
		mTextView.setText("科室选择");
		
		mImageButton = (ImageButton)findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent=getIntent();
	    hos_id = intent.getStringExtra("hos_id");
	    main_select_type = intent.getStringExtra("main_select_type");

	    // The footer is added before setAdapter is called, because older platform versions reject
	    // addFooterView after an adapter is set.
	    loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
	    loadMoreButton = (Button)loadMoreView.findViewById(R.id.loadMoreButton);
	    loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap asks for the next page at fromLoad; load_data ignores the tap if a
				// fetch is still running.
				GlobalVar appState = ((GlobalVar)getApplicationContext());	
		        if (appState.isNetConnected() == true)
		        {
					loadMoreButton.setText("数据加载中...");
					load_data();
		        }
				else
				{
					Toast.makeText(getApplicationContext(),"网络连接错误！",Toast.LENGTH_SHORT).show();				
				}
			}
		});

	    mButton = (ImageButton)this.findViewById(R.id.b_finish);     

        //设置listview
        final GlobalVar appState = ((GlobalVar)getApplicationContext());	
        userid = appState.getUserId_2();
        BaseUrl = appState.getHost();
        imageTask = new AsyncImageTask();
        
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.my_text));	
		mListView.addFooterView(loadMoreView); 
		mListView.setOnScrollListener(this); 
    	
		// Empty from/to arrays mean SimpleAdapter binds no fields itself; getView fills the
		// department name by hand.
		String[] mFrom = new String[]{};
		int[] mTo=new int[]{};
	    mList = new ArrayList<Map<String, Object>>();

		mAdapter = new SimpleAdapter(this, mList, R.layout.depart_item,mFrom, mTo) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	View view = super.getView(position, convertView, parent);
            	HashMap<String,Object> map;    	
            	// The cast holds because the worker builds every row as a HashMap with dep_id and
            	// dep_name keys.
            	map = (HashMap<String,Object>)this.getItem(position);
            	
            	GlobalVar appState = ((GlobalVar)getApplicationContext());
            	
    			String dep_name = "科室名称："+map.get("dep_name").toString();
    			TextView lab_dep_name = (TextView) view.findViewById(R.id.lab_dep_name);
    			lab_dep_name.setText(dep_name);
      	        return view;
            }
		};
        mListView.setAdapter(mAdapter);
		mListView.setEmptyView(findViewById(R.id.my_text));	

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override  
          public void onItemClick(AdapterView<?> parent, View view, int position,  
                  long id) {  
			    HashMap<String,Object> map=(HashMap<String,Object>)parent.getItemAtPosition(position);       
			    String dep_id = map.get("dep_id").toString(); 
			    String dep_name = map.get("dep_name").toString();
			    
				// main_select_type comes from the intent, and equals throws if the caller did not
				// supply it.
				if (main_select_type.equals("1"))
				{
					Intent i = new Intent(depart_list.this, doctor_list.class);
					//传参数 
					Bundle bundle = new Bundle();
					bundle.putString("main_select_type", "1");
					bundle.putString("hos_id", hos_id);
					bundle.putString("dep_id", dep_id);
					i.putExtras(bundle);
					startActivity(i);					
				} 
				else
				{
					// Any value other than "1" treats this screen as a picker and returns the
					// chosen department to the caller.
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("dep_id", dep_id);
					bundle.putString("dep_name", dep_name);
					resultIntent.putExtras(bundle);		  
					depart_list.this.setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}	
	  });

        pd1 = new ProgressDialog(this);
        pd1.setCancelable(true);  //设置是否可以通过点击Back键取消
        pd1.setCanceledOnTouchOutside(false);
        // Cancelling only sets the interrupt flag, which the worker checks before posting.
        // Clearing myThread also lets load_data start a new fetch while the old thread is still
        // running.
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			//设置取消时事件
			public void onCancel(DialogInterface dialog) {
				if (myThread !=null){
					myThread.interrupt(); 
				}
				myThread = null;			
				
			}   });
		
		if (appState.isNetConnected() == true)
        {
			pd1.setMessage("正在加载数据,请稍候......");
			pd1.show();
			// The footer stays hidden until the first batch shows whether more pages exist.
			loadMoreButton.setVisibility(View.GONE);
			load_data();
        }
		else
			Toast.makeText(getApplicationContext(),"网络连接错误！",Toast.LENGTH_SHORT).show();
	}
	
	

	//从服务器读取科室列表JSON
	public Return_Type getJosn(int from,int step,String f_user) {
		// Maps the outcome to rec_type: 1 with the parsed array, 2 for an empty marker body, 3 for
		// a non-200 status, 4 for any exception. The "to" parameter carries the page size, not an
		// end index.
		JSONArray data = null;
		
    	GlobalVar appState = ((GlobalVar)getApplicationContext());	
        BaseUrl = appState.getHost();
        userid = appState.getUserId_2();
        city_id = appState.getCityId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", String.valueOf(userid)));
		params.add(new BasicNameValuePair("type", "get_depart"));
		params.add(new BasicNameValuePair("hos_id",hos_id));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("to", Integer.toString(step)));
		 String da = GlobalVar.get_date_time();
		 // Request signature derived from userid and the current time stamp da; both values are
		 // sent so the server can check it.
		 String para = GlobalVar.MD5_url(userid,da);
		 params.add(new BasicNameValuePair("para", para));
		 params.add(new BasicNameValuePair("da", da));
		
		 Return_Type ret = new Return_Type(); 
		
		try {
			    String paramString = URLEncodedUtils.format(params, "utf-8");	
			 	String httpUrl=BaseUrl + "hospital.php?" + paramString;
		        HttpGet httpRequest=new HttpGet(httpUrl);  
		        HttpClient httpclient = new DefaultHttpClient();
		        // Connect timeout 15 s and read timeout 60 s; a timeout throws and ends as
		        // rec_type 4.
		        httpclient.getParams( ).setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			    httpclient.getParams( ).setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);			    
		        //取得HTTP response  
		        HttpResponse httpResponse=httpclient.execute(httpRequest); 
		        //若状态码为200，ok  
		        if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		        {  
		           //取出返回字符串  
		           StringBuilder builder = new StringBuilder();
		           BufferedReader reader = new BufferedReader(new InputStreamReader( 
		        		   httpResponse.getEntity().getContent()));  
		             
		           // Lines are joined without separators, so the body is compared and parsed as
		           // one string.
		           for (String s = reader.readLine(); s != null; s = reader.readLine()) {
		        	   builder.append(s); 
		           }
		           Log.i("cat", ">>>>>>" + builder.toString());
			       // A body of exactly one of these two codes means no departments; any other body
			       // must be a JSON array.
			       if (builder.toString().equals("40024") || builder.toString().equals("40023"))
			       {
			    	   //数据为空
			    	   ret.rec_type = 2; 
			    	   ret.rec_data = null;   		    	   
			       }
			       else
			       {
			           // A body that is not a JSON array throws here and falls to the catch,
			           // giving rec_type 4.
			           data = new JSONArray (builder.toString());
			           ret.rec_type = 1; 
			           ret.rec_data = data;       		    	   		    	   
			       }
		        } 
		        else
			    {
		        	//网络错误
			    	ret.rec_type = 3;  
			    	ret.rec_data = null;    	
			   }
		} catch (Exception e) {
			//读取错误
    	   ret.rec_type = 4; 
    	   ret.rec_data = null; 
    	} 
	   
	    return ret;
	}
	
	
	//类型 1:正确，2：数据为空 3：网络连接错误  4：读取数据异常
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
	 * Example: the first call fetches from=0 with page size 80. If 80 rows arrive, fromLoad
	 * becomes 80 and the footer stays visible. The next tap then fetches from=80.
	 */
	public void load_data() {  
		if (myThread != null && myThread.isAlive())
			return;
		myThread = new Thread() {
		@Override
		public void run() {
			Looper.prepare();
			try {
				Return_Type  result = getJosn(fromLoad,LoadStep,filter_user);
				if (!isInterrupted())
				{
				
				if (result.rec_type == 1)
				{
					// The offset advances on the worker before the rows reach mList. A cancel
					// after this point still moves the offset even though those rows are never
					// shown.
					fromLoad = fromLoad + result.rec_data.length();	
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < result.rec_data.length(); i++) 
					{
						JSONObject obj = result.rec_data.getJSONObject(i);
						Map<String,Object> mMap = new HashMap<String,Object>();
						mMap.put("dep_id", obj.getString("dep_id"));
						mMap.put("dep_name", obj.getString("dep_name"));

						rows.add(mMap);

					}
					if (!isInterrupted())
						myHandler.obtainMessage(1, rows).sendToTarget();
				}
				else
				{
					// Codes 2, 3 and 4 carry no payload and map directly to the handler cases of
					// the same number.
					myHandler.sendEmptyMessage(result.rec_type);
				}
				}
			} catch (Exception e) {
				// A row missing dep_id or dep_name also ends here, so the whole batch is dropped
				// and reported as a read error.
				myHandler.sendEmptyMessage(4);			
			}			
		}
	};
	myThread.start();
	}

	
	
}
