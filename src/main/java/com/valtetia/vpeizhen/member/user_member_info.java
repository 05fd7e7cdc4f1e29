/*
 * Shows one member's registration details and hands them to user_member_input for editing.
 * onCreate binds the fields, shows a cancelable progress dialog and calls load_data. load_data's
 * worker thread calls getJosn to fetch the record over HTTP GET, copies the JSON values into the
 * activity's string fields, then posts a message code to myHandler. The handler runs on the main
 * thread and either fills the EditTexts from those fields or shows an error toast, dismissing the
 * dialog in each case. The same fields feed the edit intent, and onActivityResult refreshes
 * address, lat and lng when the editor returns RESULT_OK.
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class user_member_info extends Activity {

	 /**
	  * Record key from the launching intent's rec_id extra, sent with every fetch.
	  */
	 private String rec_id;
	 /**
	  * c_name, phone, address, address_desc and card_no stay null until a load succeeds, while lat
	  * and lng start as empty strings set in onCreate; the loader thread writes them, and the
	  * handler and edit button read them.
	  */
	 private String c_name;
	 private String  phone;
     private String  address;
     private String  lat;
     private String  lng;
     private String  address_desc;
     private String  card_no;
	 private EditText edt_name ,edt_phone,edt_address,edt_card_no,edt_address_desc;
	 
	 String uno="";
	 private Thread myThread;
	 ProgressDialog pd = null;
	 /**
	  * Offset sent as the from parameter; load_data adds each returned array's length, so a reply
	  * with 1 record turns 0 into 1. LoadStep is sent as the to parameter, 10 here.
	  */
	 private int fromLoad = 0;
	 private int LoadStep = 10;
	 private String filter_user = "";
	 private ProgressDialog pd1 = null;
	 private static final int modify_info = 1;
	 
	 /**
	  * Created with no Looper argument while the activity is constructed, so handleMessage runs on
	  * the main thread and may touch views; worker threads only post codes to it. Code 0 follows a
	  * successful load, and codes 2 to 4 match getJosn's rec_type values, with 4 also coming from
	  * load_data's catch.
	  */
	 Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Shows the fields the loader thread filled; after an empty reply array they
					// are not rewritten, so they keep earlier values, null on a first load, which
					// shows as empty text.
					edt_name.setText(c_name);
					edt_phone.setText(phone);
					edt_card_no.setText(card_no);
					edt_address.setText(address);
					edt_address_desc.setText(address_desc);
					
					if (pd1 != null)  pd1.dismiss(); 
					break;
				case 1:
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(getApplicationContext(),
							"数据加载失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
					break;
				case 2:	
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(user_member_info.this,
							"网络连接错误！", Toast.LENGTH_LONG).show();
					break;
				case 3:	
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(user_member_info.this,
							"请输入完整信息！", Toast.LENGTH_LONG).show();
					break;
				case 4:	
					if (pd1 != null)  pd1.dismiss(); 
					Toast.makeText(user_member_info.this,
							"数据加载失败！", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		private InputMethodManager manager;
		private String BaseUrl;
		private String userid;
		
		/**
		 * Result holder for getJosn: rec_type 1 means rec_data holds the parsed array; 2, 3 and 4
		 * leave rec_data null.
		 */
		public class Return_Type 
	    {
	        public int rec_type;
	        public JSONArray rec_data ;
	        
	    }
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only RESULT_OK from the modify_info request is handled; the returned address and
			// coordinates replace the current ones, while name, phone and the other fields keep
			// their loaded values.
			switch (resultCode)
			{
			case RESULT_OK:
				switch(requestCode){//判断是从哪个子页面回来的
				case modify_info:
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
			// The application object must be a GlobalVar or the cast throws; getHost supplies the
			// base URL that request paths are appended to.
			GlobalVar appState = ((GlobalVar) getApplicationContext());
			BaseUrl = appState.getHost();
			// requestWindowFeature has to come before setContentView, so it is placed here.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.user_member_info);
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
			rec_id = intent.getStringExtra("rec_id");
			edt_name = (EditText) findViewById(R.id.lab_name);
			edt_address = (EditText) findViewById(R.id.lab_address);
			edt_phone = (EditText) findViewById(R.id.lab_phone);
			edt_card_no = (EditText) findViewById(R.id.lab_card_no);
			edt_address_desc = (EditText) findViewById(R.id.lab_address_desc);
			 
			manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
			
			Button btn = (Button) findViewById(R.id.b_finish);
			btn.setText("修改");
			// Passes the held field values, not the EditText text, with edit_flag 1 so the editor
			// pre-fills; pressed before a load finishes, it passes nulls.
			btn.setOnClickListener(new OnClickListener() {
	                       public void onClick(View v)  { 
	                	   Intent i = new Intent(user_member_info.this,   
	                	   user_member_input.class); 
	                	   Bundle bundle = new Bundle();
	                	   bundle.putString("edit_flag", "1");
	                	   bundle.putString("c_name", c_name);
	                	   bundle.putString("phone", phone);
	                	   bundle.putString("card_no", card_no);
	                	   bundle.putString("address", address);
	                	   bundle.putString("address_desc", address_desc);
	                	   bundle.putString("lat", lat);
	                	   bundle.putString("lng", lng);
	                	   i.putExtras(bundle);
	                	   startActivityForResult(i,modify_info);                 
	                	             
	                       } 
	                
	                   });
			pd1 = new ProgressDialog(this);
			pd1.setCancelable(true);
			pd1.setCanceledOnTouchOutside(false);
			// The dialog closes only by back press, since outside touches are ignored; cancelling
			// interrupts the loader so it posts nothing once its request returns.
			pd1.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {					

					if (myThread != null)
						myThread.interrupt();
					myThread = null;
				}
			});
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
			pd1.setMessage("正在加载数据,请稍候......");
			// The dialog is shown before load_data starts the thread, so whichever handler message
			// arrives finds it showing and dismisses it.
			pd1.show();
			load_data();
					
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
			// Interrupting lets a still-running loader skip its handler message, and dismissing
			// keeps the dialog from outliving the activity's window.
			if (myThread != null)  myThread.interrupt();
			if (pd1 != null)  pd1.dismiss();
			super.onDestroy();
		}
		
		/**
		 * Runs on the loader thread and blocks on the network. It rereads host and user id, then
		 * sends a GET to get_bill.php with the record key, the paging range, the date-time string
		 * da and a para value GlobalVar.MD5_url derives from the user id and da. rec_type reports
		 * the outcome: 1 parsed array, 2 body exactly 40024, 3 non-200 status, 4 any exception.
		 */
		public Return_Type getJosn(int from, int step,String f_user)
			{
				GlobalVar appState = ((GlobalVar) getApplicationContext());
				BaseUrl = appState.getHost();
				userid = appState.getUserId_2();
				 List<NameValuePair> params = new ArrayList<NameValuePair>();
		       	  params.add(new BasicNameValuePair("userid", userid +""));
		       	  params.add(new BasicNameValuePair("rec_id", rec_id));
		       	  params.add(new BasicNameValuePair("type","get_member_info"));
		       	  params.add(new BasicNameValuePair("from", Integer.toString(from)));
		       	  params.add(new BasicNameValuePair("to", Integer.toString(step))); 
		       	  String da = GlobalVar.get_date_time();
		       	  String para = GlobalVar.MD5_url(userid,da);
		      	  params.add(new BasicNameValuePair("para",para));
		      	  params.add(new BasicNameValuePair("da",da));
		       
		              Return_Type ret = new Return_Type();
		              
		                       String paramString, httpUrl;
		                       HttpClient httpclient = new DefaultHttpClient();
		                       try
		                       {
		                           paramString = URLEncodedUtils.format(params, "utf-8");
		                           httpUrl = BaseUrl + "get_bill.php?" + paramString;
		                           HttpGet httpRequest = new HttpGet(httpUrl);
		                           
		             		      // Connect timeout 15 s and read timeout 60 s; a timeout throws
		             		      // and ends as rec_type 4.
		             		      httpclient.getParams().setParameter(
		             							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		             			  httpclient.getParams().setParameter(
		             							CoreConnectionPNames.SO_TIMEOUT, 60000);

		                           HttpResponse httpResponse = httpclient.execute(httpRequest);
		                          
		                           if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
		                           {
		                               StringBuilder builder = new StringBuilder();
		                                BufferedReader bufferedReader = new BufferedReader(  
		                                       new InputStreamReader(httpResponse.getEntity()  
		                                               .getContent()));  
		                               // readLine drops line breaks, so a multi-line body is
		                               // joined into one string before it is compared and parsed.
		                               for (String s = bufferedReader.readLine(); s != null; s = bufferedReader  
		                                       .readLine()) {  
		                                   builder.append(s);  
		                               }  
		                               
		                               Log.i("cat", ">>>>>>" + builder.toString());
		                               // Exact comparison on the joined body; anything else, an
		                               // empty body included, goes to the JSON parser, and a parse
		                               // failure ends as rec_type 4.
		                               if (! builder.toString().equals("40024"))
		                               {
		                            	   
		                            	   JSONArray data = new JSONArray(builder.toString());
		                            	   ret.rec_type = 1;
		                            	   ret.rec_data =data;
		                            	   return ret;
		                               }
		                               else 
		                               {
		                            	   ret.rec_type = 2;
		                            	   ret.rec_data = null;
		                            	   return ret; 
		                               }
		                              
		                           }
		                           else
		                           {
		                        	   ret.rec_type = 3;
		                        	   ret.rec_data = null;
		                           }
		                       }
		                       catch (Exception e)
		                       {
		                    	   ret.rec_type = 4;
	                        	   ret.rec_data = null;
	                           }
		                       finally
		                       {
		                    	   // Runs on every path, the early returns included, and releases
		                    	   // the connections of the client built for this call.
		                    	   httpclient.getConnectionManager().shutdown();
		                       }
		             // Reached only after a non-200 status or an exception.
		             return ret;
			}
			
		public void load_data() 
			{
				
				// Each call builds a new thread and overwrites myThread, so cancel and onDestroy
				// interrupt only the latest one.
				myThread = new Thread() {         
				
					public void run() {
						// Prepares a Looper for this worker so Looper-bound objects can be created
						// on it; loop is never called, so nothing is dispatched here.
						Looper.prepare();
				
						try {
							Return_Type result = getJosn(fromLoad, LoadStep,filter_user);
							
							// An interrupt during the request, from cancelling the dialog or from
							// onDestroy, makes the thread drop the result without posting.
							if (!isInterrupted()) {
								if (result.rec_type == 1)
								{
									JSONObject obj;
	
									fromLoad += result.rec_data.length();
		
									// Every element overwrites the same fields, so with several
									// records the last one wins; a missing key makes getString
									// throw and the catch posts 4.
									for(int i=0;i<result.rec_data.length();i++){
										
								    obj = result.rec_data.getJSONObject(i);
										   c_name = obj.getString("cname");
										   phone = obj.getString("phone");
										   card_no = obj.getString("card_num");
										   address_desc = obj.getString("address_desc");
										   lat = obj.getString("lat");
										   lng = obj.getString("lng");
										   address = obj.getString("address");
									  	
										 }
									if (!isInterrupted()) 
									   {
						    	 
										 myHandler.sendEmptyMessage(0);
									   }
									
				
								}
							    else
							       myHandler.sendEmptyMessage(result.rec_type);
							}
							
						} catch (Exception e) {
							myHandler.sendEmptyMessage(4);
						} 	                 
					}  
				};
				
				myThread.start();	

		}
			
}
