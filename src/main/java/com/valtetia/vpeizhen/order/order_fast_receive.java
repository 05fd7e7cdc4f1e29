/*
 * Shows one escort order that a nurse can claim, and sends the claim to the server. onCreate binds
 * the views, shows the progress dialog and calls load_data. The load_data worker thread fetches
 * the order through getJosn, copies the row into the String fields and posts code 0, so myHandler
 * runs set_value on the main thread. The buy button checks the appointment date with
 * date_time_over, asks for confirmation and then starts update_receive_state, which posts codes 4
 * to 6 back to the same handler. Both paths share the progress dialog pd1 and the handler, and
 * userid is only filled in by getJosn, so the claim depends on loading having run first.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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
 * The fields below hold the views and the order values copied from the server; the load thread
 * writes them, and set_value reads them on the main thread after the handler message.
 */
public class order_fast_receive extends Activity {
	private InputMethodManager manager;
	
	private Button btn_buy;
	private Button btn_issue;
	private Button btn_cancel;
	private Button btn_edit;
	private String BaseUrl;
	 String uno="";
	ProgressDialog pd=null;
	
	private TextView edt_serviceid;
	private TextView edt_title;
	private TextView edt_posttime;
	
	private EditText  edt_reg;
	private EditText  edt_hos;
	private EditText  edt_depart;
	private EditText  edt_doctor;
	private EditText  edt_date;
	private EditText lab_reg;
	private EditText edt_name;
	private EditText edt_phone;
	private EditText edt_card_no;
	private EditText edt_address;
	private EditText edt_address_desc;
	private EditText edt_memo;
	private EditText edt_state;
	private EditText pay_state;
	
		
	
	private LinearLayout line_edit;
	private LinearLayout line_cancel;
	private LinearLayout line_doctor;
	
