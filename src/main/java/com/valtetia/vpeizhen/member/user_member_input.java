/*
 * Form for adding a member or editing one, chosen by the edit_flag extra: with 1 it pre-fills from
 * the caller's extras, otherwise it starts blank. Tapping the address field opens point_select,
 * whose result supplies address, lat and lng. The save button runs check_input, which copies the
 * EditTexts into the string fields. update_cost_info then sends them on a worker thread as an HTTP
 * GET to member_issue.php with type member_edit or member_add. The thread posts a code to
 * myHandler, which on the main thread dismisses the progress dialog and either finishes the
 * activity or shows an error toast.
 */
package com.valtetia.vpeizhen.member;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.navi.point_select;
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

public class user_member_input extends Activity {

	 private String c_name;
	 private String  phone;
     private String  address;
     /**
      * lat and lng are never typed; they come from the caller's extras in edit mode or from
      * point_select's result, else they stay empty strings and are sent that way.
      */
     private String  lat;
     private String  lng;
     private String  address_desc;
     private String  card_no;
	 /**
	  * Must be present in the launching intent, since onCreate and update_cost_info call equals on
	  * it; only the value 1 means edit.
	  */
	 private String  edit_flag;
	 private EditText edt_name ,edt_phone,edt_address,edt_card_no,edt_address_desc;
	 
	 private static final int select_address = 1;
	 String uno="";
	 private Thread myThread;
	 ProgressDialog pd = null;
	 
	 /**
	  * Bound to the main thread because it is created while the activity is constructed. Code 0
	  * reports a reply whose Tag is 20010 and closes the form; 1 reports any other Tag; 2 reports
	  * a missing user id or host, or any exception.
	  */
	 Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(getApplicationContext(),
							"陪诊预约成功！", Toast.LENGTH_SHORT).show();

					if (pd1 != null)  pd1.dismiss(); 
					finish();
					break;
				case 1:
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(getApplicationContext(),
							"陪诊预约失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
					break;
				case 2:	
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(user_member_input.this,
							"网络连接错误！", Toast.LENGTH_LONG).show();
					break;
				case 3:	
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(user_member_input.this,
							"请输入完整信息！", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		private InputMethodManager manager;
		private String BaseUrl;
		private String userid;
		
		private ProgressDialog pd1 = null;
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (resultCode)
			{
			case RESULT_OK:
				switch(requestCode){//判断是从哪个子页面回来的
				case select_address:
					address = data.getStringExtra("address");
					lat= data.getStringExtra("lat");
					lng= data.getStringExtra("lng");
					edt_address.setText(address);
					break;
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			GlobalVar appState = ((GlobalVar) getApplicationContext());
			BaseUrl = appState.getHost();
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.user_member_input);
			ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			TextView topText = (TextView) findViewById(R.id.tvTop);
			topText.setText("人员登记");
			lat = "";
			lng = "";
			Intent intent = this.getIntent();
			edit_flag= intent.getStringExtra("edit_flag");
			// Edit mode copies every field from extras; a missing extra leaves that field null,
			// which the EditText shows as empty.
			if (edit_flag.equals("1"))
			{
				c_name= intent.getStringExtra("c_name");
				phone= intent.getStringExtra("phone");
				card_no= intent.getStringExtra("card_no");
				address= intent.getStringExtra("address");
				address_desc= intent.getStringExtra("address_desc");
				lat= intent.getStringExtra("lat");
				lng= intent.getStringExtra("lng");
			}
			else
			{
				c_name = "";
				 phone =  "";
			     address = "";
			     lat = "";
			     lng = "";
			     address_desc = "";
			     card_no ="";
			}
			
			edt_name = (EditText) findViewById(R.id.edt_name);
			edt_name.setText(c_name);
			edt_address = (EditText) findViewById(R.id.edt_address);
			edt_address.setText(address);
			// Every ACTION_DOWN on the address field opens the point picker; returning false lets
			// the EditText still receive the event and take focus.
			edt_address.setOnTouchListener(new OnTouchListener() {  
		           //重写onTouch方法   
		           public boolean onTouch(View v, MotionEvent event) {  
		        	   int action = event.getAction();
		        	   switch(action) {
		                case MotionEvent.ACTION_DOWN:
		                	 Intent i = new Intent(user_member_input.this,   
		        	    		 point_select.class); 
		        	       	 Bundle bundle = new Bundle();                     
		        	        i.putExtras(bundle);      	        
		        	      	startActivityForResult(i,select_address);
		                    break;
		            }
		        	   
		           
		           return false;   
		           }
		         });  
			edt_phone = (EditText) findViewById(R.id.edt_phone);
			edt_phone.setText(phone);
			edt_card_no = (EditText) findViewById(R.id.edt_card_no);
			edt_card_no.setText(card_no);
			edt_address_desc = (EditText) findViewById(R.id.edt_address_desc);
			edt_address_desc.setText(address_desc);
			manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
			
			Button btn = (Button) findViewById(R.id.b_finish);
			btn.setText("保存");
			// On failure check_input has already named the empty field and this adds a general
			// toast; on success the dialog is shown before the thread starts, so the handler's
			// dismiss finds it showing.
			btn.setOnClickListener(new OnClickListener() {
	                       public void onClick(View v)  { 
	                    	   if (!check_input())
	                    	   {
	                    		   Toast.makeText(user_member_input.this,
		   										"请填写完整 人员信息！", Toast.LENGTH_LONG).show();
	                    	   }
	                    	   else
	                    	   {
	                    		pd1.setMessage("正在加载数据,请稍候......");
	       						pd1.show();
	                    	    update_cost_info();
	                    	   }
	                    		
	                       } 
	                
	                   });
			 // Built after the click listener is registered but before any click can run, so pd1
			 // is set when the button is used; cancelling it by back press interrupts the upload
			 // thread.
			 pd1 = new ProgressDialog(this);
		     pd1.setCancelable(true);
			 pd1.setCanceledOnTouchOutside(false);
			 pd1.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {					
	
						if (myThread != null)
							myThread.interrupt();
						myThread = null;
					}
				});
												
		}
		/**
		 * Name is checked first, then phone; the other three fields are copied only when both are
		 * present, and they may be empty. On failure, fields later in the order keep their
		 * previous values.
		 */
		private boolean check_input()
		{
			boolean ret = false;
			c_name = edt_name.getText().toString();
 		    if (c_name.equals(""))
 			{
  		    	Toast.makeText(this, "请填写看病人姓名！", Toast.LENGTH_LONG).show();
  		
			}
			 else
			{
				 phone = edt_phone.getText().toString();
				if (phone.equals(""))
   				{
    				Toast.makeText(this, "请填写联系电话 ！", Toast.LENGTH_LONG).show();
    			
    			}
    		   else
    		   {
    			   card_no = edt_card_no.getText().toString();
    			   address =  edt_address.getText().toString();
    			   address_desc = edt_address_desc.getText().toString();
    			   ret = true;
    		   }
			}
 		   return ret;
		}
		
