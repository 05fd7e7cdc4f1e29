/*
 * Shows the details of one escort order and lets the user claim it. The order id comes from the
 * launching Intent. A background thread fetches the order as JSON from get_bill.php and copies the
 * last record into String fields. myHandler then writes those fields into the form on the main
 * thread. The claim button first checks the booking date, then asks for confirmation. Confirming
 * starts a second thread that calls nurse_order.php, and that thread reports the outcome through
 * the same handler. Both requests sign the call with the user id, the current time string and an
 * MD5 value from GlobalVar, and both share the pd1 progress dialog.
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
import android.view.View.OnClickListener;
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
 * Every String field below is written by the load thread and read by set_value only after message
 * 0 arrives, so the fields are complete before the form is filled.
 */
public class order_fast_receive_peihu extends Activity {
	// 地址变量
	private String BaseUrl;
	//源数据项目内容
	private String hos_id;
	/**
	 * The order id comes from the "rec_id" Intent extra. It is sent in both requests and returned
	 * to the caller after a claim succeeds or the order is gone.
	 */
	private String rec_id;
	private String city_name;
	private String hos_name;
	private String dep_id;
	private String title;
	private String serviceid;
	private String type_id;

	private String posttime;
	private String start_time;
	private String c_name;
	private String phone;
	private String hos_address;

	private String reg;
	private String doctor_id;
	private String memo;
	private String state;
	private String need_reg;

	private String need_doctor;

	private String money;
	private String unit;

	private String pay_type;
	private String days;

	
		
	//UI相关变量	
	private EditText edt_serviceid;
	private EditText edt_reg;
	private EditText lab_reg;
	
	private EditText edt_posttime;
	private EditText edt_date;
	private EditText edt_hos;
	
	private EditText edt_title;
	
	private EditText edt_city;
	private EditText edt_depart;
	private EditText edt_doctor;
	private EditText edt_name;
	private EditText edt_phone;
	private EditText edt_address;
	private EditText edt_address_desc;
	private EditText edt_memo;
	private EditText edt_state;
	private EditText edt_days;
	private EditText edt_iscareself;
	

	private EditText edt_starttime;
	private RelativeLayout line_bottom;
	
	private LinearLayout line_cancel;
	private LinearLayout line_edit;
	private LinearLayout line_doctor;	
	//程序锁进程
	ProgressDialog pd = null;
	/**
	 * One progress dialog is used for loading and again for submitting; only its message text
	 * changes between the two uses.
	 */
	private ProgressDialog pd1;
	//加载数据的线程
	private Thread myThread;
	/**
	 * This counts the records received so far; the load thread adds the array length to it.
	 */
	private int fromLoad=0;

	
	private int LoadStep=10;
	
	/**
	 * This is empty until getJosn runs, so the claim request depends on the load having happened
	 * first.
	 */
	private String userid;
	private String check_result;
	private TextView txt_price;
	//付款相关
	private EditText pay_state;
	private String isCareSelf;
	//申明按钮
	private Button btn_receiving;
    private InputMethodManager manager;
    //抢单提交的线程
    private Thread mythread;
    /**
     * rec_type codes: 1 means a JSON array was parsed, 2 means the server answered "40024", 3
     * means the HTTP status was not 200, and 4 means an exception was thrown. rec_data is non-null
     * only for code 1.
     */
    public class Return_Type{
		public int rec_type;
		public JSONArray rec_data;
	}



	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl=appState.getHost();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉Activity上面的标题栏
		this.setContentView(R.layout.order_fast_receive_peihu);//关联相关的layout	
		
