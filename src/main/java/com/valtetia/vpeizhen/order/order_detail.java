/*
 * Shows one companion-service order in full and lets the nurse open its follow-up page or confirm
 * on-site payment. onCreate binds the views, reads rec_id and the other extras from the starting
 * Intent, shows the shared progress dialog pd1 and calls load_data. load_data's worker thread
 * fetches the order through getJosn, copies each JSON field into activity fields and posts message
 * 0, so the main-thread myHandler runs set_value. Each state change runs in an update_state thread
 * that reports a success or failure code to myHandler, which dismisses pd1, shows a toast and, for
 * some codes, finishes the activity. The userid field is assigned only inside getJosn, so
 * update_state uses the value read by the load.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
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
 * The loaded order lives in plain String fields shared by the loading thread, set_value, the
 * update_state threads and will_follow; they stay null until load_data has filled them.
 */
public class order_detail extends Activity {
	private String BaseUrl;
	private TextView edt_serviceid,edt_posttime,edt_title;
	private EditText edt_hos,edt_depart,edt_doctor,lab_reg,lab_pay_state,edt_state;
	private EditText edt_date,edt_name,edt_phone,edt_card_no,edt_address,edt_address_desc,edt_memo;
	private TextView txt_price;
	/**
	 * Order key from the starting Intent; it is sent by both the load request and every
	 * update_state request.
	 */
	private String rec_id;
	private String userid;
	private LinearLayout line_edit,line_cancel,line_doctor;
	/**
	 * pay_type "5" with check_result "0" marks an on-site payment not yet confirmed; account_money
	 * and bank_money are shown as the balance part and the on-site part.
	 */
	private String pay_type,check_result,account_money,bank_money;
	private Button btn_edit,btn_cancel,btn_receive,btn_issue;
	private RelativeLayout line_bottom;
	private String need_doctor;
	/**
	 * Holds the current update_state thread; the progress dialog's cancel listener interrupts only
	 * myThread, not this one.
	 */
	private Thread mythread;
	private String dep_id,dep_name,doctor_name,doctor_id;
	private String reg="",hos_name="",city_name,hos_id;
	private String title,start_time,c_name,phone,card_no,address;
	private String posttime,money,state,type_id,serviceid,unit;
	private String address_desc,memo;
	private String nurse_name,nurse_sex,nurse_phone;
	private InputMethodManager manager;
	private String order_type;
	String uno="";
    ProgressDialog pd = null;
	/**
	 * One progress dialog reused for the initial load and for every update_state request;
	 * myHandler dismisses it for every message code it handles.
	 */
	private ProgressDialog pd1;
	/**
	 * The load thread; cancelling pd1 interrupts it and sets this to null, and the thread checks
	 * isInterrupted before posting any result.
	 */
	private Thread myThread;
	private String need_reg;
	/**
	 * List position passed in by the caller, handed back unchanged in the result from
	 * setResultToFragment.
	 */
	private int position;
	
