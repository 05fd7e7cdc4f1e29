/*
 * Shows a paged, tabbed list of orders in a fragment, fetching each page over HTTP on a worker
 * thread and binding rows through a customised SimpleAdapter. A tab click or the load-more footer
 * resets or advances the shared offset fields, then calls load_data. load_data runs getJosn off
 * the main thread and posts the parsed rows to myHandler. myHandler appends the rows to mList only
 * if they came from the current myThread. Row clicks open one of two detail screens for a result,
 * and onActivityResult patches or removes rows in mList to match what happened there.
 */
package com.valtetia.vpeizhen.order;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * List screen for orders; every field below is read and written only from the main thread, except
 * BaseUrl and userid, which getJosn sets on the worker thread.
 */
public class order_result extends Fragment{

	private ListView mListView;
	private SimpleAdapter mAdapter;
	/**
	 * Backing list shared by mAdapter, myHandler and onActivityResult; the worker thread never
	 * touches it and builds its own rows list instead.
	 */
	private List<Map<String, Object>> mList;
	
	private TextView 	mTextView;
	
	/**
	 * Selected tab as the string sent to the server as rec_type: "0", "1" or "2"; each tab click
	 * handler compares against it to skip reloading the tab already shown.
	 */
	private String pre_button;
	private LinearLayout my_tab;
	/**
	 * Offset of the next page, advanced by myHandler by the number of rows received; each tab
	 * switch resets it to 0.
	 */
	private int fromLoad=0;
	/**
	 * Page size sent as the "to" parameter; it is reset to 10 on every reload and never changes
	 * otherwise.
	 */
	private int LoadStep=10;
	private String rec_type;
	/**
	 * Host prefix from GlobalVar, filled in by getJosn, so image URLs in getView only resolve
	 * after the first request has run.
	 */
	private String BaseUrl;
	
	private ProgressDialog pd1;
	private AsyncImageTask imageTask;
	private ImageView img;
	
	private Button loadMoreButton;
	private View loadMoreView;
	
	private BusRouteOverlay routeOverlay;
	
	private TabHost tabs;
	private Button btn_1,btn_2,btn_3;
	/**
	 * The most recently started loader; myHandler compares a message's thread against it, and the
	 * cancel listener clears it so late results are ignored.
	 */
	private Thread myThread;
	private String userid;
	/**
	 * Overwritten by each getView call, so it holds the unit of whichever row was bound last.
	 */
	private String unit;
	
	private String filter_user="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent, so layout params of the root come from the inflated XML
		// alone.
		return inflater.inflate(R.layout.order_result, null);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pre_button="0";
		
		mTextView = (TextView)getView().findViewById(R.id.tvTop);
		mTextView.setText("陪诊单");
		
		ImageButton mImageButton = (ImageButton)getView().findViewById(R.id.ib_top);
		mImageButton.setVisibility(View.GONE);
		
		mList = new ArrayList<Map<String, Object>>();
		
