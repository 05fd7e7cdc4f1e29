/*
 * Shows a list of follow-up states fetched from the server for the given order type and returns
 * the one the user picks to the calling activity. onCreate builds the list and a loading dialog,
 * then load_data runs getJosn on a background thread. That thread turns the JSON array into row
 * maps and posts them to myHandler, which fills the shared mList on the UI thread and refreshes
 * the adapter. Tapping a row stores its stateid, state and flag in fields and marks it checked,
 * and the finish button hands those three values back through setResult. Cancelling the dialog
 * interrupts the loading thread, which checks that flag before posting its rows.
 */
package com.valtetia.vpeizhen.order;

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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class order_follow_state extends Activity {
	/**
	 * Backing list handed to the adapter in init_listview; it is refilled in place by myHandler,
	 * so it must never be replaced by another list object.
	 */
	private List<Map<String,Object>> mList;
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private ImageView img;
	/**
	 * Result of one request: rec_type is 1 for parsed data, 2 for the server's "40024" reply, 3
	 * for a non-200 status and 4 for any exception; rec_data is set only when rec_type is 1.
	 */
	public class Return_Type{
		public int rec_type;
		public JSONArray rec_data;
	}
	private String userid;
	private String BaseUrl;
	private String order_type;
	/**
	 * Values of the tapped row, copied in onItemClick and returned by the finish button; they stay
	 * null until a row is tapped.
	 */
	private String stateid,state,rec_id,flag;
	private ImageButton btn_finish;
	/**
	 * Position of the checked row, or -1 for none, compared against each row position in getView.
	 */
	private long select_index;
	
	/***************************
	 * 数据查询
	******************************/
    private Thread myThread;
    private Thread mythread;
	private ProgressDialog pd1;
	String uno="";
	
	//提示窗口
	ProgressDialog pd = null;				
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//==============查总路径================
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl = appState.getHost();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);						  
		setContentView(R.layout.order_follow_state);
			
		//==============取订单类型==============		
		order_type=getIntent().getStringExtra("order_type") ;
		Log.i("order_type",order_type);
		
		ImageButton btnBack = (ImageButton)this.findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new Button.OnClickListener() {        
			@Override        
			public void onClick(View arg0) {
				finish();
			}	        
		});
		TextView top_text = (TextView)this.findViewById(R.id.tvTop);
		top_text.setText("状态选择");
		
		// Starting at -1 means no row shows the checked image until the user taps one.
		select_index=-1;
		btn_finish =(ImageButton)this.findViewById(R.id.b_finish);
		btn_finish.setImageDrawable(getResources().getDrawable(R.drawable.suggest_ok));
		btn_finish.setOnClickListener(new Button.OnClickListener() {        
			@Override        
			public void onClick(View arg0) {
				// state is only assigned in onItemClick, which is why the button is made
				// non-clickable below until a row has been tapped.
				if(!state.equals("")){
				  Intent intent = new Intent();
				  Bundle bundle=new Bundle();
				  bundle.putString("stateid",stateid);
				  bundle.putString("state",state);
				  bundle.putString("flag",flag);
				  intent.putExtras(bundle);
				  order_follow_state.this.setResult(RESULT_OK, intent);
				  order_follow_state.this.finish();
				}
				else{Toast.makeText(order_follow_state.this,"请选择状态！",2).show();}
			}	        
		});
		// Re-enabled in onItemClick once state, stateid and flag have values.
		btn_finish.setClickable(false);
		//============初始化数据========================
		init_listview();

		//============查询数据=========================
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// Interrupting does not abort the HTTP call; the thread only checks the flag after getJosn
		// returns, and then discards the result.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(myThread!=null)
				{
					myThread.interrupt();
				}
				myThread=null;				
			}
		});
		pd1.setMessage("正在加载数据,请稍候......");	
		pd1.show();
		// The dialog is shown before the thread starts, and every message the thread posts for
		// cases 0 to 2 dismisses it.
		load_data();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();				
	}
	

	    /***************************
	     * 列表查询
	    ******************************/
		public Return_Type getJosn(int from,int step,String rec_type){
				
			// Host and user id are re-read on each call, so the request uses the application's
			// current values rather than those seen in onCreate.
			GlobalVar appState = ((GlobalVar)getApplicationContext());
			BaseUrl = appState.getHost();
			userid=appState.getUserId_2();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid",userid+""));
			params.add(new BasicNameValuePair("order_type",order_type));
			params.add(new BasicNameValuePair("type","get_order_follow_state"));
			params.add(new BasicNameValuePair("rec_id",rec_id));

			// para is an MD5-based value computed from the user id and the same timestamp sent as
			// da, so the server receives both halves of the check.
			String da=GlobalVar.get_date_time();
			String para=GlobalVar.MD5_url(userid, da);			
			params.add(new BasicNameValuePair("para",para));
			params.add(new BasicNameValuePair("da",da));

		    Return_Type ret=new Return_Type();
		    // A new client is built for every call and its connection manager is shut down in the
		    // finally block, so no connection outlives the request.
		    HttpClient httpclient=new DefaultHttpClient();
		    try
		    {
				/***************************
				*  编码
				******************************/				
				String paramString=URLEncodedUtils.format(params, "utf-8"); 
			    String httpUrl=BaseUrl+"nurse_bill.php?"+paramString;
			    
			    /***************************
			    *  与服务器交互
			    ******************************/		     			     			     				     
			    HttpGet httpRequest=new HttpGet(httpUrl);
			    // Connecting may take up to 15 seconds and waiting for data up to 60 seconds;
			    // exceeding either throws and is reported as type 4.
			    httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		     	HttpResponse httpResponse=httpclient.execute(httpRequest);
		     	
		     	/***************************
				*  请求成功处理
				******************************/
		     	if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
		     		// 读取内容  
					StringBuilder builder = new StringBuilder();  
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));  
		     	    // Lines are joined without separators, so the body is compared and parsed as
		     	    // one string.
		     	    for (String s = reader.readLine(); s != null; s = reader.readLine()) {  
		     		     builder.append(s);  
		     	    }  
		     	    
		     	    Log.i("cat",">>>>>>"+builder.toString());
		    		// 解析返回的json数据
		     	    if(!(builder.toString().equals("40024")))
		    		{
		    			JSONArray data=new JSONArray(builder.toString());
		    			ret.rec_type=1;
		    			ret.rec_data=data;
		    			return ret;
		    		}else{
		    			ret.rec_type=2;
		    			ret.rec_data=null;
		    			return ret;
		    		}	    			    			       
              //请求失败处理				     		     
		     	 } else{
		     		ret.rec_type=3;
	    			ret.rec_data=null;
	    			return ret;
		         }//if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		      } catch (Exception e) 
		        {
		    	    ret.rec_type=4;
	    			ret.rec_data=null;
	    			return ret;
		         } finally {
		        	 httpclient.getConnectionManager().shutdown();
		         }
		}
	
	     
		//=================数据加载========================================
		private int fromLoad=0;
		private int LoadStep=10;
		/**
		 * Starts a new thread on each call and keeps it in myThread so the dialog's cancel
		 * listener can interrupt it.
		 */
		public void load_data(){  
			myThread=new Thread()
			{
			 public void run(){
			  // Prepares a looper on the worker thread, since code run here may need one, such as
			  // building a Handler.
			  Looper.prepare();
			  try{	
				  Return_Type result = getJosn(fromLoad,LoadStep,"");
			      // If the dialog was cancelled while the request ran, the result is dropped and
			      // nothing is posted.
			      if(isInterrupted()) return;
			      
			      if(result.rec_type==1){
			    	 // fromLoad grows by the row count, for example from 0 to 3 after three states
			    	 // arrive.
			    	 fromLoad=fromLoad+result.rec_data.length();
				     GlobalVar appState = ((GlobalVar)getApplicationContext());
				     List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				      for(int i=0;i<result.rec_data.length();i++) {
				       	 Map<String, Object> mMap = new HashMap<String, Object>();
				       	 JSONObject obj=result.rec_data.getJSONObject(i);
				    	                 
		    			  // Each row needs state, stateid and flag; a missing key throws
		    			  // JSONException, and the catch below then reports a read error.
		    			  mMap.put("state",appState.trimStr(obj.getString("state")));
		    			  mMap.put("stateid",appState.trimStr(obj.getString("stateid")));
		    			  mMap.put("flag",appState.trimStr(obj.getString("flag")));
				    			  
				    	 rows.add(mMap);
				       	 }
				    	       	 
				    	 // Rows go to the UI thread as message 0 because mList and the adapter may
				    	 // only be touched there.
				    	 if(!isInterrupted()){ myHandler.obtainMessage(0, rows).sendToTarget();}

			     } else if(result.rec_type==2)
			     {
			    	 myHandler.sendEmptyMessage(1);
			     }
			     else   
		         {
		        	 // Types 3 and 4 both end here, so a bad status and a network error show the
		        	 // same message.
		        	 myHandler.sendEmptyMessage(2);			    	  
		          }  
			   }catch (Exception e) {
			   	     myHandler.sendEmptyMessage(2);
			   }
		       }
			  };
			  myThread.start();
		}
		
		//消息处理
			  Handler myHandler = new Handler() 
			     {
			     // myHandler is created as a field while the activity is constructed on the main
			     // thread, so it handles messages on the UI thread.
			     public void handleMessage(Message msg) 
			     {
			      switch (msg.what) 
			         {	      		    	  
					     case 0:
					     {
					   	    // Clears and refills the same list the adapter holds, then notifies
					   	    // it, so the ListView redraws with the new rows.
					   	    mList.clear();
					   	    mList.addAll((List<Map<String, Object>>) msg.obj);
					   	    mAdapter.notifyDataSetChanged();
					   	    if(pd1!=null){ pd1.dismiss();} 
					   	    break ;
					     }
					     case 1:
					     {
		                  if(pd1!=null){ pd1.dismiss();} 
		    	          // my_text is the ListView's empty view, so this text is visible only
		    	          // while mList has no rows.
		    	          TextView mText = (TextView) findViewById(R.id.my_text);
		                  mText.setGravity(Gravity.CENTER);
		                  mText.setText("没有跟进记录！");
		                  break;
					     }
						 case 2:
						 {
						  if(pd1!=null){ pd1.dismiss();} 
		    	          TextView mText = (TextView) findViewById(R.id.my_text);
		                  mText.setGravity(Gravity.CENTER);
		                  mText.setText("数读数据错误！");
		                  break;
						  }		 
						 case 3:
						 {	          
						   if(pd1!=null){ pd1.dismiss();} 
		                   Toast.makeText(order_follow_state.this,"请输入完整信息！",Toast.LENGTH_LONG).show();
		    	           break;
						  }
		    	    	default:
		    	    	{
		    	    		break;
		    	    	}
			       }   
		    	   super.handleMessage(msg);
			     } 
			};
		
	       void init_listview(){
		   	    mListView = (ListView) findViewById(R.id.listview);
		   	    String [] mFrom = new String [] {"img"};
		   	    int [] mTo = new int [] {R.id.img};
		   	    // The empty view appears whenever the adapter is empty, which includes the time
		   	    // while loading is still in progress.
		   	    mListView.setEmptyView(findViewById(R.id.my_text));
		   	    mList = new ArrayList<Map<String, Object>>();
		   	    mAdapter = new SimpleAdapter(this, mList, R.layout.order_follow_state_item, mFrom, mTo)
		   	    {
		   	    	public View getView(int position, View convertView, ViewGroup parent) {  
		   	    		View view = super.getView(position, convertView, parent);  
		                 
				   	    // The adapter's items are the HashMaps built in load_data, so the cast
				   	    // holds for rows produced there.
				   	    HashMap<String,Object> map = (HashMap<String, Object>) getItem(position);//获取当前选项的映射项
				   	    GlobalVar appState = ((GlobalVar)getApplicationContext());
				   	    // 只用于显示，不覆盖已选中的状态
				   	    String item_state=appState.trimStr(map.get("state").toString());
				   	    Log.i("state",item_state);
				   	    TextView lab_state=(TextView)view.findViewById(R.id.lab_state);
				   	    lab_state.setText("状  态："+item_state);
		                img=(ImageView)view.findViewById(R.id.img_check);
		                // The int position is compared with the long select_index; with
		                // select_index at 1, only the second row shows pay_check.
		                if(position==select_index){img.setImageResource(R.drawable.pay_check);}
		                else{img.setImageResource(R.drawable.pay_uncheck);}
		                
				   		   	    
		   		      Log.d("report","正在更新界面！"); 
		   	          return view;  
		   	    	}
		   	 };
			 
		   	mListView.setAdapter(mAdapter);
		   	mListView.setOnItemClickListener(new OnItemClickListener()
		   	{
		   		@Override
		   		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		   		{
		   			btn_finish.setClickable(true);
		   			HashMap<String,Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);//获取当前选项的映射项
		   			stateid=map.get("stateid").toString();
		   			state=map.get("state").toString();
		   			flag=map.get("flag").toString();
		   			// Storing the position and then calling notifyDataSetChanged redraws every
		   			// visible row, so the previously checked row returns to pay_uncheck.
		   			select_index=position;
		   			mAdapter.notifyDataSetChanged();
		   			
		   		}
		   	});   		   		   		
		   }//void init_listview()					
}
