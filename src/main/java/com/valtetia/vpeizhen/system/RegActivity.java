/*
 * Registers a nurse account by phone number. The user first requests a verification code, then
 * enters that code and the password twice, and the activity sends them to the server with HTTP
 * GET. Each network call runs on a new Thread held in myThread. The thread reports back by sending
 * an integer code to myHandler, which runs on the main thread, dismisses the progress dialog and
 * shows the matching toast. Because the typed code is compared with check_number, which is only
 * set when a code is requested, the code request must come before registration.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class RegActivity extends Activity  {
	 private String BaseUrl;
	 private ImageButton mImageButton; 
	 private ImageButton b_check;
	 /**
	  * Holds the most recently started worker thread, whether it is registering or sending a code,
	  * so the progress dialog's cancel listener can interrupt it.
	  */
	 private Thread myThread;
	 /**
	  * Written by the registration worker before it posts code 0, so handler case 0 reads the id
	  * that was just registered.
	  */
	 private String userid; 
	 private ProgressDialog pd1;
	 private TimeCount time;
	 /**
	  * Stays null until send_check_number runs; registration compares the typed code against this
	  * value.
	  */
	 private String check_number;
	 private Button btn_checking;
	 String  uno = "";
	 ProgressDialog pd=null;
	 /**
	  * Created with no Looper argument on the main thread, so handleMessage runs there. Codes are
	  * 0 registered, 1 failed, 2 wrong code, 6 number already registered, 7 code sent and 8
	  * sending failed; unknown codes are ignored.
	  */
	 Handler myHandler = new Handler() {
     public void handleMessage(Message msg) {
           // Dismissed for every code, including codes 6, 7 and 8 from the code request, which
           // never shows this dialog.
           pd1.dismiss();
           switch (msg.what) {
        	   case 0:
            	           Toast.makeText(RegActivity.this,"注册成功，请登录！", Toast.LENGTH_LONG).show();	            	          
            	           ((GlobalVar) getApplicationContext()).setUserId(userid);
            	                        Intent i = new Intent(RegActivity.this, reg_userinfo.class);
                        				Bundle bundle = new Bundle();
                        				bundle.putString("userid",userid);		
                        				bundle.putString("edit_flag","0");
                        				i.putExtras(bundle);
            	           		        startActivity(i);    
            	           			    RegActivity.this.finish();   	    
                                    
                                    break;
        		case 1:
        					Toast toast = Toast.makeText(RegActivity.this,"注册失败，请重新注册！", Toast.LENGTH_LONG);								
        					toast.setGravity(Gravity.CENTER, 0, 0);
        					toast.show();	
        					break;
        		case 2:
        					Toast toast1 = Toast.makeText(RegActivity.this,"校验错误！", Toast.LENGTH_LONG);								
        					toast1.setGravity(Gravity.CENTER, 0, 0);
        					toast1.show();	
        					break;
        		case 6:
							Toast toast8 = Toast.makeText(RegActivity.this,"此手机号码已注册，请使用新号码！", Toast.LENGTH_LONG);								
							toast8.setGravity(Gravity.CENTER, 0, 0);
							toast8.show();	
							break;
        		case 7:
							Toast toast7 = Toast.makeText(RegActivity.this,"验证码已发送！", Toast.LENGTH_LONG);								
							toast7.setGravity(Gravity.CENTER, 0, 0);
							toast7.show();		
							// The countdown starts only after the server confirms sending, so a
							// failed send leaves the button usable.
							btn_checking.setTextColor(Color.parseColor("#ff999999"));						
							time.start();
							break;
        		case 8:
		        			Toast.makeText(RegActivity.this,"验证码发送失败！", Toast.LENGTH_LONG).show();	
		        			break;
                  default:
                	  break;

           }
           super.handleMessage(msg);
     }
};
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*获取内存中的服务器地址*/
		GlobalVar appState =((GlobalVar)getApplicationContext()) ;
		BaseUrl = appState.getHost();     //获取服务器地址
		
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		// Touch-outside is disabled, so only the back key cancels the dialog, and cancelling
		// interrupts whichever worker myThread holds.
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(myThread != null)
					myThread.interrupt();
					myThread = null;
			}
		});		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg);      //界面初始化
		((TextView) findViewById(R.id.tvTop)).setText("V陪诊注册");
		Button finsh_btn = (Button) findViewById(R.id.b_finish);
		finsh_btn.setVisibility(View.GONE);
	    Button button = (Button) findViewById(R.id.btnReg);       //注册
	    button.setOnClickListener(new View.OnClickListener() {
	       	
	    	public void onClick(View v) {	    		
	    		GlobalVar appState =((GlobalVar)getApplicationContext()) ;		  //检查是否联网						    		
	    		if (appState.isNetConnected())  {			    							    		
	    					EditText etUser = (EditText) findViewById(R.id.etuser);	//取得所输入的账号密码	
	    					EditText etPwd1 = (EditText) findViewById(R.id.etPwd1);
	    					EditText etPwd2 = (EditText) findViewById(R.id.etPwd2);
	    					EditText edt_check = (EditText) findViewById(R.id.edt_check);
	    					String userid = etUser.getEditableText().toString().trim();
	    					String pwd1 = etPwd1.getEditableText().toString().trim();
	    					String pwd2 = etPwd2.getEditableText().toString().trim();
	    					String check_temp = edt_check.getEditableText().toString().trim();
	    					edit_clear_focus();
	    					// The checks run in order and the first failure shows its toast; for
	    					// example, a 10-character number stops here before the code or
	    					// passwords are checked.
	    					if (userid.length() != 11) {
	    						Toast.makeText(RegActivity.this,"手机号码输入不正确", Toast.LENGTH_LONG).show();							
	    					} else if(!check_temp.equals(check_number)){
	    						Toast.makeText(RegActivity.this,"验证码输入错误！", Toast.LENGTH_LONG).show();
	    					}else if (pwd1.length() < 6) {
	    						Toast.makeText(RegActivity.this,"密码长度不能少于6位！", Toast.LENGTH_LONG).show();							
	    					} else if (!pwd1.equals(pwd2)) {
	    						Toast.makeText(RegActivity.this,"两次输入的密码不一致！", Toast.LENGTH_LONG).show();							
	    					} else {
	    						pd1.setMessage("正在上传注册数据,请稍候......");
	    						pd1.show();
	    						register_pre();
	    					}	    					 	    					
	    		}else{
			  		 Toast.makeText(getApplicationContext(), "连接服务器出错，请检查网络连接！!" , Toast.LENGTH_SHORT).show();		   			  		 
			  	 }								    					    		
	    	}
	    });
	    
		// Goes back explicitly to the login screen and finishes this one, instead of relying on
		// the back stack.
		mImageButton   = (ImageButton) findViewById(R.id.ib_top);    //返回上页
		mImageButton.setOnClickListener(new View.OnClickListener() {
					    
		    @Override
		    public void onClick(View v) {
	    		Intent intent = new Intent(RegActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
		    }
	    });
		// 60-second countdown with 1-second ticks; it is started only by handler case 7.
		time = new TimeCount(60000,1000);
		btn_checking = (Button) findViewById(R.id.btn_check);
	    btn_checking.setOnClickListener(new View.OnClickListener() {
	       	
	    	public void onClick(View v) {    

	    					EditText etUser = (EditText) findViewById(R.id.etuser);	//取得所输入的账号
	    					String userid = etUser.getEditableText().toString().trim();
	    					
	    					if (userid.length() != 11) {
	    						Toast.makeText(RegActivity.this,"手机号码输入不正确", Toast.LENGTH_LONG).show();							
	    					} else {					    							
	    						edit_clear_focus();
	    						send_check_number();
	    					}								    					    		
	    	}
	    });
	 }
   /**
    * Clears focus from all four input fields; it runs before the registration checks and before a
    * code is requested.
    */
   private void edit_clear_focus() {
    	
    	EditText etUser = (EditText) findViewById(R.id.etuser);
		etUser.clearFocus();
		
		EditText etCheck = (EditText) findViewById(R.id.edt_check);
		etCheck.clearFocus(); 	
		
		EditText etPwd1 = (EditText) findViewById(R.id.etPwd1);
		etPwd1.clearFocus();
		
		EditText etPwd2 = (EditText) findViewById(R.id.etPwd2);
		etPwd2.clearFocus(); 	
    }
 /**
  * Runs registration on a new thread, reads the fields again, and turns the result of regUser into
  * a handler code.
  */
 public void register_pre() {    	
	    	 
	        myThread = new Thread() {
	        public void run() {
	    	     // Gives this worker thread a Looper; each call creates a fresh thread, so prepare
	    	     // runs only once per thread.
	    	     Looper.prepare();   	    	   	    	    							    		
	    	     try{    	              				
	    			        	EditText etUser = (EditText) findViewById(R.id.etuser);			//取得所输入的账号密码	
	    			        	EditText etPwd1 = (EditText) findViewById(R.id.etPwd1);
	    			        	EditText edt_check = (EditText) findViewById(R.id.edt_check);
	    			    		
	    					    userid = etUser.getEditableText().toString().trim();
	    					    String pwd1 = etPwd1.getEditableText().toString().trim();										
	    					    String check = edt_check.getEditableText().toString().trim();
	    					
	    					  String url = BaseUrl;	
	    					  String md5_pass = GlobalVar.MD5(pwd1);
	    					  // The value sent is MD5 applied three times in nesting,
	    					  // MD5(MD5(MD5(pwd1))).
	    					  md5_pass = GlobalVar.MD5(GlobalVar.MD5(md5_pass));
	    					  
	    					  int result = regUser(userid,md5_pass,check,url);   
	    					  
	    					  // Maps regUser results to handler codes: 1 to 0, 2 to 6, 3 to 7, 0
	    					  // to 2 and 4 to 1.
	    					  if(result == 1){	    						
	    						  myHandler.sendEmptyMessage(0);
	    					  }else if(result == 2){	    						  
	    						  myHandler.sendEmptyMessage(6);
	    					  }else if (result == 3){	    						  
	    						  myHandler.sendEmptyMessage(7);
	    					  }else if (result == 0){	    						  
	    						  myHandler.sendEmptyMessage(2);
	    					  }else if (result == 4){	    						  
	    						  myHandler.sendEmptyMessage(1);
	    					  }
	    					  
	    					    	
	    		}catch(Exception e){	    			
	    				// Any exception thrown here, such as one from a view lookup, is reported
	    				// as registration failure, code 1.
	    				myHandler.sendEmptyMessage(1);
	    		}			    				    							    			    			    							    
	    		}
	         };
	    	 myThread.start();
 }
  /**
   * Calls checkandreg.php and returns 1 on success, 2 if the number is already registered, 3 for
   * Tag 20012, 0 for a bad code or an unknown Tag, and 4 on any exception.
   */
  public int regUser(String user, String pass,String check,String Url){
		int i = 4;
		List<NameValuePair> params = new ArrayList<NameValuePair>();					
		params.add(new BasicNameValuePair("userid",user));	
		params.add(new BasicNameValuePair("pwd",pass));
		params.add(new BasicNameValuePair("msg",check));
		params.add(new BasicNameValuePair("type","reg_nurse"));
		
		// da is sent next to para, which is built from the user id and that same da value.
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(user,da);
		params.add(new BasicNameValuePair("para",para));
		params.add(new BasicNameValuePair("da",da));
		
		try {
				  String paramString = URLEncodedUtils.format(params, "utf-8");				 
				  String httpUrl = Url+"checkandreg.php?"+paramString;		
				
				  HttpGet httpRequest = new HttpGet(httpUrl);
					
				  HttpClient httpclient = new DefaultHttpClient();		
				  //请求超时
				  httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				  //读取超时
				  httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
				  
				  HttpResponse httpResponse = httpclient.execute(httpRequest);				
			      StringBuilder builder = new StringBuilder();			      
			      
			      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			      
			      for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine())
			      {
			      builder.append(s);
			      }	    
			      
			      Log.i("cat",">>>>>>"+builder.toString());
                        
			      String res = builder.toString(); 
			      
				  // These plain codes are checked before parsing because new JSONObject("40023")
				  // would throw, and the method would then return 4 instead of 0.
				  if(res.equals("40023") || res.equals("40024"))	  {
					  i = 0;
				  }else{
					  JSONObject  jsonObject = new JSONObject(builder.toString());						
					  String temp = jsonObject.getString("Tag");
					  
					  if(temp.equals("20010")){ 						
						  i = 1;						 									
					  } else if(temp.equals("20011")){					 
							  i = 2;	
					  }else if (temp.equals("20012")){
						  i = 3;
					  } else{
						  i = 0;
					  }					  
				 }		  					
	   }catch(Exception e){
		   e.printStackTrace();
		   // Network errors, non-JSON bodies and a missing Tag key all end here as 4.
		   i = 4;
	   }
	   return i;   		   
  }
  /**
   * Requests an SMS code from send_msg.php on a new thread and passes the locally obtained
   * check_number as the msg parameter.
   */
  public void send_check_number() {   	
	 
      myThread = new Thread() {
      public void run() {
  	     Looper.prepare();    	    									    		
  	     try{    		 
  	    	GlobalVar appState =((GlobalVar)getApplicationContext()) ;
  	    	// Set before the request is made, so even if sending fails, the registration check
  	    	// uses this new value.
  	    	check_number = appState.get_check_number();    
  	    	
  				        	EditText etUser = (EditText) findViewById(R.id.etuser);	//取得所输入的账号
  				        	
  				    		String user = etUser.getEditableText().toString().trim();
						
					List<NameValuePair> params = new ArrayList<NameValuePair>();					
					params.add(new BasicNameValuePair("userid",user));	
					params.add(new BasicNameValuePair("msg",check_number));
					params.add(new BasicNameValuePair("type","send_check_reg"));
					
					String da = GlobalVar.get_date_time();
					String para = GlobalVar.MD5_url(user,da);
					params.add(new BasicNameValuePair("para",para));
					params.add(new BasicNameValuePair("da",da));
					
					String Url =   appState.getHost();
					
					try{
					   String paramString = URLEncodedUtils.format(params, "utf-8");				 
					   String httpUrl = Url+"send_msg.php?"+paramString;		
					 				   							
					   HttpGet httpRequest = new HttpGet(httpUrl);
						
					   HttpClient httpclient = new DefaultHttpClient();		
					  //请求超时
					  httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
					  //读取超时
					  httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					   
					   HttpResponse httpResponse = httpclient.execute(httpRequest);
						
				       StringBuilder builder = new StringBuilder();
				      
				       BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				      
				       for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()){
				    	       builder.append(s);
				        }	    
				      
				      Log.i("cat",">>>>>>"+builder.toString());
	                        
					  JSONObject  jsonObject = new JSONObject(builder.toString());						
					  String temp = jsonObject.getString("Tag");
					  // Tag 20011 means the number is already registered, code 6; 20010 means
					  // sent, code 7; any other Tag means failure, code 8.
					  if(temp.equals("20011")){  
						  
						  myHandler.sendEmptyMessage(6);
						  
					  }else if(temp.equals("20010")){  
						  
						  myHandler.sendEmptyMessage(7);
					  }else{						 
						  myHandler.sendEmptyMessage(8); 
					  }}catch(Exception e){
					      // Request or parsing errors are only printed here, so no message is
					      // posted, no toast appears and the countdown does not start.
					      e.printStackTrace();
				  }					 		
  	  	}catch(Exception e){
  			// Reached only for errors before the inner try, such as a failed view lookup, and then
  			// reports code 8.
  			myHandler.sendEmptyMessage(8);
  	  	}} 
       };
  	  myThread.start();
  }

  @Override
	protected void onDestroy() {
		super.onDestroy();		
	}
  
  /* 定义一个倒计时的内部类 */
  class TimeCount extends CountDownTimer {     
    /**
     * Counts down on btn_checking between code requests; the lengths come from the caller, 60000
     * ms and 1000 ms.
     */
    public TimeCount(long millisInFuture, long countDownInterval) {     
        super(millisInFuture, countDownInterval);     
   }     
	/**
	 * When the timer ends, the button gets its label, clickability and white text back, undoing
	 * the grey set by handler case 7.
	 */
	@Override
	public void onFinish() {     
	    btn_checking.setText("获取验证码");   
	    btn_checking.setClickable(true);     
	    btn_checking.setTextColor(Color.parseColor("#ffffffff"));
	  } 	
	/**
	 * Each tick keeps the button unclickable and shows whole seconds left; integer division means
	 * 59,999 ms is shown as 59.
	 */
	@Override
	public void onTick(long millisUntilFinished) {     
	     btn_checking.setClickable(false);    
	     btn_checking.setText("还剩"+millisUntilFinished / 1000 +"秒");    
	   }
  }	
}