	/**
	 * fromLoad grows by the number of records each successful load returns.
	 */
	private int fromLoad=0,LoadStep=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The application object is cast to GlobalVar, so the app's manifest must declare that
        // class as its Application.
        GlobalVar appState = ( GlobalVar )getApplicationContext();
    	BaseUrl=appState.getHost();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail);
        // 初始化标题栏
        ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
        TextView tvTop =(TextView)findViewById(R.id.tvTop);
        tvTop.setText("陪诊登记表");
		doctor_name="";
		// Each extra read here is null, or 0 for position, when the caller did not supply it.
		Intent intent = this.getIntent();
        need_doctor=intent.getStringExtra("need_doctor");
		rec_id=intent.getStringExtra("rec_id");
		order_type=intent.getStringExtra("order_type");
		position=intent.getIntExtra("position",0);
		lab_reg=(EditText) findViewById(R.id.edt_reg);
		edt_hos=(EditText) findViewById(R.id.edt_hos);
		edt_depart=(EditText) findViewById(R.id.edt_depart);
		edt_doctor=(EditText) findViewById(R.id.edt_doctor);
		edt_date=(EditText) findViewById(R.id.edt_date);
		edt_title=(TextView) findViewById(R.id.txt_title);
		edt_serviceid=(TextView) findViewById(R.id.txt_serviceid);
		edt_posttime=(TextView) findViewById(R.id.txt_posttime);
		line_edit = (LinearLayout) findViewById(R.id.line_edit);
		line_bottom=(RelativeLayout) findViewById(R.id.line_bottom);
		line_cancel = (LinearLayout) findViewById(R.id.line_cancel);
		line_doctor =(LinearLayout) findViewById(R.id.line_doctor);
		lab_pay_state =(EditText) findViewById(R.id.lab_pay_state);
		txt_price=(TextView)findViewById(R.id.txt_price);

		btn_receive=(Button)findViewById(R.id.btn_receive);

		line_bottom = (RelativeLayout) findViewById(R.id.line_bottom);
		
		edt_name=(EditText) findViewById(R.id.edt_name);
		edt_phone=(EditText) findViewById(R.id.edt_phone);
		edt_card_no=(EditText) findViewById(R.id.edt_card_no);
		edt_address=(EditText) findViewById(R.id.edt_address);
		edt_address_desc=(EditText) findViewById(R.id.edt_address_desc);
		edt_memo=(EditText) findViewById(R.id.edt_memo);
		edt_state=(EditText) findViewById(R.id.edt_state);	
		
		btn_edit=(Button) findViewById(R.id.btn_edit);
		// The click does nothing until load_data has set state, because state starts as null.
		btn_edit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// States "0", "1" and "2" all open the follow-up page; any other state, or none
				// before the order has loaded, does nothing.
				if ("0".equals(state)){
					will_follow();
				}
				else if ("1".equals(state)){
					will_follow();
				}					
				else if ("2".equals(state)){
					will_follow();
				}
			}
		});
		// Its label changes with the order state in set_value.
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		// Confirming payment goes through a yes/no dialog before any request is sent.
		btn_receive.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			 
				ask_receive();
     
			}
   
       });
        manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// The finish button from the shared layout is hidden on this page.
		Button btn_finish=(Button) findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);

    	// Cancel by back press is allowed, but a touch outside is not, so only an explicit cancel
    	// interrupts the load.
    	pd1=new ProgressDialog(this);
    	pd1.setCancelable(true);
    	pd1.setCanceledOnTouchOutside(false);
	    pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	public void onCancel(DialogInterface dialog) {
	    		if(myThread!=null){
	    			myThread.interrupt();
	    		}
	    		myThread=null;
	    	}   	
	    });
    	pd1.setMessage("正在加载数据,请稍候......");
    	// The dialog is shown before load_data starts, so the handler always has an open dialog to
    	// dismiss.
    	pd1.show();	
		//加载数据
		load_data();
		
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Result of getJosn: rec_type 1 means rec_data holds the parsed array, 2 means the server
	 * answered exactly "40024", 3 means a non-200 status and 4 means any exception; rec_data is
	 * null for codes 2 to 4.
	 */
	public class Return_Type{
	    public int rec_type;
	    public JSONArray rec_data; 	   
	}
/**
 * Runs a blocking HTTP GET of get_bill.php with type get_peizhen_detail, so it must be called off
 * the main thread, as load_data does.
 */