		//添加标题栏上的按钮处理事件
		ImageButton btnBack=(ImageButton) this.findViewById(R.id.ib_top);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					finish();

				}
		});	
		//设置标题
		TextView txt_head=(TextView)this.findViewById(R.id.tvTop);
		txt_head.setText("我要抢单");
		//接收参数
		Intent intent = this.getIntent();
		// If the extra is missing this stays null, and "rec_id" is then sent with a null value in
		// both requests.
		rec_id=intent.getStringExtra("rec_id");
		lab_reg = (EditText) this.findViewById(R.id.edt_reg);
		edt_hos = (EditText) this.findViewById(R.id.edt_hos);
		edt_date = (EditText) this.findViewById(R.id.edt_date);
		edt_title = (EditText) this.findViewById(R.id.edt_title);
		edt_serviceid = (EditText) this.findViewById(R.id.edt_orderId);
		edt_posttime = (EditText) this.findViewById(R.id.edt_posttime);
		edt_city = (EditText) this.findViewById(R.id.edt_city);
		line_bottom=(RelativeLayout)this.findViewById(R.id.line_bottom);
		edt_name= (EditText) this.findViewById(R.id.edt_name);
		edt_phone=(EditText) this.findViewById(R.id.edt_phone_no);
		edt_starttime=(EditText) this.findViewById(R.id.edt_firstday);
		edt_address=(EditText) this.findViewById(R.id.edt_address);
		edt_memo=(EditText) this.findViewById(R.id.edt_memo);
		edt_state=(EditText) this.findViewById(R.id.edt_state);
		edt_days=(EditText) this.findViewById(R.id.edt_days);
		edt_iscareself=(EditText) this.findViewById(R.id.edt_careself);
		pay_state=(EditText)this.findViewById(R.id.pay_state);
		btn_receiving=(Button)this.findViewById(R.id.btn_receiving);
		// Before the load finishes, start_time is null, so date_time_over catches the parse
		// failure and returns false, and the confirmation dialog still opens.
		btn_receiving.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    //给出提示，确认是否抢此单
				if(!date_time_over(start_time))
				ask_will_receive();
				else
				Toast.makeText(order_fast_receive_peihu.this, "预约日期已过期 ，请重联系客户重新设定！",Toast.LENGTH_LONG).show();
				}
		});
		
		manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		Button btn_finish=(Button)this.findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);

	//程序锁
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// Cancelling interrupts the load thread so that it sends no message; it relies on the
		// thread checking isInterrupted after the network call returns.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener(){//添加取消事件
				public void onCancel(DialogInterface dialog) {
					if(myThread!=null)
						{
						myThread.interrupt();//中断线程
						}
					myThread=null;
					
				}
			});
		pd1.setMessage("正在加载数据,请稍候......");
		// The dialog is shown before the thread starts, so every handler path dismisses it.
		pd1.show();	
		//开启线程获取数据
		load_data();
		
}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	//======================================================================//
	//下面开始处理数据
	//从网络端获取订单详情
	public Return_Type getJosn(int from,int step,String rec_type){
		// Builds a signed GET request for one order's details and sorts the reply into a
		// Return_Type code instead of throwing; from, step and rec_type are not placed in the
		// query.
		Return_Type ret=null;
		//设置服务端地址
		final GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl=appState.getHost();
		// This assigns the shared userid field as a side effect, which the claim step later reads.
		userid=appState.getUserId_2();
		
		//设置参数，构建连接路径
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid",userid+""));
		params.add(new BasicNameValuePair("type","get_peihu_detail"));
		params.add(new BasicNameValuePair("rec_id",rec_id));
		//增加参数验证		
		String da=GlobalVar.get_date_time();
		// The signature is computed from the user id and the same timestamp sent as "da".
		String para=GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para",para));
		params.add(new BasicNameValuePair("da",da));
		//初始化返回变量
		ret=new Return_Type();
		
		try{
		    //对参数进行编码
			String param = URLEncodedUtils.format(params, "utf-8");
			// 拼接成最终的URL地址
			String url = BaseUrl+"get_bill.php?" +param;
			// 构建请求对象
			HttpGet httpRequest = new HttpGet(url);

			// A new client is made on each call, with a 15-second connect timeout and a 60-second
			// read timeout.
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 	//设置超时
					15000);					//设置连接时间
			// 设置读取超时时间为 60 秒钟
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT,			//设置读取超时
					60000);				//设置读取超时时间
			// 发送请求，并得到响应
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 判断请求是否成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取返回的字符串
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				
				// Any body other than the literal "40024" is parsed as a JSON array, so a
				// non-array body throws here and falls through to code 4.
				if(!builder.toString().equals("40024"))
				{
					JSONArray data = new JSONArray(builder.toString());
					
					//设置返回类型和返回数据
					ret.rec_type=1;
					ret.rec_data=data;
					return ret;
				}
				else   //查询集合为空
				{	
					ret.rec_type=2;
					ret.rec_data=null;
					return ret;
				}
			
			}else{//检索错误
				// A non-200 status is reported without reading the body.
				ret.rec_type=3;
				ret.rec_data=null;
				return ret;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			// Network, I/O and JSON errors all end here as code 4.
			ret.rec_type=4;
			ret.rec_data=null;
			return ret;
		}
	}

    //**********************************************************************//
    //弹出消息框以显示与交互
    
    
  	String uno=""; 
  	/**
  	 * This handler is created as a field while the activity is being built on the main thread, so
  	 * its messages run on the UI thread. Both worker threads post only the what codes 0 to 6.
  	 */
  	Handler myHandler=new Handler(){
  		
  		public void handleMessage(Message msg)
  		{
  			  			
  			//对消息进行处理
  	        switch(msg.what)
  	        		{
	  	        		// Code 0 arrives only after the load thread has filled every field, so
	  	        		// set_value can read them.
	  	        		case 0://服务器返回正确，设置字符串体
	  	        			set_value();
							if (pd1!=null) pd1.dismiss();
							
							break;
	  	        			
	  	        		case 1://服务器返回错误
	  	        			if (pd1!=null) pd1.dismiss();
	  	        			Toast.makeText(getApplicationContext(), "陪诊预约失败，请检查网络设置！!", Toast.LENGTH_SHORT).show(); 
	  	        			break;
	  	        		
	  	        		case 2://解析接收到的数据错误
	  	        			if (pd1!=null) pd1.dismiss();
	  	        			Toast.makeText(order_fast_receive_peihu.this, "数读数据错误！", Toast.LENGTH_LONG).show();
	  	        			break;
	  	        			
	  	        		case 3://输入信息不全
	  	        			if (pd1!=null) pd1.dismiss();
	  	        			Toast.makeText(order_fast_receive_peihu.this, "请输入完整信息！", Toast.LENGTH_LONG).show();
	  	        			break;
	  	        			
	  	        		// The result tells the previous screen to delete this rec_id. The dialog
	  	        		// cannot be dismissed, so finish only happens through the OK button.
	  	        		case 4://抢单成功
	  	        			if (pd1!=null) pd1.dismiss();
	  	        			//返回到上个页面，并通知删除该条记录
	  	        			new AlertDialog.Builder(order_fast_receive_peihu.this).setTitle("消息确认")
	  					.setMessage("抢单成功！")
	  					.setPositiveButton("确定",new DialogInterface.OnClickListener(){
	  						public void onClick(DialogInterface dialog,int which){//确定按键响应函数
	  							Intent intent = new Intent();
	  							Bundle bundle = new Bundle();
	  							bundle.putString("rec_id", rec_id);
	  							bundle.putString("type","del_rec");
	  							intent.putExtras(bundle);
	  							order_fast_receive_peihu.this.setResult(RESULT_OK,intent);
  	 	  	        			finish();
	  					}
	  						}).setCancelable(false)
	  						.show();
	  	        			break;
	  	        		case 5://抢单失败
	  	        			if (pd1!=null) pd1.dismiss();
	  	        			Toast.makeText(order_fast_receive_peihu.this, "抢单失败！", Toast.LENGTH_LONG).show();	  	        			
	  	        			break;
	  	        		// "Already taken" returns the same del_rec result as success, so the list
	  	        		// screen also removes the order in this case.
	  	        		case 6://订单已被抢光
	  	        			if (pd1!=null) pd1.dismiss();
	  	        			//返回到上个页面，并通知删除该条记录
	  	        			new AlertDialog.Builder(order_fast_receive_peihu.this).setTitle("消息确认")
	  					.setMessage("订单已被抢完！")
	  					.setPositiveButton("确定",new DialogInterface.OnClickListener(){
	  						public void onClick(DialogInterface dialog,int which){//确定按键响应函数
	  							Intent intent = new Intent();
	  							Bundle bundle = new Bundle();
	  							bundle.putString("rec_id", rec_id);
	  							bundle.putString("type","del_rec");
	  							intent.putExtras(bundle);
	  							order_fast_receive_peihu.this.setResult(RESULT_OK,intent);
  	 	  	        			finish();
	  					}
	  						}).setCancelable(false)
	  						.show();
	  	        			break;
  	        		}
  	        super.handleMessage(msg);//将该Message交给父类处理
  		}
  	};

  	//获取数据线程
  	public void load_data(){
  		// Looper.prepare is called but loop is never run on this thread; all results reach the UI
  		// only through myHandler.
  		myThread=new Thread(){
  			public void run(){
  				
  				//设置循环进程
  				Looper.prepare();
  				//获得返回值
				Return_Type result;
				try {
					//开始进行连接处理
					result = getJosn(fromLoad,LoadStep,"");
					//判断是否已经中断，如是则退出本线程
					if(!isInterrupted()){
							
							// Codes 2, 3 and 4, as well as an empty array, all become message 2,
							// so the user sees the same read-error toast for each of them.
							if(result.rec_type==1&&result.rec_data.length()>0)
							{
							//正常完成任务
								fromLoad+=result.rec_data.length();
								final GlobalVar appState = ((GlobalVar) getApplicationContext());
								JSONObject jso=null;
								// Each record overwrites the same fields, so with several records
								// only the last one is shown.
								for (int i = 0; i < result.rec_data.length(); i++) {
								//从JSONArray中得到JSONObject		
								jso = result.rec_data.getJSONObject(i);
								
								// getString throws when a key is absent, which leads to the catch
								// block and message 2, so a reply missing any of these keys shows
								// the read error.
								city_name=appState.trimStr(jso.getString("city"));
								title=appState.trimStr(jso.getString("title"));
								start_time=appState.trimStr(jso.getString("start_time"));
								c_name=appState.trimStr(jso.getString("cname"));
								phone=appState.trimStr(jso.getString("phone"));
								hos_address=appState.trimStr(jso.getString("hos_address"));					
								posttime=appState.trimStr(jso.getString("posttime"));
								money=appState.trimStr(jso.getString("money"));
								state=appState.trimStr(jso.getString("state"));
								pay_type=appState.trimStr(jso.getString("pay_type"));
								serviceid=appState.trimStr(jso.getString("serviceid"));
								
								memo=appState.trimStr(jso.getString("memo"));
								unit=appState.trimStr(jso.getString("unit"));
								days=appState.trimStr(jso.getString("days"));
								isCareSelf=appState.trimStr(jso.getString("care"));
								check_result=appState.trimStr(jso.getString("check_result"));
								}
							}
							else
							{
								//没有数据或出错时提示读取错误
								myHandler.sendEmptyMessage(2);
								return;
							}
					
						// The thread checks for interruption a second time, so a cancel that
						// arrives while the fields are being parsed suppresses message 0.
						if(!isInterrupted())
							//在进度条完成后要处理完相关任务
							myHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(2);
				}
			}
  		};
  		myThread.start();
  	}
  	
  //下面的函数完成将分析好的数据设置到显示区域中
  	public void set_value(){
		// Runs on the UI thread from message 0 and copies the loaded fields into the views.
		String temp="";
  		// For example, title "陪诊", money "200" and unit "天" produce "陪诊 200元 /天".
  		temp=title+" "+money+"元 /"+unit;
  		edt_title.setText(temp);
  		edt_serviceid.setText(serviceid);
  		edt_posttime.setText(posttime);  		
  		edt_city.setText(city_name);
  		final GlobalVar appState=((GlobalVar)this.getApplicationContext());
  		String week=appState.getWeek(start_time);
  		edt_starttime.setText(start_time+" "+week);
  		edt_name.setText(c_name);
  		edt_phone.setText(phone);
  		edt_address.setText(hos_address);
  		edt_memo.setText(memo);
  		edt_days.setText(days);
  		edt_iscareself.setText(isCareSelf);
  		// pay_type "0" shows unpaid. Pay_type "5" means on-site payment, with check_result "0"
  		// shown as not yet paid and any other value as paid. Every other pay_type shows paid.
  		if(pay_type.equals("0"))
  			pay_state.setText("未付款");
  		else if (pay_type.equals("5")){
  			if (check_result.equals("0"))
  				pay_state.setText("现场付款：未支付");
  			else
  				pay_state.setText("现场付款：已支付");
  			
  		}			
  		else
  			pay_state.setText("已付款");
  		//处理显示按钮
  		RelativeLayout line_bottom=(RelativeLayout) this.findViewById(R.id.line_bottom);
  		// The bottom bar is visible only when the order state is "0"; any other state hides it.
  		if(state.equals("0"))
  			line_bottom.setVisibility(View.VISIBLE);
  		else
  			line_bottom.setVisibility(View.GONE);
  		//价格栏显示title
  		txt_price=(TextView) this.findViewById(R.id.txt_price);
  		txt_price.setText(title);
  	}
  	
  //下面的函数完成与用户的交互，以及对返回值的处理
  	private void ask_will_receive(){//确认是否抢单
		// The claim thread starts only from the confirm button; the cancel button and the
		// non-cancelable dialog mean nothing else triggers it.
		new AlertDialog.Builder(this).setTitle("询问")
		.setMessage("真的抢此陪诊单吗？")
		.setPositiveButton("确定",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){//确定按键响应函数
				//程序锁
				pd1.setMessage("正在提交陪诊单,请稍候......");
				pd1.show();
				// The thread is stored in mythread, not myThread, so cancelling pd1 during the
				// submit does not interrupt it, and its reply still arrives through myHandler.
				mythread=new update_receive_state(rec_id,userid);
				mythread.start();
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener(){//取消按键响应函数
				public void onClick(DialogInterface dialog,int which){//取消按钮
					dialog.cancel();
				}
		}).setCancelable(false)
		.show();
	}
  	/**
  	 * Returns true when the booking date falls before tomorrow, meaning today or earlier. Returns
  	 * false for a later date, or when the text cannot be parsed, including null.
  	 */
  	public boolean date_time_over (String s_date){//判断预约日期
  		try
  		{
  			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
  			Calendar calendar=Calendar.getInstance();
  			calendar.add(Calendar.DAY_OF_YEAR, 1);
  			// Formatting and then reparsing with a date-only pattern cuts tomorrow back to
  			// midnight, so only calendar days are compared.
  			Date tomorrow=sdf.parse(sdf.format(calendar.getTime()));//明天的日期
  			Date last_date=sdf.parse(s_date);//预处理日期
  			// If today is day D, tomorrow is D+1 at 00:00. A start date of D gives a negative
  			// difference and true; D+1 gives 0 and false. Parsing reads the leading yyyy-MM-dd and
  			// ignores any time text that follows it.
  			if((last_date.getTime()-tomorrow.getTime())<0)
  				return true;
  			else
  				return false;
  		
  		}
  		catch(Exception e)
  		{
  			// A parse failure counts as not expired, so the claim is allowed to go ahead.
  			return false;
  		}
  		
  	}
  //下面的函数处理实际的提交过程
  	public class update_receive_state extends Thread{
  		/**
  		 * t_recid and t_userid are fixed when the thread is built, so later changes to the
  		 * activity fields do not affect this request.
  		 */
  		private String t_recid="";
		private String t_userid="";
  		public update_receive_state(String temp_rec_id,String temp_userid) {
			super();
			// t_recid is taken from the activity's rec_id field, while t_userid comes from the
			// second argument.
			t_recid=rec_id;
			t_userid=temp_userid;
		}
  		public void run(){
  			try {
				//设置服务端地址
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				// The shared BaseUrl field is reset to the host here and then extended with the
				// full query, so it holds this request's URL afterwards; getJosn also resets it
				// before use.
				BaseUrl=appState.getHost();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid",t_userid));
				params.add(new BasicNameValuePair("type","order_nurse_receive"));//定义一个新类型，保存为order_nurse_receive
				params.add(new BasicNameValuePair("rec_id",t_recid));
				//增加新的验证
				String da=GlobalVar.get_date_time();
				// The signature reads the activity's userid field rather than t_userid, although
				// both hold the same value when started from ask_will_receive.
				String para=GlobalVar.MD5_url(userid, da);
				params.add(new BasicNameValuePair("para",para));
				params.add(new BasicNameValuePair("da",da));
				// 对参数进行URL编码
				String param = URLEncodedUtils.format(params, "utf-8");
				// 拼接成最终的URL地址
				BaseUrl=BaseUrl+"nurse_order.php"+"?"+param;

				// 构建请求对象
				HttpGet httpRequest = new HttpGet(BaseUrl);
				// 网络连接时间定义
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				// 设置读取超时时间为 60 秒钟
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 60000);
				// 发送请求，并得到响应
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// 获取返回的字符串
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				// The HTTP status is not checked. The body must be a JSON object with a "Tag" key,
				// otherwise the call throws and the catch block reports failure.
				JSONObject jso = new JSONObject(builder.toString());
				String reValue = jso.getString("Tag");
				
				// "20010" maps to success (4), "20011" to failure (5) and "40023" to already taken
				// (6); any other Tag also counts as failure.
				if(reValue.equals("20010")) //抢单成功
				{
					//正常完成任务
					myHandler.sendEmptyMessage(4);
					}
				else if(reValue.equals("20011"))//抢单失败
					{myHandler.sendEmptyMessage(5);
					}
				else if(reValue.equals("40023"))//订单已被抢光
					{myHandler.sendEmptyMessage(6);
					}
				else
					myHandler.sendEmptyMessage(5);
			} catch (Exception e) {
				// Any exception, including a timeout or a body that is not JSON, is shown to the
				// user as an ordinary claim failure.
				e.printStackTrace();
				//反馈的信息
				myHandler.sendEmptyMessage(5);
				
			}
  		}
  	}
      

}
