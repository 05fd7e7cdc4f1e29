/*
 * Shows a paged list of order commission records for the current user, fetched from the server and
 * shown under the title 订单结算. onCreate builds the views and list adapter, shows the progress
 * dialog and calls load_data, which runs getJosn on a worker thread, turns the JSON array into row
 * maps and posts a result code to myHandler on the main thread. The handler appends rows to mList,
 * updates the load-more footer and dismisses the dialog. fromLoad advances by the rows received,
 * so each load-more click asks for the next page. When the modify_ship request returns del_rec,
 * onActivityResult drops the matching rows.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.overlay.BusRouteOverlay;
import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class order_draw extends Activity {
	/**
	 * Sent as the "from" query value; advanced by the row count of each successful page.
	 */
	private int fromLoad=0;//display from record number
	/**
	 * Sent as the "to" query value, so each request asks for up to 10 rows.
	 */
	private int LoadStep=10;//display counter
	private TextView mTextView; 
	private ListView mListView;
	private Button loadMoreButton;
	private View loadMoreView;
	private ProgressDialog pd1;	//progress dialog
	/**
	 * Worker doing the current load; load_data starts no second one while this is alive, and
	 * cancelling pd1 interrupts it.
	 */
	private Thread myThread;
	
	private String rec_type;
	private ListView mListView1,mListView2;
	
	private TabHost tabs;
	private LinearLayout my_tab;
	private ImageView img;
	private String unit,pre_button;
	private BusRouteOverlay routeOverlay;
	private String BaseUrl,userid;
	private String filter_user="";//user id filter
	
	private SimpleAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; rows are added and removed on the main thread, followed
	 * by notifyDataSetChanged.
	 */
	private List<Map<String,Object>> mList;
	private Button btn_1,btn_2,btn_3;
	private AsyncImageTask imageTask;
	private static final int modify_ship=1;
	
	/**
	 * For an OK result of request modify_ship, reads the "type" and "rec_id" extras from the
	 * returned Intent; with type "del_rec" it removes rows whose "id" equals rec_id.
	 */
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {  
      super.onActivityResult(requestCode, resultCode, data);  
      if(resultCode == RESULT_OK)//if success
      {                         
        switch (requestCode)
        {
         case modify_ship:
        	  
	          String type=data.getStringExtra("type");
	          String t_id=data.getStringExtra("rec_id");
	          if (type.equals("del_rec")){
	        	  // The explicit Iterator allows removal inside the loop, which a for-each would
	        	  // reject with ConcurrentModificationException; every row with that id is
	        	  // removed, duplicates included.
	        	  Iterator<Map<String,Object>> itr=mList.iterator();
	        	  while (itr.hasNext()) 
	        	  {   
	        		  Map<String,Object> hm = itr.next();
	        		  String uid=hm.get("id").toString();	        		  
		        	  if (uid.equals(t_id)){
		        		  itr.remove();	        		  
		        	  }
	        	  }
	        	  mAdapter.notifyDataSetChanged();
	          }
	          break;
           
          default :
           break;
        }
      }
      
      
    }
	/**
	 * Created as a field, so it is bound to the main thread's Looper and handleMessage runs on the
	 * UI thread; msg.what follows Return_Type.rec_type: 1 rows in msg.obj, 2 no records, 3 non-200
	 * status, 4 exception.
	 */
	private Handler myHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    	switch (msg.what) {//update
    		case 1:	//read data success     			
    			mList.addAll((List<Map<String, Object>>) msg.obj);
    			mAdapter.notifyDataSetChanged();
    			loadMoreButton.setText("加载更多");
    			// The test uses the whole list size, not the page size: a first page of 7 rows
    			// hides the button, 10 rows show it, and after 13 rows it stays visible.
    			if (mList.size()<10)
    			{
    				loadMoreButton.setVisibility(View.GONE);
    			}else
    			{
    				loadMoreButton.setVisibility(View.VISIBLE);
    			}
    			if (pd1!=null) pd1.dismiss();
    			break;
    		case 2:
    			if (pd1!=null) pd1.dismiss();
    			// The "no records" text is set only when nothing has been loaded yet; at the end
    			// of later pages the existing rows stay and only the button text is reset.
    			if (mList.size()==0)
    			{
    				String temp="暂没记录！";
    				TextView mText = (TextView) findViewById(R.id.my_text);
    				mText.setGravity(Gravity.CENTER);
    				mText.setText(temp);    				
    			}
    			mAdapter.notifyDataSetChanged();
    			loadMoreButton.setText("加载更多");
    			break;
    		case 3:
    			if (pd1!=null) pd1.dismiss();
    			String temp="读取数据错误.";
    			TextView mText = (TextView) findViewById(R.id.my_text);
    			mText.setGravity(Gravity.CENTER);
    			mText.setText(temp);
    			loadMoreButton.setText("加载更多");
    			break;
    		// Exception path: besides closing the dialog, only the button text is restored.
    		case 4:
    			if (pd1!=null) pd1.dismiss();
    			loadMoreButton.setText("加载更多");
    			break;
    	   }
    	  super.handleMessage(msg);
       }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_fast);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("订单结算");
		ImageButton btnBack=(ImageButton) findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {     			
     			finish();
     		}
     	});
		// Created before init_listView so the adapter wraps this same list instance.
		mList=new ArrayList<Map<String,Object>>();
		Button btn_finish= (Button)findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);
		btn_finish.setText("删除");
		btn_finish.setOnClickListener(new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {     
     			routeOverlay.zoomToSpan();
     		}
     	});
		imageTask = new AsyncImageTask();
		pd1=new ProgressDialog(this);	
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// interrupt() does not stop the HTTP call itself; the worker checks isInterrupted after
		// getJosn and again after parsing, so a cancelled load posts no rows, and clearing
		// myThread lets load_data start a new worker.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() 
             {  
                public void onCancel(DialogInterface dialog) 
                {
                	if (myThread!=null)
                	{
                		myThread.interrupt();
                	}                	
                	myThread=null;            
                }  
             });
		// Inflated before init_listView, which adds it as the list footer.
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreView.setVisibility(View.GONE);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);  
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
        	   // GlobalVar reports connectivity; without a network only a toast is shown and no
        	   // load starts.
        	   GlobalVar appState = ((GlobalVar)getApplicationContext());
        	   if (appState.isNetConnected()){
	        	   loadMoreButton.setText("数据加载中...");
	               load_data();
        	   }else{        		  
	        	   Toast.makeText(getApplicationContext(),"网络连接错误！", Toast.LENGTH_SHORT).show();	        	   
        	   }
              }
        });
		// Sets up the adapter before the first load so myHandler always has mAdapter to notify.
		init_listView();	
		pd1.setMessage("正在加载数据,请稍候......");
		pd1.show();
		// Resets paging so the first request asks for rows from 0 in steps of 10.
		mList.clear();
		pre_button="0";//初始显示订单
		fromLoad=0;
		LoadStep=10;
		load_data();
		
		
	}
	
	/**
	 * Repeats the reset at the end of onCreate: clears the rows and reloads from the first record.
	 */
	private void initView(){
			
        	pd1.setMessage("正在加载数据,请稍候......");
    		pd1.show();
			mList.clear();
			pre_button="0";
			fromLoad=0;
			LoadStep=10;
			load_data();
		
	}
	
	/**
	 * Called on the worker thread; builds a GET to nurse_order.php with userid, type, the from/to
	 * paging values, a timestamp "da" and a "para" value that GlobalVar.MD5_url derives from
	 * userid and da, and maps the response to a Return_Type code.
	 */
	public Return_Type getJosn(int from,int step,String rec_type){
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl=appState.getHost();
		userid=appState.getUserId_2();
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userid+""));
        params.add(new BasicNameValuePair("type", "get_order_draw")); 		
		params.add(new BasicNameValuePair("from", from+""));
		params.add(new BasicNameValuePair("to", step+""));	
		String da=GlobalVar.get_date_time();
		String para=GlobalVar.MD5_url(userid,da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		
		Return_Type ret = new Return_Type();
	    try { 
	        // Encodes the pairs as a UTF-8 URL query string appended after "?".
	        String paramString = URLEncodedUtils.format(params, "utf-8");  	           
	        String httpUrl = BaseUrl+"nurse_order.php?" + paramString;
	        
	        HttpGet httpRequest = new HttpGet(httpUrl);      
	        HttpClient httpclient = new DefaultHttpClient();
	        // Connect timeout 15 seconds, read timeout 60 seconds; either expiring throws and
	        // becomes code 4.
	        httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT ,15000);
	        httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT ,60*1000);  
	        HttpResponse httpResponse = httpclient.execute(httpRequest);           
	           
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	        {  
		        StringBuilder builder = new StringBuilder();  
		        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity()  
		                .getContent()));  
		        for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine())  
		        {  
		            builder.append(s);  
		        }
		        Log.i("cat", ">>>>>>"+builder.toString());  
		        String temp=builder.toString().trim();
		        // Either of these two bodies is reported as code 2, no records, without JSON
		        // parsing.
		        if (temp.equals("40024")||temp.equals("40023")){
		        	ret.rec_type=2;//无记录
		        	ret.rec_data=null;
		        	return ret;
		        }
		        // Any other body must be a JSON array; otherwise the JSONException is caught below
		        // and code 4 is returned.
		        JSONArray data = new JSONArray(builder.toString());  	               
		        ret.rec_type=1;//读取成功
		        ret.rec_data=data;
		        return ret;
	        } 
	        else 
	        {  
	           // Non-200 status gives code 3 and falls through to the final return.
	           ret.rec_type=3;//超时或连接错误
	           ret.rec_data=null;
	        }  
	    } catch (Exception e) {  
	    		ret.rec_type=4;
	           ret.rec_data=null;
	           return ret;  
	    } 
		return ret;  
		
	}
	
	/**
	 * Returns at once while a previous worker is alive, so repeated clicks start only one request.
	 */
	public void load_data() {	
		if (myThread != null && myThread.isAlive()) return;
		myThread = new Thread() {
			@Override
			public void run() {
				// Gives the worker its own Looper; results still go to myHandler, which belongs to
				// the main thread.
				Looper.prepare();
				try {
					Return_Type result = getJosn(fromLoad,LoadStep,pre_button); 
					if (!isInterrupted()){						
						if (result.rec_type==1){ //读取成功
							// Offset moves by the page length before rows are parsed: from 0 with
							// 10 rows it becomes 10, so the next request asks from 10.
							fromLoad+=result.rec_data.length();
							List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < result.rec_data.length(); i++) {								
								// Every key below must be present; a missing one throws and posts
								// message 4, and none of the page's rows is added.
								JSONObject obj = result.rec_data.getJSONObject(i);							
								Map<String, Object> mMap = new HashMap<String, Object>();  
								mMap.put("title", obj.getString("title"));
								mMap.put("order_type", obj.getString("order_type")); 
								mMap.put("id", obj.getString("id")); 
								mMap.put("draw", obj.getString("draw")); 
								mMap.put("hos_name", obj.getString("hos_name"));
								mMap.put("draw_money", obj.getString("draw_money"));
								mMap.put("start_time", obj.getString("start_time"));
								mMap.put("draw_flag", obj.getString("draw_flag"));
								mMap.put("serviceid", obj.getString("serviceid"));
								mMap.put("posttime", obj.getString("posttime"));
								rows.add(mMap); 
							}
							// Checked again after parsing, so a cancel during the loop drops the
							// whole page.
							if (!isInterrupted()){
								myHandler.obtainMessage(1, rows).sendToTarget();
							}
						}else{
							// Codes 2, 3 and 4 are passed on unchanged as msg.what.
							myHandler.sendEmptyMessage(result.rec_type);
						}
						
					}		
	   				
				} catch (Exception e) {
 					 // Any exception here, such as a missing JSON key, posts code 4 and adds no
 					 // rows.
 					 myHandler.sendEmptyMessage(4);  
				     e.printStackTrace();  
				} 
			}
		};
		myThread.start();//run() begin to run
	}
	
    /**
     * The SimpleAdapter itself binds only the "img" key; the overridden getView fills every text
     * field from the row map.
     */
    private void init_listView(){
		mListView = (ListView) findViewById(R.id.listview);
		mListView.addFooterView(loadMoreView);
		//界面
		String[] mFrom = { "img"};
		int[] mTo = { R.id.img };
		
		mAdapter = new SimpleAdapter(this, mList, R.layout.order_draw_item, mFrom,mTo) {
			
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {			
				View view = super.getView(position, convertView, parent);
	   			// The item is the HashMap built in load_data, so all ten keys are present.
	   			HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);  
	   			GlobalVar appState = ((GlobalVar)getApplicationContext());
	   			String order_title=appState.trimStr(map.get("title").toString());
	   			String order_type=appState.trimStr(map.get("order_type").toString());
				String hos_name=appState.trimStr(map.get("hos_name").toString());
				String draw_money=appState.trimStr(map.get("draw_money").toString());
				String start_time=appState.trimStr(map.get("start_time").toString());				
				String draw_flag=appState.trimStr(map.get("draw_flag").toString());
				String posttime=appState.trimStr(map.get("posttime").toString());
				String serviceid=appState.trimStr(map.get("serviceid").toString());
				
				
				TextView lab_order_name= (TextView) view.findViewById(R.id.lab_order_name);//标题
	   			lab_order_name.setText(order_title);
	   			   
	   			TextView lab_serviceid= (TextView) view.findViewById(R.id.lab_serviceid);//订单号码
	   			serviceid="订单编号："+serviceid;
	   			lab_serviceid.setText(serviceid);
	   			   
	   			TextView lab_hos_dep= (TextView) view.findViewById(R.id.lab_hos_dep);				
				String hos_dep="";
				// order_type "0" labels the place as a hospital name; any other value labels it as
				// an address.
				if (order_type.equals("0")){
					hos_dep="医院名称："+hos_name;
				}else{
					hos_dep="医院地址："+hos_name;
				}
   			    lab_hos_dep.setText(hos_dep);
				
				TextView lab_start_time= (TextView) view.findViewById(R.id.lab_start_time);	//预约日期
				String str=appState.getWeek(start_time);		
				String temp_time="预约日期："+start_time+"  "+str;
				lab_start_time.setText(temp_time);

				TextView lab_draw = (TextView) view.findViewById(R.id.lab_state);
				String temp_order="提成金额："+draw_money+" 元 ";
				String temp_state="";
				// draw_flag "0" gives 未提, "1" gives 已提, and any other value gives no status text.
				if (draw_flag.equals("0")){
					                      
					temp_state="  未提";
				}else{
					if (draw_flag.equals("1")){
						temp_state="  已提";
					}else{
						                   
						temp_state="";					                
					}       	    		       					
				}				                    
				// The orange span covers only the status suffix: draw_money "50" makes temp_order
				// "提成金额：50 元 " of length 10, and "  已提" adds 4, so the span is 10 to 14; an empty
				// status gives an empty span.
				int i=temp_order.length(); 
			    int j= temp_state.length();
                SpannableStringBuilder builder = new SpannableStringBuilder(temp_order+temp_state);  
                ForegroundColorSpan ye_span = new ForegroundColorSpan(Color.parseColor("#FF8C00"));
                builder.setSpan(ye_span, i, i+j,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                lab_draw.setText(builder);	                  			          
	   			   
	   			img = (ImageView) view.findViewById(R.id.img);
	   			//get image view 
	   			img.setImageResource(R.drawable.person_default);
	   			   
				return view;
			}	
		};
		mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view,int position,
                      long id) {
            	  HashMap item = (HashMap) parent.getItemAtPosition(position);
             }
       }); 	        
        //show my_text when the list is empty
		mListView.setEmptyView(findViewById(R.id.my_text));	
    }
    /**
     * Result of getJosn: rec_type uses the handler codes 1 to 4, and rec_data is set only for code
     * 1.
     */
    public class Return_Type{
    	
    	public int rec_type;
    	public JSONArray rec_data;
	}
}