public Return_Type getJosn(int from,int step,String rec_type){
    GlobalVar appState = ( GlobalVar )getApplicationContext();
	BaseUrl=appState.getHost();
    // The userid field is assigned here and nowhere else, and update_state later builds its para
    // value from it.
    userid = appState.getUserId_2();
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userid", userid+""));
    params.add(new BasicNameValuePair("type","get_peizhen_detail"));//获取当前陪诊登记表信息
    params.add(new BasicNameValuePair("rec_id",rec_id));
    String da = GlobalVar.get_date_time();
    // para is built by GlobalVar.MD5_url from the userid and the timestamp da, and both da and
    // para are sent so the server can check them together.
    String para = GlobalVar.MD5_url(userid, da);
    params.add(new BasicNameValuePair("para",para));
    params.add(new BasicNameValuePair("da",da));
	Return_Type ret = new Return_Type();
		try{
			// URLEncodedUtils encodes the pairs as UTF-8 and joins them with "&", so the Chinese
			// text and symbols in values survive in the query string.
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl =BaseUrl+"get_bill.php?"+paramString;	
			 HttpGet httpRequest = new HttpGet(httpUrl);				 
			 HttpClient httpclient = new DefaultHttpClient();
			 // The connection must open within 15 seconds, and each read may wait up to 60 seconds
			 // before an exception sends the result to code 4.
			 httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			 httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			 HttpResponse httpResponse =httpclient.execute(httpRequest);
			 // The whole body is read line by line and joined without line breaks before any
			 // parsing.
			 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				 StringBuilder builder=new StringBuilder();
				 BufferedReader reader=new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				 for(String s=reader.readLine();s!=null;s=reader.readLine()){
					 builder.append(s);
				 }
                Log.i("cat", ">>>>>>"+builder.toString());
				 // The exact body "40024" is checked before JSON parsing, because it is not a JSON
				 // array.
				 if(builder.toString().equals("40024")){
					ret.rec_type=2;
					ret.rec_data=null;
					return ret;
				 }
				 // A body that is not a JSON array throws here and ends in the catch as code 4.
				 JSONArray data = new JSONArray(builder.toString()); // 表体--
				 ret.rec_type=1;
				 ret.rec_data=data;
				 return ret;
			 }
			 else{
					ret.rec_type=3;
					ret.rec_data=null;
					return ret;				 
			 }
		 }catch(Exception e){
			 	ret.rec_type=4;
				ret.rec_data=null;
				e.printStackTrace();
				return ret;		 
		 }

}
	/**
	 * The Handler is created in a field initializer on the main thread, so handleMessage runs
	 * there and may touch views. Codes 0 and 2 come from load_data; 4 and 6 are cancel success and
	 * failure, 5 and 7 re-issue, 8 and 9 delete, and 10 and 11 payment confirmation from
	 * update_state.
	 */
	Handler myHandler = new Handler() {  
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// set_value runs before the dialog is dismissed, so the fields are filled while the
			// dialog still covers the page.
			case 0: 
				set_value();
                if(pd1!=null)
        			pd1.dismiss();
				break;
			case 1: 
 	            if(pd1!=null)
				pd1.dismiss();
			    Toast.makeText(getApplicationContext(),"陪诊预约失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
				break;
			case 2: 
 	            if(pd1!=null)
 				pd1.dismiss();
 			    Toast.makeText(order_detail.this,"数读数据错误！", Toast.LENGTH_LONG).show();
				break;
			case 3:
 	            if(pd1!=null)
 				pd1.dismiss();
 			    Toast.makeText(order_detail.this,"请输入完整信息！", Toast.LENGTH_LONG).show();
				break;
			case 4:
	            if(pd1!=null)
 				pd1.dismiss();
			    Toast.makeText(order_detail.this,"陪诊单取消成功！", Toast.LENGTH_LONG).show();
				break;
			// A successful re-issue closes the page.
			case 5:
	            if(pd1!=null)
 				pd1.dismiss();
			    Toast.makeText(order_detail.this,"陪诊单已重新发布！", Toast.LENGTH_LONG).show();		 
			    finish();
				break;
			case 6:
	            if(pd1!=null)
 				pd1.dismiss();
			    Toast.makeText(order_detail.this,"陪诊单取消失败！", Toast.LENGTH_LONG).show();
				break;
			case 7:
	            if(pd1!=null)
 				pd1.dismiss();
			    Toast.makeText(order_detail.this,"陪诊单重新发布失败！", Toast.LENGTH_LONG).show();
				break;
			case 8:
	            if(pd1!=null)
 				pd1.dismiss();
			    Toast.makeText(order_detail.this,"陪诊单删除成功！", Toast.LENGTH_LONG).show();	
			    break;
			case 9:
	            if(pd1!=null)
 				pd1.dismiss();
			    Toast.makeText(order_detail.this,"陪诊单删除失败！", Toast.LENGTH_LONG).show();
			    finish();
				break;
			// A confirmed payment returns result 4000 with check_result "1" to the caller before
			// closing, so the caller can update the order at its position.
			case 10:
			    if(pd1!=null)
				pd1.dismiss();
			    Toast.makeText(order_detail.this,"订单已确认收款！", Toast.LENGTH_LONG).show();		    
			    setResultToFragment(0);
			    finish();
			    break;
			// A failed confirmation also closes the page, after the toast.
			case 11:
			    	    if(pd1!=null)
	 				pd1.dismiss();
	 			    Toast.makeText(order_detail.this,"确认收款失败！请重试", Toast.LENGTH_LONG).show();
			    finish();
				break;
			}
			super.handleMessage(msg);
		}	
	};
	//加载数据
	public void load_data() {
		// The worker thread reads and writes the order fields without synchronisation and hands
		// them to the main thread only through myHandler.
		myThread=new Thread(){
		public void run() {
        	// Looper.prepare gives this worker thread a Looper of its own; loop() is never called,
        	// so no message is handled on it.
        	Looper.prepare();
			try{	
				// The paging arguments and rec_type go into getJosn, but the request it builds is
				// keyed only by rec_id.
				Return_Type result = getJosn(fromLoad,LoadStep,"");
		
				// A cancel from pd1 interrupts the thread, which then returns silently without
				// posting to the handler.
				if(isInterrupted())
					return;
				// Only a parsed, non-empty array counts as success; for example, one record
				// advances fromLoad from 0 to 1.
				if(result.rec_type==1&&result.rec_data.length()>0) {
				     fromLoad+=result.rec_data.length();
				     GlobalVar appState = ( GlobalVar )getApplicationContext();
					 // Each record overwrites the same fields, so with several records the last
					 // one's values are shown. getString throws for any missing key, and the catch
					 // then posts code 2.
					 for(int i=0;i<result.rec_data.length();i++) {
						 JSONObject obj = result.rec_data.getJSONObject(i);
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
    					 nurse_name=appState.trimStr(obj.getString("nurse_name"));
    					 Log.i("nurse_name",nurse_name);

    					 nurse_sex=appState.trimStr(obj.getString("nurse_sex"));
    					 nurse_phone=appState.trimStr(obj.getString("nurse_phone"));
    					 check_result=appState.trimStr(obj.getString("check_result"));
    					 
    					 account_money=appState.trimStr(obj.getString("account_money"));
    					 bank_money=appState.trimStr(obj.getString("bank_money"));                         
					}
					// A second interrupt check covers a cancel made while the records were being
					// parsed.
					if(isInterrupted())
						return;
					myHandler.sendEmptyMessage(0);
				}
				else{
					// Every load failure, or an empty array, shows the read error; codes 3 and 4
					// of getJosn would clash with those of update_state.
					myHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			// A parse error or missing key shows the same read-error toast as a failed request.
			myHandler.sendEmptyMessage(2);
			}
		}
	};
	myThread.start();
	}
	/**
	 * Runs only from handler code 0, after load_data has filled every field it reads; a null state
	 * or pay_type would throw here.
	 */
	public void set_value(){
		// Any reg value other than "0", including an empty one, shows yes.
		if(reg.equals("0"))
			lab_reg.setText("否");
		else
			lab_reg.setText("是");
		// Builds the headline from the title, money and unit fields; for example, title "陪诊",
		// money "200" and unit "次" give "陪诊 200元 /次".
		String temp = title+" "+money+"元 /"+unit;
		edt_title.setText(temp);
		edt_serviceid.setText(serviceid);
		edt_posttime.setText(posttime);
		edt_hos.setText(hos_name);
		edt_depart.setText(dep_name);
		edt_doctor.setText(doctor_name);

	    GlobalVar appState = ( GlobalVar )getApplicationContext();
	    // GlobalVar.getWeek derives the weekday text that is appended after the start date.
	    String week=appState.getWeek(start_time); 	
		edt_date.setText(start_time+" "+week);
		edt_name.setText(c_name);
		edt_phone.setText(phone);
		edt_card_no.setText(card_no);
		edt_address.setText(address);
		edt_address_desc.setText(address_desc);
		edt_memo.setText(memo);
		// States other than "0", "1" and "2" leave the state box empty.
		String temp_state = "";
		if (state.equals("0"))
			temp_state ="正在进行";
		else if (state.equals("1"))
			temp_state="已完成";
		else if (state.equals("2"))
			temp_state="已转单";
		edt_state.setText(temp_state);	
		

		// Looks up the bottom bar again as a local variable, shadowing the field of the same name.
		RelativeLayout line_bottom = (RelativeLayout) findViewById(R.id.line_bottom);
		// The confirm-payment bar shows only for on-site payment (pay_type "5") on an order in
		// progress (state "0") whose check_result is still "0".
		if(pay_type.equals("5")&&state.equals("0")&&check_result.equals("0"))
			line_bottom.setVisibility(View.VISIBLE);
		else
			line_bottom.setVisibility(View.GONE);
		//付款状态
		lab_pay_state.setTextColor(getResources().getColor(R.color.color_cheng));
		// "0" is unpaid, "5" is on-site payment whose text depends on check_result, and any other
		// pay_type counts as paid.
		if(pay_type.equals("0")) {
			lab_pay_state.setText("未付款");
		}
		else if(pay_type.equals("5")) {
			if(check_result.equals("0")) {
				lab_pay_state.setText("现场付款    余额付："+account_money+"元，现场支付："+bank_money+"元");
			}
			else{
				lab_pay_state.setText("现场付款：已支付");
			}
		}
		else {
			lab_pay_state.setText("已付款");
		}
		// The on-site price line always shows bank_money, whatever the payment type.
		txt_price.setText("现场应付："+bank_money+"元");
		// State "0" shows two half-width buttons; states "1" and "2" hide the second button and
		// its row. State "2" also hides the follow-up button, so nothing is left to press.
		if (state.equals("0")){
			btn_edit.setText("订单跟进");
			btn_edit.setWidth(120);
			btn_cancel.setText("订单转接");
			btn_cancel.setWidth(120);
		}
		else if (state.equals("1")){
			btn_edit.setText("订单跟进情况");
			btn_edit.setWidth(240);
			line_edit.setGravity(Gravity.CENTER_HORIZONTAL);
			btn_cancel.setText("删  除");
			btn_cancel.setWidth(100);
			btn_cancel.setVisibility(View.GONE);
			line_cancel.setVisibility(View.GONE);
		}					
		else if (state.equals("2")){
			btn_edit.setText("订单跟进");
			btn_edit.setVisibility(View.GONE);
			btn_edit.setWidth(240);
			line_edit.setGravity(Gravity.CENTER_HORIZONTAL);
			btn_cancel.setText("删  除");
			btn_cancel.setWidth(100);
			btn_cancel.setVisibility(View.GONE);
			line_cancel.setVisibility(View.GONE);
		}
	}
	
		/**
		 * Sends one state-change request per run and reports the outcome to myHandler. t_state "0"
		 * cancels, "1" re-issues with start_time, "2" deletes, and any other value confirms
		 * payment.
		 */
		public class update_state extends Thread {
			private String t_state;
			private String t_userid;
			/**
			 * The rec_id sent is the activity's rec_id, read when this thread object is built.
			 */
			private String t_recid=rec_id;

		public update_state(String temp_rec_id,String temp_state,String temp_userid){
		  	 t_state=temp_state;
		  	 t_userid=temp_userid;
			}		
			/**
			 * Runs the blocking request on its own thread; every outcome, including an exception,
			 * posts exactly one message code.
			 */
			public void run(){
				 try{
				    	 GlobalVar appState = ( GlobalVar )getApplicationContext();
				    	 // BaseUrl is reset from the host before a path is appended below, so
				    	 // repeated runs do not stack one path on another.
				    	 BaseUrl=appState.getHost();
				         List<NameValuePair> params = new ArrayList<NameValuePair>();
				         params.add(new BasicNameValuePair("userid", t_userid));
				         // The state-to-type mapping here must match the message codes chosen in
				         // the success and failure branches below.
				         if (t_state.equals("0"))
				             params.add(new BasicNameValuePair("type","rec_list_cancel"));
				         else if (t_state.equals("1")){
				             params.add(new BasicNameValuePair("type","rec_list_repeat"));
				             params.add(new BasicNameValuePair("start_time",start_time));
				             }
				         else if (t_state.equals("2"))
						     params.add(new BasicNameValuePair("type","rec_list_delete"));
				         else
							 params.add(new BasicNameValuePair("type","receive_money"));
				         // The raw t_state is sent as well, so a payment confirmation carries
				         // state "3".
				         params.add(new BasicNameValuePair("rec_id",t_recid));
				         params.add(new BasicNameValuePair("state",t_state));
						 String da = GlobalVar.get_date_time();
						 // para comes from the activity's userid field, not from t_userid; the two
						 // match because every caller passes that same field.
						 String para = GlobalVar.MD5_url(userid, da);
						 params.add(new BasicNameValuePair("para",para));
						 params.add(new BasicNameValuePair("da",da));
				    	 String paramString = URLEncodedUtils.format(params, "utf-8");
				    	 // Only state "3" goes to nurse_order.php; every other state goes to
				    	 // get_bill.php.
				    	 if (t_state.equals("3"))
				    	     BaseUrl=BaseUrl+"nurse_order.php"+"?"+paramString;	
				    	 else
				    	     BaseUrl=BaseUrl+"get_bill.php"+"?"+paramString;	
				    		 
                         HttpGet httpRequest = new HttpGet(BaseUrl);
                         HttpClient httpclient = new DefaultHttpClient();
                			 
                         httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                         httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                         // The status code is not checked; any body that is not a JSON object with
                         // a Tag key throws, and the catch then reports a failure.
                         HttpResponse httpResponse =httpclient.execute(httpRequest);
                         StringBuilder builder=new StringBuilder();
			    	    BufferedReader reader=new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			    		for(String s=reader.readLine();s!=null;s=reader.readLine()){
		    			  builder.append(s);
			    		 }
			    	   Log.i("cat", ">>>>>>"+builder.toString());
			    	   JSONObject jObject = new JSONObject(builder.toString());
			    	   String Tag=jObject.getString("Tag");		    			    	   	 								
			    	   // Tag "20010" is the only value treated as success; any other Tag takes the
			    	   // failure branch.
			    	   if (Tag.equals("20010")){
			        	      if (t_state.equals("0"))
							      myHandler.sendEmptyMessage(4);
			        	      else if (t_state.equals("1"))
				                  myHandler.sendEmptyMessage(5);
			        	      else if (t_state.equals("2"))
				                  myHandler.sendEmptyMessage(8);
			        	      else
				                  myHandler.sendEmptyMessage(10);
			               }
				    else {
				    	 if (t_state.equals("0"))
						    myHandler.sendEmptyMessage(6);
				    	 else if (t_state.equals("1"))
						    myHandler.sendEmptyMessage(7);
		        	      else if (t_state.equals("2"))
			                  myHandler.sendEmptyMessage(9);
		        	      else
			                  myHandler.sendEmptyMessage(11);
				    }
				 } catch (Exception e) {
					 // Network or parse errors send the same failure code as a non-success Tag.
					 if (t_state.equals("0"))
					    myHandler.sendEmptyMessage(6);
			    	 else if (t_state.equals("1"))
					    myHandler.sendEmptyMessage(7);
	        	      else if (t_state.equals("2"))
		                  myHandler.sendEmptyMessage(9);
	        	      else
		                  myHandler.sendEmptyMessage(11);
				 }
			}	
		}
		/**
		 * Asks for confirmation, then shows pd1 and starts update_state with state "0"; pressing
		 * cancel only closes the dialog.
		 */
		private void ask_will_cancel(){//撤回陪诊
				    new AlertDialog.Builder(this)
				        .setTitle("询问")
				        .setMessage("真的要取消此陪诊单吗？")
				        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {				              
				           	    pd1.setMessage("正在取消陪诊单,请稍候......");
						    	pd1.show();
				        	    mythread= new update_state(rec_id,"0",userid);
				        	    mythread.start();
				            }
				        })
				        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.cancel();
				            }
				        })
				        .setCancelable(false)
				        .show();
		}
		/**
		 * Confirming a re-issue only opens the date picker; select_date sends the request once a
		 * date is chosen.
		 */
		private void ask_will_issue(){//重新发布陪诊
			    new AlertDialog.Builder(this)
			        .setTitle("询问")
			        .setMessage("真的要重新发布此陪诊单吗？")
			        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	select_date();
			            }
			        })
			        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.cancel();
			            }
			        })
			        .setCancelable(false)
			        .show();
		}
		/**
		 * Same flow as the cancel dialog, with state "2", which deletes the order.
		 */
		private void ask_will_delete(){//删除陪诊
			    new AlertDialog.Builder(this)
			        .setTitle("询问")
			        .setMessage("真的要删除此陪诊单吗？")
			        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {				            	
			           	    pd1.setMessage("正在删除陪诊单,请稍候......");
						    pd1.show();
			        	    mythread= new update_state(rec_id,"2",userid);
			        	    mythread.start();
			            }
			        })
			        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.cancel();
			            }
			        })
			        .setCancelable(false)
			        .show();
		}
		/**
		 * Starts update_state with state "3", which the thread sends to nurse_order.php as
		 * receive_money.
		 */
		private void ask_receive(){//确认收款
		    new AlertDialog.Builder(this)
		        .setTitle("询问")
		        .setMessage("确定收款吗？")
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {				            	
		           	    pd1.setMessage("请稍候......");
						pd1.show();
		        	    mythread= new update_state(rec_id,"3",userid);
		        	    mythread.start();
		            }
		        })
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        })
		        .setCancelable(false)
		        .show();	
		}
		/**
		 * Opens order_follow with the order's key fields; values not yet loaded are passed as
		 * null.
		 */
		private void will_follow(){//订单跟进
		    Intent i = new Intent(this,order_follow.class);  		   
		    Bundle bundle = new Bundle();  
			bundle.putString("rec_id",rec_id);
			bundle.putString("order_type",order_type);
			bundle.putString("need_doctor",need_doctor);
			bundle.putString("serviceid",serviceid);
			bundle.putString("type_id",type_id);
			bundle.putString("state",state);
			bundle.putString("hos_name",hos_name);
			bundle.putString("dep_name",dep_name);
			bundle.putString("doctor_name",doctor_name);
			bundle.putString("doctor_id",doctor_id);
			bundle.putString("start_time",start_time);
		    
		    i.putExtras(bundle);				 
		      startActivity( i );
							
		}
		/**
		 * Lets the user pick a new date, stores it in start_time, then starts the re-issue request
		 * that sends that value.
		 */
		private void select_date(){//选择时间
    	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	     View view = View.inflate(this, R.layout.date_time_dialog, null);   
    	     final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
    	   
    	     builder.setView(view);

    	     // The picker starts at today's date with no change listener, so only its value at
    	     // confirm time counts.
    	     Calendar cal = Calendar.getInstance();
    	     cal.setTimeInMillis(System.currentTimeMillis());
    	     datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
    	             .get(Calendar.DAY_OF_MONTH), null);
    	     
    	     // Toggling the input type and putting the cursor at the end leaves edt_date's
    	     // settings as they were.
    	     int inType = edt_date.getInputType();  // backup the input type
    	     edt_date.setInputType(InputType.TYPE_NULL); // disable soft input
    	     edt_date.setInputType(inType);  // restore input type
    	     edt_date.setSelection(edt_date.getText().length()); // move cursor to the end
    	     builder.setTitle("选取就医时间");
    	     builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
    	          @Override
    	           public void onClick(DialogInterface dialog, int which) {
    	        	  
    	        	  
    	              StringBuffer date = new StringBuffer();
    	               String month;
    	               String da; 
    	               // DatePicker months are zero-based, so one is added, and month and day are
    	               // padded to two digits; for example, month index 2 and day 5 give "-03-05".
    	               if(( datePicker.getMonth() + 1)<10){

    	                   month = "0"+String.valueOf(datePicker.getMonth() + 1);
    	               }else{
    	                   month=String.valueOf(datePicker.getMonth() + 1);
    	               }
   	               
    	               if((datePicker.getDayOfMonth())<10){

    	                   da = "0"+String.valueOf(datePicker.getDayOfMonth());

    	               }else{
    	                   da=String.valueOf(datePicker.getDayOfMonth());
    	               }
    	               
    	               // The yyyy-MM-dd string overwrites start_time before the thread starts, so
    	               // update_state reads the new date.
    	               start_time=String.valueOf(datePicker.getYear())+"-"+month+"-"+da;
    	               pd1.setMessage("正在重新发布陪诊单,请稍候......");
    		    	   pd1.show();
             	       mythread= new update_state(rec_id,"1",userid);
             	       mythread.start();
    	               dialog.cancel();
    	           }
    	       }).setNegativeButton("取消",null).create().show();
  
		}

	/**
	 * Compares a yyyy-MM-dd date with the current moment moved one day ahead and returns true when
	 * the date is not earlier; any parse failure gives false.
	 */
	public boolean date_time_over(String s_date){//日期是否不早于明天
		try {
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");  
	    	Calendar calendar = Calendar.getInstance();
		    // roll changes only the day of year without carrying into the year field, and the
		    // current time of day is kept.
		    calendar.roll(Calendar.DAY_OF_YEAR, 1);
			Date tomorrow = calendar.getTime();		   	
			Date last_date = sdf.parse(s_date);			
			// The parsed date is midnight while tomorrow keeps the current time, so a date equal
			// to tomorrow's date usually gives a negative difference and false; a date two days
			// ahead gives true.
			long sub=last_date.getTime()-tomorrow.getTime();
			if(sub>=0){
				return true;
			}
			else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Type 0 reports a payment confirmation with check_result "1" and the list position; type 1
	 * reports a removal by rec_id; any other type sends an empty bundle.
	 */
	private void setResultToFragment(int type) {
		Intent intent = new Intent();  
 	    Bundle bundle = new Bundle(); 
 	    if(type==0) {
	 	    bundle.putInt("position", position); 
	 	    bundle.putString("type", "modify_order");
		    bundle.putString("rec_id", rec_id); 
		    bundle.putString("pay_type", pay_type); 
		    bundle.putString("check_result", "1"); 
 	    }
 	    else if(type==1) {
	 	    bundle.putString("rec_id", rec_id); 
		    bundle.putString("type", "remove_record"); 
 	    }
 	    intent.putExtras(bundle); 
 	    // Result code 4000 tells the caller's result handler which bundle layout to expect.
 	    setResult(4000, intent); 
	}
}
