/*
 * An Android screen that shows a paged list of records fetched from the server as a JSON array,
 * one page of LoadStep rows per request. onCreate builds the list, its adapter, a "load more"
 * footer and a progress dialog, then starts the first load if the network is up. load_data runs
 * getJosn on a worker thread, turns the array into row maps and posts a message to myHandler: code
 * 1 carries the rows, and codes 2, 3 and 4 report a no-data reply, a non-200 status or an
 * exception. The handler runs on the main thread and appends rows, sets the footer and empty text,
 * and closes the dialog. Tapping a row opens score_info with that row's id.
 */
package com.valtetia.vpeizhen.work;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class score_list extends Activity implements  AbsListView.OnScrollListener {
	private SimpleAdapter mAdapter;
	private ListView mListView;
	/**
	 * Backing list that mAdapter shares. It is changed only on the main thread, in myHandler and
	 * onActivityResult.
	 */
	private List<Map<String, Object>> mList;

	private ImageButton mButton;
	private TextView mTextView;
	private ImageButton mImageButton;
	private String BaseUrl;
	private String userid;
	private ProgressDialog pd1;
	private String city_id;
	/**
	 * Picks which empty-list message case 2 shows: "0" gives the friend-sharing hint and "1" gives
	 * the short one.
	 */
	private String selfFlag="0";
	private String filter_user= "";
	private ImageView img;
	private View loadMoreView;
	private Button loadMoreButton;
	/**
	 * Offset of the next page, sent as "from". The worker thread adds the count of rows received,
	 * so after two full pages it is 20.
	 */
	private int fromLoad = 0;
	/**
	 * Page size, sent as "to". The handler also uses it as the threshold for hiding the load-more
	 * button.
	 */
	private int LoadStep = 10; 
	/**
	 * Current worker thread. load_data won't start another while this one is alive, and cancelling
	 * the dialog interrupts it.
	 */
	private Thread myThread;
    private static final int modify_memo =1;
    private AsyncImageTask imageTask;
	/**
	 * The Handler is created on the main thread without a Looper argument, so it binds to the main
	 * looper and can touch views. Its what codes are the rec_type values from getJosn.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			
			
			switch (msg.what) {
			case 1: {
				///更新listview 状态；
				mList.addAll((List<Map<String, Object>>) msg.obj);
				mAdapter.notifyDataSetChanged();
				loadMoreButton.setText("加载更多");
				// This compares the total list size, not the page size. A first page of 7 rows
				// hides the button, while 10 rows followed by 3 gives 13 and keeps it shown.
				if(mList.size()<LoadStep){
					loadMoreButton.setVisibility(View.GONE);
				}else{
					loadMoreButton.setVisibility(View.VISIBLE);
				}
				
				if (pd1 != null) {
					pd1.dismiss();
				}
			}
				break;
			// Case 2 means the server replied with its no-data code. Rows already shown stay, and
			// only the empty text changes when the list is empty.
			case 2: { ///读取数据错误
				if (pd1 != null) {
					pd1.dismiss();
				}
				
				// my_text is also the ListView's empty view, so this text is seen only while the
				// list has no rows.
				if ((mList.size() == 0)&&(selfFlag.equals("0"))){
					String temp="没有分享记录，可能原因：\n1：未添加好友。\n2：好友未分享给我， 请好友设置.";
					TextView mText = (TextView)findViewById(R.id.my_text);
					mText.setGravity(Gravity.LEFT);
					mText.setText(temp);
				}else if ((mList.size() == 0)&&(selfFlag.equals("1"))){
					String temp="没有记录.";
					TextView mText = (TextView)findViewById(R.id.my_text);
					mText.setGravity(Gravity.CENTER);
					mText.setText(temp);							
				}								
				
				mAdapter.notifyDataSetChanged();
				loadMoreButton.setText("加载更多");
				
			}
				break;
			// Case 3 is a non-200 HTTP status.
			case 3: { ///读取数据错误
				if (pd1 != null) {
					pd1.dismiss();
				}
								
						
				Toast.makeText(score_list.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();			
				
				mAdapter.notifyDataSetChanged();
				TextView mText = (TextView)findViewById(R.id.my_text);
				mText.setText("网格连接错误!");
				loadMoreButton.setText("加载更多");
				
			}
				break;
			// Case 4 is any exception in getJosn or in row parsing, including a connect or read
			// timeout.
			case 4: { ///读取数据超时
				if (pd1 != null) {
					pd1.dismiss();
				}
								
						
				Toast.makeText(score_list.this, "读取数据超时，请稍候重试！", Toast.LENGTH_LONG).show();
							
				TextView mText = (TextView)findViewById(R.id.my_text);
				mText.setText("读取数据超时!");
				loadMoreButton.setText("加载更多");
				
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	 /**
	  * Writes an edited memo back into the row at "position" for results with request code
	  * modify_memo. A missing extra gives 0 and updates the first row; a negative position is
	  * ignored.
	  */
	 public void onActivityResult(int requestCode,int resultCode,Intent intent)
		{
		 	super.onActivityResult(requestCode, resultCode, intent);
		 	
		 	if (resultCode == RESULT_OK)
		 	{
	            switch(requestCode)
	            {
	            	case modify_memo:
	            	{
	            		String temp ="";
	            		int pos = intent.getIntExtra("position", 0);
	     	                		
	            		if (pos>=0)
	            		{
	            			///修改后返回数据；
	            			temp = intent.getStringExtra("memo");
	            			Map<String, Object> mymap = mList.get(pos);
	            			mymap.put("memo", temp);
	            			mList.set(pos, mymap);  
	            			mAdapter.notifyDataSetChanged();
	            		}        		
	            	}
	            	break;
	            	default :
	            	break;
	            }
		 	}
		}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// This must follow requestWindowFeature, because requesting a window feature after content
		// is set throws.
		setContentView(R.layout.hospital_rec);
		
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("陪诊业绩");
		
		mImageButton=(ImageButton)findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new Button.OnClickListener()
        {

            public void onClick(View view)  
            {
                score_list.this.finish(); 	
            }
        }
        );		
		
		ImageButton mRight = (ImageButton)findViewById(R.id.b_finish); 
		mRight.setVisibility(View.GONE);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {				
				// load_data returns at once if a worker is still running, so the text stays
				// "数据加载中..." until that worker's message resets it.
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				if (appState.isNetConnected()){
					loadMoreButton.setText("数据加载中...");
					load_data();
				}else{
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}				
			}

		}); 
		
		mButton = (ImageButton)findViewById(R.id.b_finish);		
		
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		userid = appState.getUserId_2();			
		BaseUrl =appState.getHost();
		imageTask = new AsyncImageTask();	
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.my_text));
		
		// The footer is added before setAdapter, since older Android versions throw if a footer is
		// added after the adapter is set.
		mListView.addFooterView(loadMoreView);
		mListView.setOnScrollListener(this);
		
		// The empty from/to arrays mean SimpleAdapter binds no fields itself. getView fills the
		// title and time views from the row map.
		String[] mFrom = new String[] {};
        int[] mTo = new int[] {};
      
        mList = new ArrayList<Map<String, Object>>();
        
        mAdapter=new SimpleAdapter(this, mList, R.layout.score_list_item, mFrom, mTo)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                // The cast holds because load_data builds every row as a HashMap.
                HashMap<String,Object> map=(HashMap<String,Object>) this.getItem(position);
                map.get("username").toString();
                // load_data stores every key with JSONObject.getString, which throws rather than
                // return null, so these lookups find values.
                String title = map.get("title").toString();
                String posttime = "发布："+map.get("posttime").toString();
			    
			    TextView lab_title = (TextView) view.findViewById(R.id.lab_title);				    			    
			    lab_title.setText(title);
			    TextView lab_desc = (TextView) view.findViewById(R.id.lab_time);
			    lab_desc.setText(posttime);
			    
                return view;
            }

         };
        
     // 将适配器装入ListView
        mListView.setAdapter(mAdapter);
        
        mListView.setEmptyView(findViewById(R.id.my_text));
        
        /***
	     * 事件监听
	     */
	    // 设置单击事件监听器
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
    		// The server's "id" string is passed on to score_info under "rec_id".
    		String rec_id = ((HashMap<String,Object>)parent.getItemAtPosition(position)).get("id").toString();
    		Intent intent1 = new Intent(score_list.this, score_info.class);
            Bundle bundle = new Bundle();     	            
            bundle.putString("rec_id", rec_id); 
            intent1.putExtras(bundle);    	            
            startActivity(intent1);   
        		    		   		
        }
		});  
	
        
        ///进度条窗口
        pd1 = new ProgressDialog(this);
		// The back key can cancel the dialog, but a touch outside it cannot.
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		 pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

	            @Override
	            public void onCancel(DialogInterface dialog) {
		              // Interrupting only sets a flag. run checks it after getJosn returns and
		              // again after parsing, so a cancelled request doesn't post rows. Nulling the
		              // field lets the next load_data start at once.
		              if (myThread!= null)
		              {
		            	  myThread.interrupt();
		              }
		              myThread=null;			            
	            }
	        });
		
		if (appState.isNetConnected()){
			 pd1.setMessage("正在加载数据,请稍候......");
			 pd1.show();			
			// The footer stays hidden until the first page arrives, and case 1 then decides
			// whether to show it.
			loadMoreButton.setVisibility(View.GONE);
			load_data();
		}else{
			Toast.makeText(getApplicationContext(), "网络连接错误！",
					Toast.LENGTH_SHORT).show();
		}		
	    
	}
	
	/**
	 * Result of one request. rec_type is 1 for data, 2 for the reply "40024", 3 for a non-200
	 * status and 4 for an exception; rec_data is set only for 1.
	 */
	public class Return_Type
	{
		public int rec_type;
		public JSONArray rec_data;        
	};
	
	/**
	 * Does a blocking HTTP GET, so it is called only from load_data's worker thread, never the
	 * main thread. Host and user id are read again on every call.
	 */
	public Return_Type getJosn(int from,int step,String f_user) {
	
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl =appState.getHost();
		userid=appState.getUserId_2();
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		
		params.add(new BasicNameValuePair("userid", "" + userid));
		params.add(new BasicNameValuePair("type", "list_info"));
		params.add(new BasicNameValuePair("info_type", "1"));
		// For the second page this sends from=10 and to=10.
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("to", Integer.toString(step)));
		
		String da=GlobalVar.get_date_time(); 						
		// para comes from GlobalVar.MD5_url using userid and the same da value, and both are sent
		// together.
		String para=GlobalVar.MD5_url(userid,da);					 
		params.add(new BasicNameValuePair("para", para));
						 
		params.add(new BasicNameValuePair("da", da));
		
		Return_Type ret = new Return_Type();
		try{
			String paramString = URLEncodedUtils.format(params, "utf-8");
			// The host string is joined directly to "get_info.php", so it must already end with
			// the path separator.
			String httpUrl = BaseUrl+"get_info.php?"+paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient(); 
			// 设置连接超时和 Socket 超时  
			httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,15000);   
			httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,60000);    
			
			HttpResponse httpResponse  = httpclient.execute(httpRequest);		
			// 请求成功
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity().getContent()));
				// Lines are joined without separators, which JSON parsing doesn't need.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
				            		.readLine()) {
				            	builder.append(s);
				}
				Log.i("cat", ">>>>>>"+builder.toString());
				
				
				// Only the exact body "40024" counts as no data. Any other body is parsed as a
				// JSON array, and a non-array body throws and gives type 4.
				if ((builder.toString().equals("40024")))
				{
					ret.rec_type=2;
					ret.rec_data=null;
				}else
				{
					JSONArray data = new JSONArray(builder.toString());
					ret.rec_type=1;
					ret.rec_data=data;
				}
			}else
			{
				ret.rec_type=3;
				ret.rec_data=null;
				
			}	
		}catch (Exception e){
			ret.rec_type=4;
			ret.rec_data=null;
		}
		
		return ret;
	}
	
	

	
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
    public void load_data()
    {
    	// The early return stops overlapping requests that would both read the same fromLoad.
    	if (myThread != null && myThread.isAlive()) return;
    	myThread=new Thread() {
    		@Override
    		public void run() {
    			Looper.prepare();	
    			try{	
    				Return_Type result = getJosn(fromLoad,LoadStep,filter_user);
    				if (!this.isInterrupted()){
    					if (result.rec_type==1)
    					{
	        				// The offset moves on the worker thread before the rows are posted. 10
	        				// rows take it from 0 to 10, and an empty array leaves it unchanged.
	        				fromLoad += result.rec_data.length(); ///累加；	    						
	        				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	        				for (int i=0;i<result.rec_data.length();i++)
		        			{
		        				// A row missing any of these keys throws, the whole page is
		        				// dropped, and code 4 is sent.
		        				JSONObject obj=result.rec_data.getJSONObject(i);
		        				Map<String, Object> mMap = new HashMap<String, Object>();
		        	        		mMap.put("id", obj.getString("id"));				        				        	       
		        	        		mMap.put("username", obj.getString("username"));
		        	        		mMap.put("headpic", obj.getString("headpic"));
		        	        		mMap.put("title", obj.getString("title"));
		        	        		mMap.put("pic", obj.getString("pic"));
		        	        		mMap.put("type", obj.getString("type"));
		        	        		mMap.put("posttime", obj.getString("posttime"));
		        	        		rows.add(mMap);
		        			}

	        				if (!this.isInterrupted()){
	        					myHandler.obtainMessage(1, rows).sendToTarget();
	        				}					  
    					}else
    					{
    						// Codes 2, 3 and 4 go to the handler unchanged as the message what.
    						myHandler.sendEmptyMessage(result.rec_type);
    					}
	        				
	        			
    				}
    			}catch (Exception e) {
    					myHandler.sendEmptyMessage(4);						
    			}
    		}
    	};
		
		// The field keeps the started thread for the running check in load_data and for cancel.
		myThread.start();
    	
    }
}
