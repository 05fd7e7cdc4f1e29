/*
 * Shows a paged list of orders not yet taken, fetched from the server's nurse_order.php endpoint,
 * and opens a detail screen for a tapped row. load_data starts a background thread that calls
 * getJosn for the page at offset fromLoad, turns the JSON array into row maps and posts them to
 * myHandler. myHandler appends them to mList on the main thread and refreshes the adapter. getJosn
 * also sets BaseUrl and userid, which getView later uses to build avatar URLs. Avatars come from
 * an external-storage cache or are downloaded by AsyncImageTask and then cached, and a detail
 * screen that reports a deletion makes onActivityResult drop that row.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class order_fast extends Activity {
	
	/**
	 * Request code used for both detail screens started from item clicks; onActivityResult acts
	 * only when it comes back with this value.
	 */
	private static final int modify_ship = 1;
	private List<Map<String, Object>> mList;
	private TextView mTextView;
	private TabHost tabs;
	private ListView mListView,mListView1,mListView2;
	private ImageView img;	
	private SimpleAdapter mAdapter;
	private ProgressDialog pd1;
	private Thread myThread;
	private String userid;
	/**
	 * Offset of the next page, sent as "from"; each successful fetch advances it by the number of
	 * rows returned.
	 */
	private int fromLoad=0;
	/**
	 * Page size, sent to the server as the "to" parameter.
	 */
	private int LoadStep=10;
	private String pre_button,unit;
	private String rec_type,filter_user="";
	private String BaseUrl;
	private Button btn_1,btn_2,btn_3;
	private LinearLayout my_tab;
	private AsyncImageTask imageTask;
	private BusRouteOverlay routeOverlay;
	private View loadMoreView;
	private Button loadMoreButton;
	
	/**
	 * Runs on the main thread and takes the codes load_data posts: 1 carries a list of new rows,
	 * while 2, 3 and 4 are getJosn's other result codes or a parse failure. Every case dismisses
	 * the progress dialog and restores the footer label that the load-more click changed.
	 */
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case 1:
            	mList.addAll((List<Map<String, Object>>) msg.obj);
            	mAdapter.notifyDataSetChanged();
            	 loadMoreButton.setText("加载更多");
            	 // Checks the total list size, not the page size: a first page of 7 rows leaves 7
            	 // items and hides the button, while 10 rows show it, and once 10 or more rows are
            	 // loaded it stays visible even after a short later page.
            	 if(mList.size()<10){
            		 loadMoreButton.setVisibility(View.GONE);
            	 }else{
            		 loadMoreButton.setVisibility(View.VISIBLE);
            	 }
            	if(pd1!=null){
            		pd1.dismiss();
            	}
                break;
            case 2:
            	if(pd1!=null){
            		pd1.dismiss();
            	}
            	// The empty-state text is set only when nothing was loaded before, so a code 2 on
            	// a later page keeps the existing rows.
            	if(mList.size()==0){
            		String temp="暂时没有未抢陪诊单.";
        			TextView mText = (TextView)findViewById(R.id.my_text);
        			mText.setGravity(Gravity.CENTER);
        			mText.setText(temp);
            	}
        		mAdapter.notifyDataSetChanged();
        		loadMoreButton.setText("加载更多");
                break;

            case 3:
            	if(pd1!=null){
            		pd1.dismiss();
            	}
            	loadMoreButton.setText("加载更多");
                break;
            case 4:
            	if(pd1!=null){
            		pd1.dismiss();
            	}
            	loadMoreButton.setText("加载更多");
                break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with modify_ship does anything; after the inner switch breaks, control
		// falls into the RESULT_CANCELED case, which just breaks.
		switch(resultCode){
		case RESULT_OK:
        	switch(requestCode){
        	case modify_ship:
        		  String type=data.getStringExtra("type"); 
        		  String t_id=data.getStringExtra("rec_id");
        		  // Rows are removed through the iterator so the list can change while it is
        		  // walked; every row whose id equals rec_id is dropped before the adapter
        		  // redraws.
        		  if(type.equals("del_rec")){
        			  Iterator<Map<String, Object>> itr = mList.iterator();
              		while (itr.hasNext()) {
              			Map<String, Object> map = itr.next();
                          String uid=map.get("id").toString();
                          if(uid.equals(t_id)){
                        		  itr.remove();
                          }      			
              		  }
              	    mAdapter.notifyDataSetChanged();
        		  }
   		  break;
        	}
        case RESULT_CANCELED:  //返回

           break;
           default:
               break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_fast);
		
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("订单列表");	
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Backing list of the adapter built below, so it must exist first; the adapter reads it
		// directly, which is why each change is followed by notifyDataSetChanged.
		mList = new ArrayList<Map<String,Object>>();
		Button btn_finish=(Button)findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);
		btn_finish.setText("删除");
		btn_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routeOverlay.zoomToSpan();
			}
		});
		imageTask = new AsyncImageTask();
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);//必须按返回才能取消
		pd1.setCanceledOnTouchOutside(false);
		// Cancelling interrupts the loader and clears myThread so the next load_data starts a
		// fresh thread; the loader checks the interrupt only after the request returns, so an
		// interrupted fetch posts no rows.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (myThread != null)
					myThread.interrupt();
				myThread = null;

			}
		});
		//加载更多
		loadMoreView = this.getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreView.setVisibility(View.GONE);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		// Without a network only a toast appears; otherwise the label switches to a loading text
		// until myHandler restores it for whichever code comes back.
		loadMoreButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				boolean is_connet=appState.isNetConnected();
				if(!is_connet)
				{
					Toast.makeText(getApplicationContext(),"网络连接错误！",Toast.LENGTH_SHORT).show();			   
				}
				else
				{
					loadMoreButton.setText("数据加载中...");	
					load_data();
				}
			}
		});
		
		this.mListView = (ListView)findViewById(R.id.listview);	
		this.mListView.addFooterView(loadMoreView);
		String[] mFrom={"img" };
		int[] mTo={R.id.img};
        mListView.setEmptyView(this.findViewById(R.id.my_text));
		// Only the "img" key is bound automatically; getView fills every text label by hand from
		// the row map.
		mAdapter = new SimpleAdapter(this, mList, R.layout.order_fast_item,mFrom, mTo){

			@Override
			public  View getView(int position, View convertView, ViewGroup parent) {
		        View view=super.getView(position, convertView, parent);//获得listview的每个条目的view
		        //获得该条目的map,并且从map里获取各个值
		        HashMap<String,Object> map=(HashMap<String, Object>)this.getItem(position);
		        GlobalVar appState=((GlobalVar)getApplicationContext());

		        // Each key is read with toString, so a row map lacking any of these keys would
		        // throw; load_data puts all of them into every row.
		        String hos_name=appState.trimStr(map.get("hos_name").toString());
		        String cname=appState.trimStr(map.get("cname").toString());
		        String city=appState.trimStr(map.get("city").toString());
		        String money=appState.trimStr(map.get("money").toString());
		        String start_time=appState.trimStr(map.get("start_time").toString());
		        String title=appState.trimStr(map.get("title").toString());
		        String state=appState.trimStr(map.get("state").toString());
		        String posttime=appState.trimStr(map.get("posttime").toString());
		        String serviceid=appState.trimStr(map.get("serviceid").toString());
		        String order_type=appState.trimStr(map.get("order_type").toString());
		        unit=appState.trimStr(map.get("unit").toString());
		        String str="";            
		        
		        TextView lab_order_name=(TextView)view.findViewById(R.id.lab_order_name);
		        String order_name=title+" ("+money+" 元/"+unit+")";
		        lab_order_name.setText(order_name);
		        
		        TextView lab_serviceid=(TextView)view.findViewById(R.id.lab_serviceid);
		        serviceid="订单编号："+serviceid;
		        lab_serviceid.setText(serviceid);
		        
		   	 
		        TextView lab_hos_dep=(TextView)view.findViewById(R.id.lab_hos_dep);
		        // order_type "0" labels the address as hospital and department, any other value as
		        // a contact address, matching the detail screen chosen on click.
		        if(order_type.equals("0")){
			        hos_name="医院科室："+hos_name;
			        lab_hos_dep.setText(hos_name);	
		        }else{
		    	 	hos_name="联系地址："+hos_name;
		    	 	lab_hos_dep.setText(hos_name);		        	
		        }
		        TextView lab_name=(TextView)view.findViewById(R.id.lab_name);
		        String temp_name="预  约  人："+cname;
		        lab_name.setText(temp_name);	
		        
		        TextView lab_start_time=(TextView)view.findViewById(R.id.lab_start_time);
		        // The date line shows start_time followed by whatever appState.getWeek returns for
		        // it.
		        str=appState.getWeek(start_time);
		        String temp_time="预约日期："+start_time+"  "+str;
		        lab_start_time.setText(temp_time);
		       
		        String pay_type=appState.trimStr(map.get("pay_type").toString());
		        String check_result=appState.trimStr(map.get("check_result").toString());	        
		        TextView lab_state=(TextView)view.findViewById(R.id.lab_state);
		        // Keeps the first 16 characters of posttime, which for a yyyy-MM-dd HH:mm:ss value
		        // ends at the minutes; a shorter value throws StringIndexOutOfBoundsException.
		        String temp_order="订单发布："+posttime.substring(0, 16);
		        String temp_state="";	   
		        
		   	 	// pay_type "0" is unpaid, "5" is on-site payment split by check_result "1" into
		   	 	// paid or unpaid, and any other value is paid.
		   	 	if(pay_type.equals("0")){
	    	 		temp_state="  未付款";
		    	}else{
		    		if(pay_type.equals("5")){
		    			if(check_result.equals("1")){
		    				temp_state="  现场支付（已付）";	    				
		    			}else{
		    				temp_state="  现场支付（未付）";
		    			}
		    		}else{
		    			temp_state="  已付款";
		    		}
		    	}	
		        
		        // The span covers only the payment suffix: "订单发布：" plus 16 characters gives i =
		        // 21, and "  已付款" gives j = 5, so characters 21 to 26 turn orange.
		        int i =temp_order.length();
				int j=temp_state.length();
				Spannable builder = new SpannableStringBuilder(temp_order+temp_state);
				ForegroundColorSpan ye_span = new ForegroundColorSpan(Color.parseColor("#FF8C00"));
				builder.setSpan(ye_span, i, i+j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				lab_state.setText(builder);        
		        //加载头像
		        img=(ImageView)view.findViewById(R.id.img);
				Log.d("report", "正在更新界面！"); 
				String headpic=map.get("headpic").toString(); 
				String imgUrl=BaseUrl+headpic;
				// The position tag lets the download callback find this ImageView again after the
				// request finishes.
				img.setTag(position);
				// A missing avatar, the text "null", or a name resolving outside the cache folder
				// gets the default picture with no file read or download.
				if(headpic.equals("null") || headpic.equals("") || !isInCacheDir(headpic)){
					img.setImageResource(R.drawable.person_default);		
				}else{								
					// The cached copy lives under the zhuixunbao folder with the same relative
					// name as headpic.
					String path=Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/"+headpic;	
					File f=new File(path);		   			
					if(f.exists()){					
						FileInputStream fis;
						try {
							fis = new FileInputStream(path);
					        Bitmap bit = BitmapFactory.decodeStream(fis);
					        img.setImageBitmap(bit);
					        try {
								fis.close();
							} catch (IOException e) {							
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {						
							e.printStackTrace();
						}				    									
					}else{				
						//文件不存在，从网络上下载			
						img.setImageResource(R.drawable.person_default);
					    try {						
							// Only the userid part of headpic is URL-encoded before being joined
							// to BaseUrl; if encoding fails, the unencoded URL is kept.
							String myString =headpic.replace(userid,URLEncoder.encode(userid,"utf-8"));	
							imgUrl=BaseUrl+myString;
						} catch (UnsupportedEncodingException e) {							
							e.printStackTrace();
						}
						// The callback looks the view up by tag, so a row that has scrolled away
						// or been reused yields null and the image is not shown; a shown image is
						// written to the cache path if no file is there yet.
						imageTask.loadImage(position, imgUrl,path, new AsyncImageTask.ImageCallback() {
						
							@Override
							public void imageLoaded(Drawable image, int id, String mypath) {
								if(image!=null){
									ImageView mainBg = (ImageView) mListView.findViewWithTag(id);									
									if(mainBg!=null){
	                                    mainBg.setImageDrawable(image);
	                                    File f=new File(mypath);
	                       			        if(!f.exists()){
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
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取选中的那一项
				HashMap< String , Object > map =
					(HashMap<String, Object>) parent.getItemAtPosition(position); 
				String rec_id=map.get("id").toString();
				String order_type=map.get("order_type").toString();
				// Both detail screens get the row id and use modify_ship, so their results return
				// to onActivityResult.
				if(order_type.equals("0")){
					Intent i=new Intent(order_fast.this,order_fast_receive.class);
				    Bundle bundle=new Bundle();		
			        bundle.putString("rec_id", rec_id);
				    i.putExtras(bundle);				
				    startActivityForResult(i, modify_ship);	
				}else{
					Intent i=new Intent(order_fast.this,order_fast_receive_peihu.class);
				    Bundle bundle=new Bundle();		
			        bundle.putString("rec_id", rec_id);
				    i.putExtras(bundle);				
				    startActivityForResult(i, modify_ship);	
				}
			}
		});
		
		// Initial load: shows the dialog, resets paging to offset 0 with pages of 10 and fetches
		// the first page.
		mListView.setEmptyView(this.findViewById(R.id.my_text));
		pd1.setMessage("正在加载数据,请稍候......");
		pd1.show();
		mList.clear();	
		pre_button="0";
		fromLoad=0;
		LoadStep=10;
		load_data();
	}
	
	/**
	 * Resolves name against the cache folder and is true only when the canonical result starts
	 * with the folder path plus a separator: "a.jpg" passes, "../a.jpg" resolves to the parent and
	 * fails, and an IOException also counts as false.
	 */
	private static boolean isInCacheDir(String name){
		File base=new File(Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao");
		try {
			String basePath=base.getCanonicalPath()+File.separator;
			return new File(base,name).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Same reset as the end of onCreate: clears the list and fetches again from offset 0.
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
	 * rec_type 1 means rec_data holds the parsed array; codes 2, 3 and 4 leave rec_data null.
	 */
	public class Return_Type{
   	 public int rec_type;
   	 public JSONArray rec_data;   	
   }
	
	/**
	 * Does blocking HTTP I/O, so it is called from load_data's worker thread; as a side effect it
	 * stores BaseUrl and userid for getView.
	 */
	public Return_Type  getJosn(int from,int step,String rec_type){
		Return_Type ret=new Return_Type();
		GlobalVar appState=((GlobalVar)getApplicationContext());
		BaseUrl=appState.getHost();
		userid=appState.getUserId_2();
		String city_id=appState.getCityId();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("userid", userid+""));
	    params.add(new BasicNameValuePair("type", "get_not_rec_list"));
	    params.add(new BasicNameValuePair("city_id", city_id));
	    params.add(new BasicNameValuePair("from", Integer.toString(from)));
	    params.add(new BasicNameValuePair("to", Integer.toString(step)));
	    // The request is signed with GlobalVar.MD5_url over userid and the current time, and both
	    // para and that time da are sent.
	    String da=GlobalVar.get_date_time();     //获取当前时间	   
		String para=GlobalVar.MD5_url(userid,da);	
		params.add(new BasicNameValuePair("para",para));
		params.add(new BasicNameValuePair("da", da));		
		
		// A new client per call; the finally block shuts its connection manager down on every
		// return path, including the early ones.
		HttpClient httpclient = new DefaultHttpClient(); 
		try {
		     String paramString = URLEncodedUtils.format(params, "utf-8"); 	          
		     // 组合在一起
		     String httpUrl=BaseUrl+"nurse_order.php?"+paramString; 	
		     // 创建HttpGet对象。 
		     HttpGet httpRequest=new HttpGet(httpUrl);
			 //请求超时 
			 httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); 
			 //读取超时 
			 httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); 
			 HttpResponse httpResponse = httpclient.execute(httpRequest);	              	               	            
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {						
				// 取出响应字符串
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				
				String temp = builder.toString().trim();
				// The trimmed body is compared with these two fixed replies, which become code 2
				// with no data.
				if(temp.equals("40024") || temp.equals("40023")){
					 ret.rec_type=2;
					 ret.rec_data=null;		
					 return ret; 
				}
				
				 // Any other 200 body must parse as a JSON array; a JSONException is caught below
				 // and becomes code 4.
				 JSONArray data = new JSONArray(builder.toString());
				 ret.rec_type=1;
				 ret.rec_data=data;		
				 return ret;  //返回成功
			}else{				
				 ret.rec_type=3;
				 ret.rec_data=null;		
				 return ret;   //服务器连接失败 !			
			}	
		} catch (Exception e) {			
			e.printStackTrace();
			 ret.rec_type=4;
			 ret.rec_data=null;		
			 return ret;   //程序异常，请联系开发人员！
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	public void load_data(){
		 // At most one loader runs at a time, so a load-more tap during a fetch is ignored.
		 if (myThread != null && myThread.isAlive()) return;
		 myThread = new Thread() {
				@Override
				public void run() {					
					Looper.prepare();
					try {
					    // Reads fromLoad and LoadStep as they are when the thread runs, so the
					    // offset used is the one left by the previous successful page.
					    Return_Type result=getJosn(fromLoad,LoadStep,pre_button);		  
						//判断是否中断线程
				        if(this.isInterrupted()){
				           return;	 }				
				        if(result.rec_type==1){  	  
				        	// Offset advance example: fromLoad 0 and 10 returned rows give 10, so
				        	// the next request asks from=10.
				        	fromLoad+=result.rec_data.length();
				        	List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				        	for(int i=0;i<result.rec_data.length();i++){
				        		JSONObject obj=result.rec_data.getJSONObject(i);
				        		// Every key getView reads is copied here; obj.getString throws on
				        		// a missing key, which ends in code 4.
				        		Map<String, Object> map = new HashMap<String, Object>();
					            map.put("id",obj.getString("id"));
					            map.put("userid",obj.getString("userid"));
					            map.put("title",obj.getString("title"));
					            map.put("hos_name",obj.getString("hos_name"));
					            map.put("city",obj.getString("city"));
					            map.put("start_time",obj.getString("start_time"));
					            map.put("cname",obj.getString("cname"));
					            map.put("posttime",obj.getString("posttime"));
					            map.put("money",obj.getString("money"));
					            map.put("state",obj.getString("state"));
					            map.put("headpic",obj.getString("headpic"));
					            map.put("order_type",obj.getString("order_type"));
					            map.put("pay_type",obj.getString("pay_type"));
					            map.put("check_result",obj.getString("check_result"));
					            map.put("serviceid",obj.getString("serviceid"));
					            map.put("unit",obj.getString("unit"));
					            rows.add(map);
				        	}
					        // Rows built after an interrupt are discarded instead of posted.
					        if(!this.isInterrupted()){
					        	myHandler.obtainMessage(1, rows).sendToTarget();
					        }
						 }else{
							 // Codes 2, 3 and 4 are forwarded unchanged as the message's what
							 // value.
							 myHandler.sendEmptyMessage(result.rec_type);
						 }				              
					  } catch (Exception e) {					
						e.printStackTrace();
						// A parse failure such as a missing field reaches the handler as code 4,
						// the same as a request exception.
						myHandler.sendEmptyMessage(4);
				    }
				}				
				};
		       myThread.start();
	 }
}