	private RelativeLayout line_bottom;
	private String title; // 服务名称
	private String doctor_name;
	private String doctor_id;
	private String reg="";
	private String depart;
	private String need_reg;
	private String need_doctor;
	private String start_time;
	private String type_id;
	private String money;
	private String userid;
	private String state;
	private String hos_name="";
   	private String c_name;
	private String phone;
	private String address_desc;
	private String address;
	private String card_no;
	private String dep_id;
	private String dep_name;
	private String hos_id;
	private String city_name;
	private String memo;
	private String serviceid;
	private String unit;//计价单位
	private String rec_id;
	private String pay_type;
	private String check_result;
	private String posttime;
	private TextView txt_buy;
	/**
	 * Running count of rows received so far; load_data adds each reply's row count and passes it
	 * to getJosn together with LoadStep.
	 */
	private int fromLoad=0;
	private int LoadStep=10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host from the application object is the prefix of every request URL built in this
		// class.
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl=appState.getHost();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.order_fast_receive);
		ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
		TextView tv=(TextView) findViewById(R.id.tvTop);
		tv.setText("我要抢单");
		doctor_name="";
		 
		
		// rec_id from the starting Intent identifies the order for both the detail request and the
		// claim, and it is handed back to the caller after a claim.
		Intent intent = getIntent();				
		rec_id=intent.getStringExtra("rec_id");
		
		// lab_reg is bound to the view with id edt_reg and receives the yes/no registration flag
		// in set_value.
		lab_reg=(EditText) findViewById(R.id.edt_reg);
		edt_hos=(EditText) findViewById(R.id.edt_hos);
		edt_depart=(EditText) findViewById(R.id.edt_depart);
		edt_doctor=(EditText) findViewById(R.id.edt_doctor);
		edt_date=(EditText) findViewById(R.id.edt_date);
		edt_title=(TextView) findViewById(R.id.txt_title);
		edt_serviceid=(TextView) findViewById(R.id.txt_serviceid);
		edt_posttime =(TextView) findViewById(R.id.txt_posttime);
		line_edit=(LinearLayout) findViewById(R.id.line_edit);
		line_cancel=(LinearLayout) findViewById(R.id.line_cancel);
		line_doctor=(LinearLayout) findViewById(R.id.line_doctor);
		line_bottom=(RelativeLayout) findViewById(R.id.line_bottom);
		edt_name=(EditText) findViewById(R.id.edt_name);
		edt_phone=(EditText) findViewById(R.id.edt_phone);
		edt_card_no=(EditText) findViewById(R.id.edt_card_no);
		edt_address=(EditText) findViewById(R.id.edt_address);
		edt_address_desc=(EditText) findViewById(R.id.edt_address_desc);
		edt_memo=(EditText) findViewById(R.id.edt_memo);
		
		edt_state=(EditText) findViewById(R.id.edt_state);
		pay_state=(EditText) findViewById(R.id.pay_state);
		
		btn_buy=(Button) findViewById(R.id.btn_buy);
		
		btn_buy.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v) {
         	  // The date is checked before asking, so an appointment dated earlier than tomorrow
         	  // only shows a toast and no request is sent.
         	  if(!date_time_over(start_time)){
          		 ask_will_receive();
         			
         	  }else{        				
         		  Toast.makeText(order_fast_receive.this, "预约日期已过期 ，请重联系客户重新设定！", Toast.LENGTH_LONG).show();
         	  }
           }});
		
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		//底部不显示完成按钮
		
		Button b_finish=(Button) findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);
		// pd1 is created here, before load_data, because every load result, every claim result and
		// the claim dialog dismiss or reuse this one dialog.
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false); // 设置在点击Dialog外是否取消Dialog进度条
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override  
            public void onCancel(DialogInterface dialog) {  
               // Cancelling interrupts only the load thread; the blocking HTTP call is not
               // stopped, but the isInterrupted checks in load_data then skip the normal result
               // messages.
               if(myThread!=null) myThread.interrupt();
               myThread=null;
            }  
        });		
		pd1.setMessage("正在加载数据,请稍候......");
		// The dialog is shown before the load starts and is dismissed by whichever handler code
		// the load posts.
		pd1.show(); 
		load_data();
	}
	protected void onDestroy() {
		  super.onDestroy();
	
	}
	
    /**
     * Sends a GET to get_bill.php for rec_id and reports the outcome through Return_Type: 1 with
     * the parsed array, 2 when the body is exactly "40024", 3 on a non-200 status, and 4 on any
     * exception, including a body that is not a JSON array.
     */
    public  Return_Type  getJosn(int from,int step,String rec_type) {
		 
			 GlobalVar appState = ((GlobalVar) getApplicationContext());
			  BaseUrl=appState.getHost();
			  // userid is stored in the field here, and ask_will_receive later passes this value
			  // to the claim thread.
			  userid=appState.getUserId_2();
	    	 List<NameValuePair> params = new ArrayList<NameValuePair>(); //封装请求参数
	   		 params.add(new BasicNameValuePair("userid", userid+""));
	   	     params.add(new BasicNameValuePair("type","get_peizhen_detail"));
	   	     params.add(new BasicNameValuePair("rec_id",rec_id));
		     String da=GlobalVar.get_date_time();
			 
       	     // da and para are sent together, and para is computed from userid and that same da
       	     // string.
       	     String para=GlobalVar.MD5_url(userid,da);
       	     params.add(new BasicNameValuePair("para",para));
       	     params.add(new BasicNameValuePair("da",da));
			  Return_Type ret=new Return_Type();
            try {
            	String paramString = URLEncodedUtils.format(params, "utf-8");
            	String httpUrl=BaseUrl+"get_bill.php"+"?"+paramString;
            	HttpGet httpRequest = new HttpGet(httpUrl);
            	HttpClient httpclient = new DefaultHttpClient(); 
            	// Connecting may take up to 15 seconds and each read up to 60 seconds; a timeout
            	// throws and ends in code 4.
            	httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,15000);      
            	httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,60000);        	
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) //判断是否请求成功
				{
						// Lines are joined without separators, so a multi-line body reaches the
						// JSON parser as one line.
						StringBuilder builder = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
						String line = reader.readLine();
					    while (line != null){
					      builder.append(line);
					      line = reader.readLine();
					    }
					Log.i("cat",">>>>>>"+builder.toString());
					    // The whole body is compared with "40024", so this branch only matches
					    // when the server sends nothing else.
					    if(! builder.toString().equals("40024")){
						JSONArray json = new JSONArray(builder.toString());
				ret.rec_type=1;
				ret.rec_data=json;
				return ret;}else{
					 ret.rec_type=2;
					 ret.rec_data=null;
					 return ret;
				 
				}
				}else{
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
	 * Result holder for getJosn; rec_data is non-null only when rec_type is 1.
	 */
	public class Return_Type {
		
		  public int rec_type;
		  public JSONArray rec_data;
		  
		  
		}	
	
private  Thread  myThread;
		
		/**
		 * Runs getJosn on a new thread and hands the result to myHandler, because Android forbids
		 * network calls on the main thread and views may only be changed there.
		 */
		public void load_data(){
			myThread=new Thread(){
				@Override
			    public void run() {
			        Looper.prepare();			        
			        try {			        	
			        	 Return_Type result=getJosn(fromLoad,LoadStep,"");
							if(!isInterrupted()){
			        	       if(result.rec_type==1&&result.rec_data.length()>0){
								 // Example: a first reply with one row moves fromLoad from 0 to 1.
								 fromLoad=fromLoad+result.rec_data.length();
			        	        	GlobalVar appState = ((GlobalVar) getApplicationContext());
			        			     // Every row overwrites the same fields, so with several rows
			        			     // the last one is shown; zero rows are reported as a read error.
			        			     for(int i=0;i<result.rec_data.length();i++){
			        		    	      JSONObject obj = result.rec_data.getJSONObject(i);
			        		    	      // getString throws when a key is absent, which reaches
			        		    	      // the catch below and posts code 2, so every key read
			        		    	      // here must be present in the row.
			        		    	      city_name=appState.trimStr(obj.getString("city"));
			        		    	      reg=appState.trimStr(obj.getString("reg"));
			        		    	      title=appState.trimStr(obj.getString("title"));
			        		    	      hos_id=appState.trimStr(obj.getString("hos_id"));
			        		    	      hos_name=appState.trimStr(obj.getString("hos_name"));
			        		    	      dep_id=appState.trimStr(obj.getString("dep_id"));
			        		    	      dep_name=appState.trimStr(obj.getString("dep_name"));
			        		    	      doctor_name=appState.trimStr(obj.getString("doctor"));
			        		    	      start_time=appState.trimStr(obj.getString("start_time"));		        		    	      
			        		    	      c_name=appState.trimStr(obj.getString("cname"));
			        		    	      phone=appState.trimStr(obj.getString("phone"));
			        		    	      card_no=appState.trimStr(obj.getString("card_num"));
			        		    	      address=appState.trimStr(obj.getString("address"));
			        		    	      address_desc=appState.trimStr(obj.getString("address_desc"));
			        		    	      memo=appState.trimStr(obj.getString("memo"));
			        		    	      posttime=appState.trimStr(obj.getString("posttime"));
			        		    	      money=appState.trimStr(obj.getString("money"));
			        		    	      state=appState.trimStr(obj.getString("state"));
			        		    	      pay_type=appState.trimStr(obj.getString("pay_type"));
			        		    	      serviceid=appState.trimStr(obj.getString("serviceid"));
			        		    	      unit=appState.trimStr(obj.getString("unit"));
			        		    	      check_result=appState.trimStr(obj.getString("check_result"));
			        		    	     
			        		    	      
			        			   }
							
							 
			        		   // Checked again after parsing, so a dialog cancelled during the
			        		   // loop does not lead to set_value.
			        		   if(!isInterrupted())   myHandler.sendEmptyMessage(0);
			        		  }else{
			        			  // Every load failure shows the read error; codes 3 and 4 of
			        			  // getJosn would clash with those of update_receive_state.
			        			  myHandler.sendEmptyMessage(2);
			        		  }
			        		 }
			           } catch (Exception e) {
			              e.printStackTrace();
			              // Any exception while reading the rows also posts code 2, the same as a
			              // failed request.
			              myHandler.sendEmptyMessage(2);
			           }
			        }
			     };
			     myThread.start();
	}
		
	/**
	 * Copies the fields loaded by load_data into the views. It must run on the main thread after
	 * code 0, because before that some of the strings it compares with equals are still null.
	 */
	public void set_value(){
		
		if(reg.equals("0")){
			lab_reg.setText("否");
			
		 }else{
			lab_reg.setText("是"); 
		 }
		
		
		
		
		// Example: title "A", money "80" and unit "h" give "A 80元 /h".
		String temp=title+" "+money+"元 /"+unit;
		edt_title.setText(temp);
		edt_serviceid.setText(serviceid);
		edt_posttime.setText(posttime);
		edt_hos.setText(hos_name);
		edt_depart.setText(dep_name);
		
		edt_doctor.setText(doctor_name);
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		// getWeek receives the full start_time string, and its result is appended after that
		// string.
		String week=appState.getWeek(start_time);
		edt_date.setText(start_time+" "+week);
		edt_name.setText(c_name);
		edt_phone.setText(phone);
		edt_card_no.setText(card_no);
		edt_address.setText(address);
		edt_address_desc.setText(address_desc);
		edt_memo.setText(memo);
		
		line_doctor.setVisibility(View.GONE);
		
		// pay_type "0" is unpaid. pay_type "5" is on-site payment, whose paid state comes from
		// check_result ("0" unpaid, anything else paid). Any other value is shown as paid.
		if(pay_type.equals("0")){
			pay_state.setText("未付款");
		}else{
			if(pay_type.equals("5")){
				
				if(check_result.equals("0")){
					pay_state.setText("现场付款：未支付");  
				}else{
					pay_state.setText("现场付款：已支付");  
				}
			}else{
				pay_state.setText("已付款");
			}
		}
		
		RelativeLayout line_bottom=(RelativeLayout) findViewById(R.id.line_bottom);
		// Only state "0" keeps the bottom bar visible; any other state hides it.
		if(state.equals("0")){
	    	line_bottom.setVisibility(View.VISIBLE);
	    }else{
	    	line_bottom.setVisibility(View.GONE);
	    }
		txt_buy=(TextView) findViewById(R.id.txt_buy);
		txt_buy.setText(title);
		
	}
	
	/**
	 * Built as a field while the activity is created on the main thread, so its messages are
	 * handled on that thread. Codes 0 and 2 come from loading, and 4 to 6 from the claim request.
	 */
	Handler myHandler = new Handler() {
	       public void handleMessage(Message msg) {
	          switch (msg.what) {
	          // Load success: fill the views, then close the loading dialog.
	          case 0:
	        	  set_value();
	        	    if(pd1!=null){
							pd1.dismiss();							
						}
	          break;
	          case 1:
	        	  if(pd1!=null){
						pd1.dismiss();							
					}
	            Toast.makeText(getApplicationContext(), "陪诊预约失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
	          break;
	          case 2:
	        		  if(pd1!=null){
	  						pd1.dismiss();							
	  					}		            
	            Toast.makeText(order_fast_receive.this,"数读数据错误！" , Toast.LENGTH_LONG).show();
	          break;
	          case 3:
	        	  if(pd1!=null){
						pd1.dismiss();							
					}
	        	  
	            Toast.makeText(order_fast_receive.this,"请输入完整信息！" , Toast.LENGTH_LONG).show();
	          break;
	          case 4:
	           
	            
	        	  if(pd1!=null){
						pd1.dismiss();							
					}
	            
	            // The success dialog and the already-taken dialog both return RESULT_OK with
	            // rec_id and type "del_rec", then finish. setCancelable(false) leaves the button
	            // as the only way to close them, so the result is set whenever these dialogs end
	            // the activity.
	            new AlertDialog.Builder(order_fast_receive.this)
	            .setTitle("消息确认")
	            .setMessage("抢单成功！" )
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	Intent intent = new Intent();
	                	Bundle bundle = new Bundle();
	    				bundle.putString("rec_id",rec_id);
	    				bundle.putString("type","del_rec");             		
	    				intent.putExtras(bundle);
	    				setResult(RESULT_OK,intent);
	                	order_fast_receive.this.finish();
	                } })
	            .setCancelable(false)
	            .show();
	          break;
	          case 5:
        	   
        		  if(pd1!=null){
						pd1.dismiss();							
					}
        		  
	            Toast.makeText(order_fast_receive.this,"抢单失败！", Toast.LENGTH_LONG).show();
	          break;
	          case 6:
		           
		            
	        	  if(pd1!=null){
							pd1.dismiss();							
						}
		            
		            new AlertDialog.Builder(order_fast_receive.this)
		            .setTitle("消息确认")
		            .setMessage("订单已被抢完！" )
		            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	Intent intent = new Intent();
		                	Bundle bundle = new Bundle();
		    				bundle.putString("rec_id",rec_id);
		    				bundle.putString("type","del_rec");             		
		    				intent.putExtras(bundle);
		    				setResult(RESULT_OK,intent);
		                	order_fast_receive.this.finish();
		                } })
		            .setCancelable(false)
		            .show();
		          break;
		        default:
	          
	          break;
	          }
	          super.handleMessage(msg);
	       }
	 };
	 
	/**
	 * mythread holds the claim thread and is separate from myThread, so cancelling pd1 during a
	 * claim does not interrupt it.
	 */
	private Thread mythread;
	private ProgressDialog pd1;
	/**
	 * Asks for confirmation. Only the positive button reuses pd1 with a new message and starts
	 * update_receive_state, passing rec_id and the userid stored by getJosn.
	 */
	private void ask_will_receive(){
		 new AlertDialog.Builder(order_fast_receive.this)
	        .setTitle("询问")
	        .setMessage("真的抢此陪诊单吗？" )
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	pd1.setMessage("正在提交陪诊单,请稍候......");
	        		pd1.show();
	        		mythread=new update_receive_state(rec_id,userid);
	        		mythread.start();
	            } }) 
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            } })
	            .setCancelable(false)
	        .show();
	}
	
	/**
	 * Worker thread that sends the claim to nurse_order.php and maps the reply's Tag to handler
	 * codes 4, 5 or 6. Any exception, including a reply that is not a JSON object with a Tag, ends
	 * in code 5.
	 */
	public class update_receive_state extends Thread {
		/**
		 * t_recid takes the activity's rec_id at the moment the thread object is constructed.
		 */
		private String  t_recid=rec_id;
		private String  t_userid;
		
	    public  update_receive_state(String temp_rec_id,String temp_userid) {
	    	t_userid=temp_userid;
	    	}
	    
	    @Override
	    public void run() {
	    try{
	    GlobalVar appState = ((GlobalVar) getApplicationContext());
		// BaseUrl is reset from the host before the path is appended below, so a second claim does
		// not build its URL on top of the first.
		BaseUrl=appState.getHost();
    	 List<NameValuePair> params = new ArrayList<NameValuePair>(); //封装请求参数
   		 params.add(new BasicNameValuePair("userid",t_userid));
   	     params.add(new BasicNameValuePair("type","order_nurse_receive"));
   	     params.add(new BasicNameValuePair("rec_id",t_recid));
	     String da=GlobalVar.get_date_time();
		 
   	     String para=GlobalVar.MD5_url(userid,da);
   	     params.add(new BasicNameValuePair("para",para));
   	     params.add(new BasicNameValuePair("da",da));
	   String paramString = URLEncodedUtils.format(params, "utf-8");
	   BaseUrl=BaseUrl+"nurse_order.php"+"?"+paramString;
   	HttpGet httpRequest = new HttpGet(BaseUrl);
	HttpClient httpclient = new DefaultHttpClient(); 
	
	httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,15000);      
	httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,60000);  
	//取得HttpResponse
	HttpResponse httpResponse = httpclient.execute(httpRequest);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			String line = reader.readLine();
		    while (line != null){
		      builder.append(line);
		      line = reader.readLine();
		    }
		    Log.i("cat",">>>>>>"+builder.toString());
			// Whatever the status code, the body is parsed here and its Tag alone decides the
			// outcome.
			JSONObject json = new JSONObject(builder.toString());//生成JSON对象
					String reValue =json.getString("Tag");
					// Tag "20010" means claimed, "40023" means already taken, and any other Tag
					// is reported as refused.
					if(reValue.equals("20010")){					
						myHandler.sendEmptyMessage(4);
					 }else{
						 if(reValue.equals("20011")){
								
							 myHandler.sendEmptyMessage(5);								
							 }else{		
								if(reValue.equals("40023")){						 
									 myHandler.sendEmptyMessage(6);
								
								}else{
									 myHandler.sendEmptyMessage(5);
								}																	 
							}												
						}
	    	}catch (Exception e) {
		    	e.printStackTrace();
		    	myHandler.sendEmptyMessage(5);	
	   }		
		
	    }
    }
	/**
	 * Expects s_date as "yyyy-MM-dd" and returns true when that date is before tomorrow's date;
	 * any parse error returns false.
	 */
	public boolean date_time_over(String s_date){
		try{
		
		// Formatting tomorrow and parsing it back drops the time of day, so the comparison is
		// against midnight at the start of tomorrow.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar calendar= Calendar.getInstance();
	    calendar.add(Calendar.DAY_OF_YEAR,1);
	    Date tomorrow= sdf.parse(sdf.format(calendar.getTime()));	   
		Date last_date = sdf.parse(s_date);
	  // Example: a start_time of today's date lies one day before tomorrow, so the difference is
	  // negative and true is returned. Tomorrow's date gives zero, so false is returned.
	  long longdate = last_date.getTime()-tomorrow.getTime(); 
	  if(longdate<0){
			return true;
		}else{
		    return false;
		}
	}catch(Exception e){
		// A null or unparsable s_date, such as start_time before loading completes, returns false
		// here, so the buy button then goes on to the confirmation dialog.
		return false;
	}


		}
}