		Button btn_finish = (Button) getView().findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);
		btn_finish.setText("删除");
		btn_finish.setOnClickListener(new View.OnClickListener(){    
	        @Override
			public void onClick(View v) {
	        	routeOverlay.zoomToSpan();
	        }   
	    });
		
		imageTask = new AsyncImageTask();
		
		pd1= new ProgressDialog(getActivity());
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);  
		// Cancelling the dialog interrupts the loader and nulls myThread, which makes myHandler
		// drop the page if it still arrives.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
           @Override
		public void onCancel(DialogInterface dialog) {
        	   if(myThread!=null){
        		   myThread.interrupt();
        	   }
        		myThread=null;
           }
       });
		
		
		 // initView must run after the fragment view exists because it looks up the three tab
		 // buttons through getView().
		 initView();
		 
		 
		// The footer stays GONE until myHandler shows or hides its button after the first page.
		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore, null);  
		loadMoreView.setVisibility(View.GONE);
		loadMoreButton = (Button)loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalVar appState01 = ((GlobalVar)getActivity().getApplicationContext());
				
				// A load-more click only starts a request when GlobalVar reports a connection;
				// otherwise a toast is shown and the button text is left unchanged.
				if(appState01.isNetConnected()){
					loadMoreButton.setText("数据加载中...");
					load_data();
				}
				else{
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mListView = (ListView)getView().findViewById(R.id.listview);
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		mListView.addFooterView(loadMoreView);
		
		// SimpleAdapter binds only the "img" key; every text field is set by hand in the getView
		// override below.
		String[] mFrom ={"img"};
		int[] mTo ={R.id.img};
		
		// The later setEmptyView call on the activity's view replaces this one.
		mListView.setEmptyView(getView().findViewById(R.id.my_text));
       
		mAdapter = new SimpleAdapter(getActivity() , mList , R.layout.order_result_item,
				mFrom , mTo){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				// Rows are created as HashMap in load_data, which is why this cast holds; every
				// key read below is put there for every row, so toString never sees a missing key.
				HashMap<String,Object> map = (HashMap<String,Object>) getItem(position);
				
				GlobalVar appState01 = ((GlobalVar)getActivity().getApplicationContext());
				String hos_name = appState01.trimStr(map.get("hos_name").toString());
				String cname = appState01.trimStr(map.get("cname").toString());
				appState01.trimStr(map.get("city").toString());
				String money = appState01.trimStr(map.get("money").toString());
				String start_time= appState01.trimStr(map.get("start_time").toString());
				String title = appState01.trimStr(map.get("title").toString());
				appState01.trimStr(map.get("state").toString());
				String posttime = appState01.trimStr(map.get("posttime").toString());
				String serviceid  = appState01.trimStr(map.get("serviceid").toString());
				unit= appState01.trimStr(map.get("unit").toString());	
				String order_type = appState01.trimStr(map.get("order_type").toString());
		        
				TextView lab_order_name = (TextView)view.findViewById(R.id.lab_order_name);
				String order_name = title+" ("+money+" 元/"+unit+")";
				
				lab_order_name.setText(order_name);
				
				TextView lab_serviceid = (TextView)view.findViewById(R.id.lab_serviceid);
				serviceid="订单编号："+serviceid;
				lab_serviceid.setText(serviceid);
				
				
				TextView lab_hos_dep = (TextView)view.findViewById(R.id.lab_hos_dep);
				String temp="";
				// order_type "0" labels hos_name as a hospital name, any other value labels it as
				// an address.
				if(order_type.equals("0")){
					temp="医院名称："+hos_name;
				}
				else{
					temp="医院地址："+hos_name;
				}
				lab_hos_dep.setText(temp);
				
				
				TextView lab_name = (TextView)view.findViewById(R.id.lab_name);
				String temp_name="预  约  人："+cname;
				lab_name.setText(temp_name);
		        
				TextView lab_start_time = (TextView)view.findViewById(R.id.lab_start_time);
				String str = appState01.getWeek(start_time);
				String temp_time="预约日期："+start_time+"  "+str;
				lab_start_time.setText(temp_time);
				
				String pay_type = appState01.trimStr(map.get("pay_type").toString());
				String check_result = appState01.trimStr(map.get("check_result").toString());
				
				TextView lab_state = (TextView)view.findViewById(R.id.lab_state);
				// posttime must have at least 16 characters, such as a date-and-time string cut
				// down to the minute.
				String temp_order = "订单发布："+posttime.substring(0,16);
				String temp_state="";
				// pay_type "0" shows unpaid, "5" shows on-site payment marked paid only when
				// check_result is "1", and any other value shows paid.
				if(pay_type.equals("0")){
					temp_state = "  未付款";
				}
				else if(pay_type.equals("5")){
					if(check_result.equals("1")){
						temp_state = "  现场支付（已付）";
					}
					else{
						temp_state = "  现场支付（未付）";
					}
				}
				else{
					temp_state = "  已付款";
				}
				// i is where the payment text starts and j is its length; e.g. "订单发布：" plus a
				// 16-character time gives i = 21, and "  未付款" gives j = 5, so the span covers 21
				// to 26.
				int i=temp_order.length();
				int j=temp_state.length();
				
				// Highlight the payment state part in orange
				SpannableStringBuilder builder = new SpannableStringBuilder(temp_order+temp_state);
				ForegroundColorSpan ye_span =new ForegroundColorSpan(Color.parseColor("#FF8C00"));
				builder.setSpan(ye_span, i, i+j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				lab_state.setText(builder);
				img = (ImageView)view.findViewById(R.id.img);
				Log.d("report","正在更新界面！");
				
				
				
				String headpic=map.get("headpic").toString();
				
				String imgUrl =BaseUrl+headpic;	
				// The position tag lets the download callback find the row's ImageView later, and
				// skip it if that row has since been recycled for another position.
				img.setTag(position);
				
				// A JSON null read with getString arrives as the text "null", so that and the
				// empty string both fall back to the default picture.
				if(headpic.equals("null")||headpic.equals("")){
					 img.setImageResource(R.drawable.person_default);
				}
				else{
					// Downloaded head pictures are cached under this external-storage folder with
					// the same relative name as on the server; a cached file is decoded directly
					// without any network call.
					String path =Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/"+headpic;
					
					   File f = new File(path);
					   if (f.exists()){
						   try {
					            //使用InputStream读取
					            FileInputStream fis = new FileInputStream(path);
					            //使用decodeStream（）读取            
					            Bitmap bit = BitmapFactory.decodeStream(fis);
					            //显示decodeStream（）读取的图片 bitmap类型
					            img.setImageBitmap(bit);
					            
					            //释放资源
					        try {
					            fis.close();
					            } catch (IOException e) {
					                e.printStackTrace();
					            }
					        } catch (FileNotFoundException e) {
					        e.printStackTrace();
					        }
					   }else{
						   // The default picture shows while the download runs, so a recycled view
						   // never keeps a previous row's image.
						   img.setImageResource(R.drawable.person_default);
						   try {
								// Only the userid part of the relative path is URL-encoded before
								// it is joined to BaseUrl; if encoding fails, imgUrl keeps the
								// unencoded path.
								String myString=headpic.replace(userid, URLEncoder.encode(userid,"utf-8"));
								imgUrl =BaseUrl+myString;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}	
						  imageTask.loadImage(position, imgUrl,path, new AsyncImageTask.ImageCallback() {	
				        		@Override
								public void imageLoaded(Drawable image, int id,String mypath) {
			        				if(image!=null){
			        					// The callback looks the view up by the position it was
			        					// started for; if no visible view carries that tag, the
			        					// image is neither shown nor saved.
			        					ImageView mainBg = (ImageView)mListView.findViewWithTag(id);
			        					if(mainBg!=null){
			        						mainBg.setImageDrawable(image);
			        						File f = new File(mypath);
			        						// The drawable is written to the cache path only if no
			        						// file is there yet, so later binds of this row read
			        						// it from disk.
			        						if (!f.exists()){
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
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				// The clicked row's id and order_type pick the detail screen; only the second
				// screen also receives the raw state.
				HashMap<String, Object> map = (HashMap<String, Object>)parent.getItemAtPosition(position);
				String  rec_id= map.get("id").toString();
				String  state= map.get("state").toString();
				String order_type= map.get("order_type").toString();
				
				// Both detail screens open for a result (request code 4000), so they can update or
				// remove rows here.
				if(order_type.equals("0")){
					Intent i = new Intent(getActivity(),order_detail.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					bundle.putString("rec_id", rec_id);
					bundle.putString("order_type", order_type);
					
					i.putExtras(bundle);
				    startActivityForResult(i,4000);
				}
				else{
					Intent i = new Intent(getActivity(),order_detail_peihu.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					bundle.putString("rec_id", rec_id);
					bundle.putString("order_type", order_type);
					bundle.putString("order_state", state);
					i.putExtras(bundle);
					startActivityForResult(i,4000);
				}
			
			}});
		mListView.setEmptyView(getActivity().findViewById(R.id.my_text));
	
        // First load for tab "0" with offset 0; the same reset sequence appears in each tab
        // handler.
        pd1.setMessage("正在加载数据,请稍候......"); 
        pd1.show();
        mList.clear();
        pre_button="0";
        fromLoad=0;
        LoadStep=10;
	    load_data();	
	}
	
    /**
     * Each handler highlights its own button, switches the tab strip background to left, middle or
     * right, clears the list and reloads from offset 0 with its own rec_type.
     */
    private void initView() { 
    	
	       btn_1 = (Button)getView().findViewById(R.id.btn_1);
	       btn_1.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Clicking the tab already selected does nothing, so no duplicate request is
	    		// started.
	    		if (! pre_button.equals("0")) {
					ColorStateList  whiteColor = getResources().getColorStateList(R.color.qzone_white);
					btn_1.setTextColor(whiteColor);
					ColorStateList main_tab_color = getResources().getColorStateList(R.drawable.main_color);
					btn_2.setTextColor(main_tab_color);  
					btn_3.setTextColor(main_tab_color);
					
					my_tab =(LinearLayout)getView().findViewById(R.id.my_tab);
					my_tab.setBackgroundResource(R.drawable.nav_left);
					
					pd1.setMessage("正在加载数据,请稍候......"); 
			        pd1.show();
			        mList.clear();
					pre_button = "0"; 
					fromLoad=0;
					LoadStep=10;
					load_data();
				}
			}
	    });
	    
	       btn_2 = (Button)getView().findViewById(R.id.btn_2);
	       btn_2.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (! pre_button.equals("1")) {
					ColorStateList  whiteColor = getResources().getColorStateList(R.color.qzone_white);
					btn_2.setTextColor(whiteColor);
					ColorStateList main_tab_color = getResources().getColorStateList(R.drawable.main_color);
					btn_1.setTextColor(main_tab_color);
					btn_3.setTextColor(main_tab_color);
					my_tab = (LinearLayout)getView().findViewById(R.id.my_tab);
					my_tab.setBackgroundResource(R.drawable.nav_middle);
					pd1.setMessage("正在加载数据,请稍候......"); 
			        pd1.show();
			        mList.clear();
					pre_button = "1"; 
					fromLoad=0;
					LoadStep=10;
					load_data();
				}
			}
	    });
	    
	     btn_3 = (Button)getView().findViewById(R.id.btn_3);
	       btn_3.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (! pre_button.equals("2")) {
					ColorStateList  whiteColor = getResources().getColorStateList(R.color.qzone_white);
					btn_3.setTextColor(whiteColor);
					
					ColorStateList main_tab_color = getResources().getColorStateList(R.drawable.main_color);
					btn_1.setTextColor(main_tab_color);
					btn_2.setTextColor(main_tab_color);
					                                 
					my_tab = (LinearLayout)getView().findViewById(R.id.my_tab);
					my_tab.setBackgroundResource(R.drawable.nav_right);
					
					pd1.setMessage("正在加载数据,请稍候......"); 
			        pd1.show();
			        mList.clear();
					pre_button = "2"; 
					fromLoad=0;
					LoadStep=10;
					load_data();
				}
			}
	    });
	    
	    }
      
	    /**
	     * Fetches one page synchronously and sorts the outcome into Return_Type codes; it blocks,
	     * so it is only called from the worker in load_data.
	     */
	    public Return_Type getJosn(int from,int step,String rec_type)
		 {	
		   GlobalVar appState01 = ((GlobalVar)getActivity().getApplicationContext());  
	       BaseUrl =appState01.getHost();
	       userid =appState01.getUserId_2();
	       
	       List<NameValuePair> params = new ArrayList<NameValuePair>();  
	       // userid and the paging values go into the query string; "from" is the offset and "to"
	       // is the page size, not an end index.
	       params.add(new BasicNameValuePair("userid", userid+""));
	       params.add(new BasicNameValuePair("type", "get_order_list" ));
	       params.add(new BasicNameValuePair("rec_type", rec_type ));
	       params.add(new BasicNameValuePair("from",Integer.toString(from)));
	       params.add(new BasicNameValuePair("to", Integer.toString(step)));
	       // A time string from GlobalVar and a digest built from userid and that time go with
	       // every request under "para" and "da".
	       String da=GlobalVar.get_date_time();
			String para=GlobalVar.MD5_url(userid, da);
			params.add(new BasicNameValuePair("para",para));
		    params.add(new BasicNameValuePair("da", da));
	       
	        Return_Type ret = new Return_Type();
			try{
	          String paramString = URLEncodedUtils.format(params, "utf-8");
			  String httpUrl=BaseUrl+"nurse_bill.php?"+paramString;
			  HttpGet httpRequest = new HttpGet(httpUrl);
			  HttpClient httpclient = new DefaultHttpClient();
			  //请求超时
			  httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,15000);
			  //读取超时
			  httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,60000);
	          //取得HttpResponse
	          HttpResponse httpResponse = httpclient.execute(httpRequest);
	         
	          //若状态码为200 ok
	          if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	          {     StringBuilder builder = new StringBuilder();   
                   BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                   // Lines are joined without separators, which is enough for a JSON body.
                   for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
                       builder.append(s);   
                   }
                   
                   Log.i("cat", ">>>>>>"+builder.toString());
                   String temp=builder.toString().trim();
                   // Either of these two exact trimmed bodies is reported as code 2 with no data.
                   if(temp.equals("40024")||temp.equals("40023")){
	 	           		ret.rec_type=2;
						ret.rec_data=null;
						return ret;
	                 }
                   
                   // Any other 200 body must be a JSON array; a parse failure lands in the catch
                   // block as code 4.
                   JSONArray data = new JSONArray(builder.toString());
            	   ret.rec_type=1;
            	   ret.rec_data=data;
                   return ret;
	          }
	          else{
					// A non-200 status gives code 3.
					ret.rec_type=3;
					ret.rec_data=null;
	          }
	          
	        }
	        catch(Exception e)
	        {
	        	ret.rec_type=4;
				ret.rec_data=null;
	        	e.printStackTrace();
	        }
			return ret;
		 }

	    
	    /**
	     * Starts a new worker and stores it in myThread, so any worker still running becomes stale
	     * and its page is dropped by myHandler.
	     */
	    public void load_data(){
	    	myThread=new Thread(){
	       		 public void run() {
	       			Looper.prepare();
	       		    try
	       		      {        
	       		         // fromLoad, LoadStep and pre_button are read when the worker runs, after
	       		         // the caller has reset them.
	       		         Return_Type result=getJosn(fromLoad,LoadStep,pre_button);
	       		         // An interrupt during the request posts nothing; the only interrupt in
	       		         // this code comes from cancelling the dialog, which has already closed
	       		         // it.
	       		         if(isInterrupted()){
	       		         }
	       		         else{
	       		        	if(result.rec_type==1){
	       		        		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	                      	    // Each object must carry all sixteen keys; a missing one throws
	                      	    // JSONException, which is reported as code 4.
	                      	    for(int i=0;i<result.rec_data.length(); i++){
	                      	    	JSONObject obj = result.rec_data.getJSONObject(i); 
	      					        Map<String, Object> mMap = new HashMap<String, Object>();
	      					     
	      					        mMap.put("id", obj.getString("id"));
	      					        mMap.put("userid", obj.getString("userid"));
	      					        mMap.put("title", obj.getString("title"));
	      					        mMap.put("hos_name", obj.getString("hos_name"));
	      					        mMap.put("city", obj.getString("city"));
	      					        mMap.put("start_time", obj.getString("start_time"));
	      					        mMap.put("cname", obj.getString("cname"));
	      					        mMap.put("posttime",obj.getString("posttime"));
	      					        mMap.put("money",obj.getString("money"));
	      					        mMap.put("state",obj.getString("state"));
	      					        mMap.put("headpic",obj.getString("headpic"));
	      					        mMap.put("pay_type",obj.getString("pay_type"));
	      					        mMap.put("check_result",obj.getString("check_result"));
	      					        mMap.put("serviceid",obj.getString("serviceid"));
	      					        mMap.put("unit",obj.getString("unit"));
	      					        mMap.put("order_type",obj.getString("order_type"));
	      					        rows.add(mMap);
	       			             }
	                      	    // An interrupt here drops the rows, the list refresh and the dialog
	                      	    // dismissal.
	                      	    if(isInterrupted()){
		       		         }
	                      	    else{
	                      	    	// The worker sends itself along with the rows so the handler
	                      	    	// can tell whether this load is still current.
	                      	    	myHandler.obtainMessage(1, Pair.create(this, rows)).sendToTarget();
	                      	    }
	       		        	 }
	       		        	else{
           		         		// Codes 2, 3 and 4 go to the handler as the message's what value,
           		         		// with no thread check.
           		         		myHandler.sendEmptyMessage(result.rec_type);
	       		        	} 
	       		         }
	                }
	       		    catch(Exception e)
	       		    {
	       		    	e.printStackTrace();
	       		    	// Any failure while building rows, such as a missing JSON key, is reported
	       		    	// as code 4.
	       		    	myHandler.sendEmptyMessage(4);
	       		    }	
	       		  }  
	               
	        };
	        myThread.start();
	    }
	    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// The detail screens return result code 4000 to signal a change; any other result is
			// ignored.
			if (requestCode == 4000) {
				if (resultCode == 4000) {
					String type = data.getStringExtra("type");
					final int position = data.getIntExtra("position", 0);
					String check_result = data.getStringExtra("check_result");
					String rec_id = data.getStringExtra("rec_id");
					String pay_type = data.getStringExtra("pay_type");
					// A modified order updates only pay_type and check_result at the returned
					// position, which must still be a valid index into mList.
					if (type.equals("modify_order")) {
						Map<String, Object> mymap = mList.get(position);
						mymap.put("pay_type", pay_type);
						mymap.put("check_result", check_result);
						mList.set(position, mymap);
						mAdapter.notifyDataSetChanged();
					} 
					else if(type.equals("remove_record")){
						// A removal deletes every row whose id matches rec_id, using the iterator
						// so the list can shrink while it is being walked.
						for (Iterator<Map<String, Object>> itr = mList.iterator(); itr.hasNext();) {
				            Map<String, Object> item = itr.next();
				            String uid = item.get("id").toString();
				            if(uid.equals(rec_id)){
				            	itr.remove();
				            }
				        }
				       mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	    /**
	     * Runs on the main thread and is the only place fetched rows join mList; every case resets
	     * the footer text and closes the dialog.
	     */
	    private Handler myHandler = new Handler(){
			@Override
	    	public void handleMessage(Message msg) {
			    switch(msg.what){
			    case 1:
			    	   Pair<Thread, List<Map<String, Object>>> page = (Pair<Thread, List<Map<String, Object>>>) msg.obj;
			    	   // Rows of a loader that a tab switch or a cancel has replaced are dropped.
			    	   if(page.first != myThread){
			    		   break;
			    	   }
			    	   // Advancing the offset by the rows actually received means a short last
			    	   // page of, say, 7 rows moves fromLoad from 10 to 17.
			    	   fromLoad += page.second.size();
			    	   mList.addAll(page.second);
		    		   mAdapter.notifyDataSetChanged(); 
			              loadMoreButton.setText("加载更多");
			              // The button is hidden while the whole list holds fewer than 10 rows,
			              // and shown otherwise.
			              if(mList.size()<10){
			            	  loadMoreButton.setVisibility(View.GONE);
			              }
			              else{
			            	  loadMoreButton.setVisibility(View.VISIBLE);
			              }
			              if(pd1!=null){
			            	  pd1.dismiss();
				          }
		    	   break;
			    // Code 2 shows an empty-list message only if no rows are loaded, so earlier pages
			    // stay visible when a later request gets this reply.
			    case 2:
		    	       if(pd1!=null){
			            	  pd1.dismiss();
				      }
			           if(mList.size()==0){
			        	   String temp="没有陪诊单.";
			               TextView mText = (TextView)getView().findViewById(R.id.my_text);
			               mText.setGravity(Gravity.CENTER);
			               mText.setText(temp);
			           }
		    		   mAdapter.notifyDataSetChanged(); 
			          loadMoreButton.setText("加载更多");   
		    	   break;
			    // Codes 3 and 4 leave the list as it was and only restore the dialog and button
			    // state.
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
	    
	    
	    // rec_type: 1 data loaded, 2 rejected by server, 3 HTTP error, 4 exception
	    public class Return_Type{
			  /**
			   * Holds the page as a JSON array only when rec_type is 1; for every other code it is
			   * null.
			   */
			  public JSONArray rec_data;
			  public int rec_type;
		    }
}