		/**
		 * Each call starts a new thread, which reads the fields check_input just filled when it
		 * builds the request.
		 */
		public void update_cost_info(){
			myThread = new Thread() { 
				public void run(){
					// Prepares a Looper for the worker so Looper-bound objects can be created on
					// it; loop is never called.
					Looper.prepare();
					 GlobalVar appState = ((GlobalVar) getApplicationContext());
					 userid = appState.getUserId_2();
				    String url = appState.getHost();
				    // BaseUrl was read in onCreate, while the request uses url read here; both
				    // come from getHost.
				    if ((userid== null) || userid.equals("") || BaseUrl.equals("")){			    	
				    	myHandler.sendEmptyMessage(2);
				    }
				    else
				    {
				      	 List<NameValuePair> params = new ArrayList<NameValuePair>();
						 params.add(new BasicNameValuePair("userid", userid +""));
						 params.add(new BasicNameValuePair("c_name", c_name));
						 params.add(new BasicNameValuePair("phone", phone));
						 params.add(new BasicNameValuePair("card_num", card_no));
						 params.add(new BasicNameValuePair("address", address));
						 params.add(new BasicNameValuePair("address_desc", address_desc));
						 params.add(new BasicNameValuePair("lat", lat));
						 params.add(new BasicNameValuePair("lng", lng));
						 // The request type follows edit_flag: 1 sends member_edit, anything else
						 // member_add.
						 if (edit_flag.equals("1"))
							 params.add(new BasicNameValuePair("type", "member_edit"));
						 else
							 params.add(new BasicNameValuePair("type", "member_add"));
						 
						 String da = GlobalVar.get_date_time();
			       	  // GlobalVar.MD5_url derives para from the user id and the timestamp string
			       	  // da, and both are sent.
			       	  String para = GlobalVar.MD5_url(userid,da);
			      	  params.add(new BasicNameValuePair("para",para));
			      	  params.add(new BasicNameValuePair("da",da));
			      	  try {
									String  paramString = URLEncodedUtils.format(params, "utf-8");
									String httpUrl = url + "member_issue.php?" + paramString; 
									HttpGet httpRequest = new HttpGet(httpUrl);
									
									HttpClient httpclient = new DefaultHttpClient();
								      httpclient.getParams().setParameter(
													CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
									  httpclient.getParams().setParameter(
													CoreConnectionPNames.SO_TIMEOUT, 60000);
									HttpResponse httpResponse;
			 					
									    // No status check is made: the body is read and parsed
									    // whatever the status, so a non-JSON reply fails parsing
									    // and ends as code 2.
									    httpResponse = httpclient.execute(httpRequest);
									
										
										
										StringBuilder builder = new StringBuilder();  
								        BufferedReader bufferedReader = new BufferedReader(  
								                new InputStreamReader(httpResponse.getEntity()  
								                        .getContent()));  
								        for (String s = bufferedReader.readLine(); s != null; s = bufferedReader  
								                .readLine()) {  
								            builder.append(s);  
								        }  
								        
								        Log.i("cat", ">>>>>>" + builder.toString());
								        // An interrupt from cancelling the dialog stops the thread
								        // here, after the reply arrives, so nothing is posted
								        // although the request already ran.
								        if (isInterrupted()) return;
								        
								          // The body must be a JSON object with a Tag string; a
								          // missing Tag throws and is reported as code 2.
								          JSONObject jsonObject = new JSONObject(builder.toString());		
											String reValue = jsonObject.getString("Tag");
											if (reValue.equals("20010")){
												
												myHandler.sendEmptyMessage(0);
							            }
							            else{
							            	
							            	myHandler.sendEmptyMessage(1);
							            }
									
								   }
									
				    			catch (Exception e) {
				    		
			                    	// Every failure, timeouts included, maps to code 2.
			                    	e.printStackTrace();
			                    	myHandler.sendEmptyMessage(2);
			                    	
			                    }
				     }
					
					                    
					            
				} 
			};
			myThread.start();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Reaches here only for touches no child view consumed. A tap on empty space hides the
			// keyboard.
			if ((event.getAction() == MotionEvent.ACTION_DOWN) && (getCurrentFocus() != null)
					&& (getCurrentFocus().getWindowToken() != null))
				this.manager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return super.onTouchEvent(event);

		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}
		
			
}
