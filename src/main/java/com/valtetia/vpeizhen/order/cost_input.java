/*
 * Collects an escort-visit booking (hospital, department, optional doctor, date, patient contact
 * details) and saves it on the server as a new order or as an edit of an existing record. onCreate
 * reads the host and city from the GlobalVar application object, copies prefill values from the
 * launching Intent into fields, wires picker fields to list activities started for a result, works
 * out the payable amount and finally calls set_value to fill the views. onActivityResult writes
 * each picker's reply into both the field and its EditText. Saving runs check_input on the UI
 * thread, then update_cost_info on a worker thread, which reports back through myHandler with code
 * 0, 1 or 2; a successful new order opens the payment screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.hospital.depart_list;
import com.valtetia.vpeizhen.hospital.doctor_list;
import com.valtetia.vpeizhen.hospital.hospital_list;
import com.valtetia.vpeizhen.member.user_member_list;
import com.valtetia.vpeizhen.navi.point_select;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class cost_input extends Activity{
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to know
	 * which picker replied, so each value must stay distinct.
	 */
	private static final int select_hos=1;
	private static final int select_dep=2;
	private static final int select_date=3;
	private static final int select_doctor=4;
	private static final int select_member=5;
	private static final int select_address=6;
	
	/**
	 * Progress dialog shown while saving; it is created near the end of onCreate, after the save
	 * button listener is set but before any click can reach it.
	 */
	private  ProgressDialog pd1;
	/**
	 * Interrupted and cleared when the progress dialog is cancelled; nothing shown here assigns
	 * it, so the cancel listener's null check guards that case.
	 */
	private  Thread myThread;
	
	private  EditText edt_hos;
	private  EditText edt_depart;
	private  EditText edt_doctor;
	private  EditText edt_date;
	
	private TextView lab_city;
	private TextView lab_reg;
	private TextView lab_title;
	private TextView lab_price;
	private TextView lab_money;
	
	
	private  EditText edt_name;
	private  EditText edt_phone;
	private  EditText edt_card_no;
	private  EditText edt_address;
	private  EditText edt_address_desc;
	private  EditText edt_memo;

	/**
	 * Used by onTouchEvent to hide the soft keyboard.
	 */
	private  InputMethodManager manager;		

	
	private  String userid;
	/**
	 * Written nowhere else in this class.
	 */
	String  uno="";
	ProgressDialog  pd =null;
	
    
    private  String hos_id;
    private  String hos_name="";
    private  String dep_id;
    private  String dep_name;
    private  String doctor_id;
    private  String doctor_name;
    private  String start_time;
    
    private  String c_name;
    private  String phone;
    private  String card_no;
    private  String address;
    private  String address_desc;
    private  String memo;
    private  String lat;
    private  String lng;
    private  String unit;
    
    private  String city_id="";
    private  String city_name="";
    private  String reg="";
    /**
     * Holds "是" or "否" from need_reg; it is shown in lab_reg and sent to the server as hos_reg.
     */
    private  String reg_flag="";
    
    private  String type_id;
    private  String need_doctor;
    private  String need_reg;
    
    private  String serviceid;
    private  String rec_id;
    /**
     * "0" means a new order and anything else an edit; it selects the request type, the discount
     * display and whether the payment screen follows a save.
     */
    private  String edit_flag;
    
    private  String money;
    private  String title;
    private  String discount;
    /**
     * Amount sent to the server and to the payment screen; starts as money and is replaced only
     * when a discount is applied successfully in onCreate.
     */
    private  String real_pay;
	
    private  String BaseUrl;
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    
		// Cancelled pickers are ignored, so the fields keep their earlier values.
		if (resultCode == RESULT_OK) {
	            switch (requestCode) {
	        		case select_hos:
	        		hos_id = data.getStringExtra("hos_id");
	 				hos_name = data.getStringExtra("hos_name");
	 				edt_hos.setText(hos_name);
	 				break; 
	        		case select_dep: 
	        		dep_id = data.getStringExtra("dep_id");
	 				dep_name = data.getStringExtra("dep_name");
	 				edt_depart.setText(dep_name);
	 				break;
	 				case select_date: 
	 				start_time = data.getStringExtra("start_date");
	 				edt_date.setText(start_time);
	 				break; 	
	        		case select_doctor:
	        		doctor_id = data.getStringExtra("doctor_id");
	 				doctor_name = data.getStringExtra("doctor_name");
	 				edt_doctor.setText(doctor_name);
	 				break; 
	 				// A chosen member fills all patient fields and the map coordinates at once,
	 				// replacing any address picked before.
	 				case select_member:
	 	        		c_name = data.getStringExtra("c_name");
	 	        		phone = data.getStringExtra("phone");
	 	        		card_no = data.getStringExtra("card_no");
	 	        		address = data.getStringExtra("address");
	 	        		address_desc = data.getStringExtra("address_desc");
	 	        		lat = data.getStringExtra("lat");
	 	        		lng = data.getStringExtra("lng");
	 	        		edt_name.setText(c_name);
	 	        		edt_phone.setText(phone);
	 	        		edt_card_no.setText(card_no);
	 	        		edt_address.setText(address);
	 	        		edt_address_desc.setText(address_desc);
	 	        		break; 	
	 				// A new address from the map picker also replaces the coordinates, keeping lat
	 				// and lng matched to the shown address.
	 				case select_address:
	 	        		address = data.getStringExtra("address");
	 	        		lat = data.getStringExtra("lat");
	 	        		lng = data.getStringExtra("lng");
	 	        		edt_address.setText(address);
	 	        		break; 	        		
	            }
	        } 
	 }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The application object is expected to be a GlobalVar subclass; BaseUrl and the city are
        // read once here and used by later requests.
        GlobalVar appState = ((GlobalVar)getApplicationContext());
        BaseUrl=appState.getHost();
        city_id=appState.getCityId();
    	city_name=appState.getCityName();
        
    	
        // Must precede setContentView, as the title feature can only be requested before content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cost_input);
	    
        //返回前一界面****************************************************
	    ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
	    btnBack.setOnClickListener(new ImageButton.OnClickListener() { 
        	
        	@Override
        	public void onClick(View view) {  
              finish();
        	}
        }); 
	    
	    TextView appTitle = (TextView) findViewById(R.id.tvTop);
		appTitle.setText("陪诊登记"); 
		
		// These defaults are overwritten moments later by the Intent values below, except where
		// that step is skipped.
		doctor_name="";
	    doctor_id="";
	    lat="";
	    lng="";
		//********************************************************************************
		//接收传来的数据
		Intent intent = this.getIntent();
        // Each extra passes through trimStr, and later code calls equals and isEmpty on these
        // fields directly.
        rec_id=appState.trimStr(intent.getStringExtra("rec_id"));
		
        hos_id=appState.trimStr(intent.getStringExtra("hos_id"));
        hos_name=appState.trimStr(intent.getStringExtra("hos_name"));
        
        dep_id=appState.trimStr(intent.getStringExtra("dep_id"));
        dep_name=appState.trimStr(intent.getStringExtra("dep_name"));
        
        doctor_id=appState.trimStr(intent.getStringExtra("doctor_id"));
        doctor_name=appState.trimStr(intent.getStringExtra("doctor_name"));
        
        start_time=appState.trimStr(intent.getStringExtra("start_time"));
        
        c_name=appState.trimStr(intent.getStringExtra("c_name"));
        phone=appState.trimStr(intent.getStringExtra("phone"));
        card_no=appState.trimStr(intent.getStringExtra("card_no"));
        address=appState.trimStr(intent.getStringExtra("address"));
        address_desc=appState.trimStr(intent.getStringExtra("address_desc"));
        memo=appState.trimStr(intent.getStringExtra("memo"));
        
        type_id=appState.trimStr(intent.getStringExtra("type_id"));
        need_doctor=appState.trimStr(intent.getStringExtra("need_doctor"));
        need_reg=appState.trimStr(intent.getStringExtra("need_reg"));
        
        edit_flag=appState.trimStr(intent.getStringExtra("edit_flag"));
        money=appState.trimStr(intent.getStringExtra("money"));
        
        title=appState.trimStr(intent.getStringExtra("title"));
        unit=appState.trimStr(intent.getStringExtra("unit"));
        discount=appState.trimStr(intent.getStringExtra("discount"));
		//******************************************************
        lab_city=(TextView)findViewById(R.id.txt_city);
        lab_city.setText(city_name);
        
        lab_reg=(TextView)findViewById(R.id.txt_reg);
        // Only the exact string "1" counts as needing registration; any other value shows "否".
        if(need_reg.equals("1")){
        	reg_flag="是";
        }else{
        	reg_flag="否";
        }
        lab_reg.setText(reg_flag);
        
    	edt_hos=(EditText)findViewById(R.id.edt_hos);   
	    // TYPE_NULL keeps the soft keyboard from opening, so the field acts only as a button that
	    // launches the hospital picker.
	    edt_hos.setInputType(InputType.TYPE_NULL); 
	    
        edt_hos.setOnTouchListener(new Button.OnTouchListener() { 
	    	 public boolean  onTouch(View view, MotionEvent event) { 
			 int action = event.getAction(); 
			 if (action == MotionEvent.ACTION_DOWN){		
				Intent i=new Intent(cost_input.this,hospital_list.class); 
				Bundle bundle = new Bundle(); 
				bundle.putString("city_id", city_id);
				bundle.putString("main_select_type", "0");
						
				i.putExtras(bundle);
				startActivityForResult(i,select_hos);
			 }
			 
			 // Returning false lets the EditText still handle the touch normally after the picker
			 // is launched.
			 return false;		
	    	 }		
	    }); 
    	
    	edt_depart=(EditText)findViewById(R.id.edt_depart);
    	edt_depart.setInputType(InputType.TYPE_NULL); 
    	
        edt_depart.setOnTouchListener(new Button.OnTouchListener() { 
	    	 public boolean  onTouch(View view, MotionEvent event) { 
			 int action = event.getAction(); 
			 if (action == MotionEvent.ACTION_DOWN){	
				 // The department list needs a hospital id, so the picker opens only after a
				 // hospital name is set.
				 if(!hos_name.isEmpty()){
					Intent i=new Intent(cost_input.this,depart_list.class); 
					Bundle bundle = new Bundle(); 
					
					bundle.putString("hos_id", hos_id);
					bundle.putString("main_select_type", "0");
					
					i.putExtras(bundle);
					startActivityForResult(i,select_dep); 
				 }else{
					 Toast.makeText(getApplicationContext(), "请先选择医院！", Toast.LENGTH_SHORT).show(); 
				 }	    	 
			 }
			 
			 return false;		
	    	 }		
	    }); 
    		    
    	    edt_doctor=(EditText)findViewById(R.id.edt_doctor); 
    	    edt_doctor.setInputType(InputType.TYPE_NULL);
        
    	    edt_doctor.setOnTouchListener(new Button.OnTouchListener() { 
    		public boolean  onTouch(View view, MotionEvent event) { 
    			int action = event.getAction(); 
    			if (action == MotionEvent.ACTION_DOWN){		
    				// Only the hospital is checked here; dep_id is passed as is, even if no
    				// department has been chosen yet.
    				if(!hos_name.isEmpty()){
    					Intent i=new Intent(cost_input.this,doctor_list.class); 
    					Bundle bundle = new Bundle(); 
    					
    					bundle.putString("hos_id", hos_id);
    					bundle.putString("dep_id", dep_id);
    					bundle.putString("main_select_type", "0");
    					
    					i.putExtras(bundle);
    					startActivityForResult(i,select_doctor); 
    				 }else{
    					 Toast.makeText(getApplicationContext(), "请先选择医院和科室！", Toast.LENGTH_SHORT).show(); 
    				 }	    	 
    			}
			 
    			return false;		
    		}		
    	}); 
    		    
    	edt_date=(EditText)findViewById(R.id.edt_date);   
	    
        // Unlike the other pickers this field keeps its input type; select_date toggles it before
        // showing the dialog.
        edt_date.setOnTouchListener(new Button.OnTouchListener() { 
	    	 public boolean  onTouch(View view, MotionEvent event) { 
			 int action = event.getAction(); 
			 if (action == MotionEvent.ACTION_DOWN){	 
				select_date();
			 }
			 
			 return false;		
	    	 }		
	    });    
        
        //看病专家-------------------------------------
    	LinearLayout line_doctor=(LinearLayout)findViewById(R.id.line_doctor);
		// The doctor row is shown only when need_doctor is exactly "1"; hidden rows still send
		// doctor_id, which then stays at its prefill value.
		if(need_doctor.equals("1")){
			line_doctor.setVisibility(View.VISIBLE);
		}else{
			line_doctor.setVisibility(View.GONE);
		}
    		    
    	edt_name=(EditText)findViewById(R.id.edt_name); 
    	edt_phone=(EditText)findViewById(R.id.edt_phone); 
	    edt_card_no=(EditText)findViewById(R.id.edt_card_no); 
	    edt_address=(EditText)findViewById(R.id.edt_address); 
	    
	    edt_address.setInputType(InputType.TYPE_NULL); 
        edt_address.setOnTouchListener(new Button.OnTouchListener() { 
	    	 public boolean  onTouch(View view, MotionEvent event) { 
			 int action = event.getAction(); 
			 if (action == MotionEvent.ACTION_DOWN){		
				// The bundle is empty; point_select gets no starting data.
				Intent i=new Intent(cost_input.this,point_select.class); 
				Bundle bundle = new Bundle(); 
				i.putExtras(bundle);
				startActivityForResult(i,select_address);
			 }
			 return false;		
	    	 }		
	    });
	    
	    edt_address_desc=(EditText)findViewById(R.id.edt_address_desc); 
	    edt_memo=(EditText)findViewById(R.id.edt_memo); 
	    
	    lab_title=(TextView)findViewById(R.id.lab_title);
	    lab_title.setText("套餐："+title);
	    
	    lab_price=(TextView)findViewById(R.id.lab_price);
	    lab_price.setText(money+" 元/"+unit);
	    
	    lab_money=(TextView)findViewById(R.id.lab_money);
	    real_pay=money;
	    // Edits display the stored amount as is, with no discount applied again.
	    if(edit_flag.equals("1")){
	    	lab_money.setText("实际支付："+real_pay+"元");
	    }else{
	    	// A discount value of "1" means full price.
	    	if(discount.equals("1")){//没有打折
	    		lab_money.setText("实际支付："+real_pay+"元");
	    	}else{//有打折
	    		try{
	    	    	// The discount is a fraction shown in tenths, e.g. "0.8" becomes "8.0" and the
	    	    	// label reads 8.0折.
	    	    	String dis_temp= Double.toString(Double.valueOf(discount)*10);
	    	    	String temp="折扣："+dis_temp+"折优惠";
	    			// With money "150" and discount "0.8", tt is about 120.0 and real_pay becomes
	    			// "120"; DecimalFormat("0") rounds to a whole number, half to even.
	    			double tt=Double.valueOf(discount)*Double.valueOf(money);
	    			real_pay=Integer.toString(Integer.parseInt(new DecimalFormat("0")
	    								.format(tt)));
	    			lab_money.setText(temp+"  实际支付："+real_pay+"元");
	    		}catch(Exception e1){	
	    		}
	    	}    	
	    }
	    
	    //信息带入***
	    Button btn_select=(Button)findViewById(R.id.btn_select);
	    btn_select.setOnClickListener(new ImageButton.OnClickListener() { 
        	@Override
        	public void onClick(View view) { 
        		Intent i=new Intent(cost_input.this,user_member_list.class); 
				Bundle bundle = new Bundle(); 
				
				bundle.putString("select_member", "1");
				
				i.putExtras(bundle);
				// The reply arrives in onActivityResult under select_member and fills the patient
				// fields.
				startActivityForResult(i,select_member);
        	}
        });     
	    
	    manager=(InputMethodManager)this.getSystemService(this.INPUT_METHOD_SERVICE); 
	    
	    //提交数据****************************************************
	    Button btn_finish=(Button)findViewById(R.id.b_finish);
	    btn_finish.setText("保存");
        
        btn_finish.setOnClickListener(new ImageButton.OnClickListener() { 
        	
        	@Override
        	public void onClick(View view) {  
				 // check_input already shows a specific message for the first missing field, so
				 // this longer toast appears after it.
				 if(!check_input()){
					 Toast.makeText(cost_input.this, "请填写完整 陪诊信息！", Toast.LENGTH_LONG).show();
						}else{
							
							 pd1.setMessage("正在保存数据,请稍候......");
								 pd1.show();
							 // The dialog is shown before the thread starts, and every result code
							 // in myHandler dismisses it again.
							 update_cost_info(); 						
							}	 
        	         }    	
    	 });   	    
        
        pd1 = new ProgressDialog(this);
        // Back cancels the dialog and, through the listener below, interrupts myThread if one is
        // set; a touch outside does not.
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener(){   

            @Override   
            public void onCancel(DialogInterface dialog) {
                if(myThread!=null)
                	myThread.interrupt();
                myThread = null;   
            }   
        });
        
        
		// Runs last because it needs every EditText looked up above and all Intent values already
		// read.
		set_value();	    
	}	
	
	/**
	 * Checks fields in a fixed order: hospital, department, date, name, phone; it stops at the
	 * first empty one, shows its message and returns false. Optional fields are copied from their
	 * views only when every required one is filled. The date is checked through start_time, not
	 * through the text of edt_date.
	 */
	private boolean check_input(){
		boolean flag=false;
		
		hos_name=edt_hos.getText().toString();
	    if(hos_name.equals("")){
	    	Toast.makeText(this, "请选择医院！", Toast.LENGTH_LONG).show();
	    }else{
	    	dep_name=edt_depart.getText().toString();
	    	if(dep_name.equals("")){
	    		Toast.makeText(this, "请选择科室！", Toast.LENGTH_LONG).show();
	    	}else{
	    		if(start_time.equals("")){
		    		Toast.makeText(this, "请选择看病时间！", Toast.LENGTH_LONG).show();
		    	}else{	    		
		    		c_name=edt_name.getText().toString();
			    	if(c_name.equals("")){
			    		Toast.makeText(this, "请填写看病人姓名！", Toast.LENGTH_LONG).show();
			    	}else{
			    		phone=edt_phone.getText().toString();
				    	if(phone.equals("")){
				    		Toast.makeText(this, "请填写联系电话 ！", Toast.LENGTH_LONG).show();
				    	}else{		
				    		flag=true;
				    		card_no=edt_card_no.getText().toString();
				    		address=edt_address.getText().toString();
				    		address_desc=edt_address_desc.getText().toString();
				    		memo=edt_memo.getText().toString();
				    	}
			    	}
		    	}
	    	}
	    }
		return flag;
	}
	
	/**
	 * Builds a GET request with every form field, sends it on a new thread and reports back
	 * through myHandler: 0 when the JSON Tag equals "20010", 1 for any other Tag, 2 when the user
	 * id or host is missing or when any step throws.
	 */
	public void update_cost_info() {
        new Thread() {
			@Override
			public void run() {
				// Gives this worker thread its own Looper; it is never started with Looper.loop.
				Looper.prepare();
                
				String tag1="20010";
				
                GlobalVar appState = ((GlobalVar)getApplicationContext());
                
                userid=appState.getUserId_2();
			    
			    String Url  =appState.getHost();
				 // The check uses BaseUrl from onCreate, while the request below uses Url read
				 // again from the application.
				 if (userid == null || userid.equals("") || BaseUrl.equals("")) {
					myHandler.sendEmptyMessage(2);
				}
				else{					
					List <NameValuePair> params = new ArrayList <NameValuePair>();  

					params.add(new BasicNameValuePair("userid",userid+""));
					
					params.add(new BasicNameValuePair("type_id",type_id));
					params.add(new BasicNameValuePair("city_id",city_id));
					params.add(new BasicNameValuePair("hos_reg", reg_flag)); 
					
					params.add(new BasicNameValuePair("hos_id",hos_id));
					params.add(new BasicNameValuePair("dep_id",dep_id));
					params.add(new BasicNameValuePair("start_time",start_time));
					
					params.add(new BasicNameValuePair("doctor_id",doctor_id));
					params.add(new BasicNameValuePair("c_name",c_name));
					params.add(new BasicNameValuePair("phone",phone)); 
					
					params.add(new BasicNameValuePair("card_num",card_no)); 
					params.add(new BasicNameValuePair("address",address));
					params.add(new BasicNameValuePair("address_desc",address_desc));
					
					params.add(new BasicNameValuePair("memo",memo));
					params.add(new BasicNameValuePair("money",real_pay));
					params.add(new BasicNameValuePair("unit",unit));
					params.add(new BasicNameValuePair("lat",lat));
					params.add(new BasicNameValuePair("lng",lng));
					
					// Only "0" issues a new order; any other edit_flag updates the record named by
					// rec_id.
					if(edit_flag.equals("0")){
						params.add(new BasicNameValuePair("type","issue")); 
					}else{
						params.add(new BasicNameValuePair("type","update_rec")); 
						params.add(new BasicNameValuePair("rec_id",rec_id));
					}
					
					// da is the current date-time string from GlobalVar, and para is derived from
					// userid and da by MD5_url; both travel with the request.
					String da=GlobalVar.get_date_time();
					String para=GlobalVar.MD5_url(userid,da);
					
					params.add(new BasicNameValuePair("para",para));
					params.add(new BasicNameValuePair("da",da));

					try {  
					  // All pairs are percent-encoded as UTF-8 into the query string, so values
					  // with Chinese text or spaces reach the server intact.
					  String paramString= URLEncodedUtils.format(params, "utf-8");   
					  
					  String httpUrl=Url+"cost_issue.php?"+paramString;
					  
					  HttpGet httpRequest = new HttpGet(httpUrl);  
					  
					  HttpClient httpclient = new DefaultHttpClient();  
					  httpclient.getParams().setParameter(  
					           CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);  
					  httpclient.getParams().setParameter(  
					           CoreConnectionPNames.SO_TIMEOUT, 60000); 
					 
					  HttpResponse httpResponse = httpclient.execute(httpRequest);  
					 
					  StringBuilder builder =new StringBuilder();
					  BufferedReader bufferedReader = 
					  new BufferedReader(new InputStreamReader(httpResponse.getEntity()
							  		.getContent()));
					  // Lines are joined with no separator, which is enough for a JSON body.
					  for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine())
					  {
					    builder.append(s);		    
					  }
					  
					  Log.i("cat", ">>>>>>"+builder.toString());	
					  JSONObject jsonObject = new  JSONObject(builder.toString()); 
					  
					  String reValue = jsonObject.getString("Tag");		
	                  
					  if(reValue.equals(tag1)){ 
	                	  // Only a new order returns serviceid and rec_id; call_pay_confirm needs
	                	  // both, while an edit keeps its existing rec_id.
	                	  if(edit_flag.equals("0")){
	                		  serviceid=jsonObject.getString("serviceid");
	                		  rec_id=jsonObject.getString("rec_id");
	                	  }	
	                      myHandler.sendEmptyMessage(0);
					  }else{		  
							myHandler.sendEmptyMessage(1);
					  }
					  
					}catch(Exception e1){  
						 e1.printStackTrace();		 
						 myHandler.sendEmptyMessage(2);  
					}
				}			
			}
        }.start();
    }
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		// A press on the activity's background hides the soft keyboard for whichever view holds
		// focus; both null checks are needed because the focus or its window may be absent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {  
			if (cost_input.this.getCurrentFocus() != null && cost_input.this.getCurrentFocus().getWindowToken() != null) {  
				manager.hideSoftInputFromWindow(cost_input.this.getCurrentFocus()  
				           .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
		       }  
		 }  
		return super.onTouchEvent(event);  
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread because it is created while the activity is built there, so it can
	 * dismiss dialogs and show toasts for the worker thread.
	 */
	Handler  myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
				case 0:
				if(pd1!=null){
					pd1.dismiss();
				}
				
				if(edit_flag.equals("0")){//新建
					Toast.makeText(getApplicationContext(), "陪诊预约成功！", Toast.LENGTH_SHORT).show(); 
					// Opens the payment screen before finish, so the user lands on payment and not
					// on the screen that launched this form.
					call_pay_confirm();
				}else{
					Toast.makeText(getApplicationContext(), "陪诊单修改成功！", Toast.LENGTH_SHORT).show(); 
				}
				finish();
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
				Toast.makeText(cost_input.this, "网络连接错误！",Toast.LENGTH_LONG).show(); 
				break;
				
				// No code in this class sends message 3.
				case 3:
				if(pd1!=null){
					pd1.dismiss();
				}
				Toast.makeText(cost_input.this, "请输入完整信息！",Toast.LENGTH_LONG).show(); 
				break;
			}					
			super.handleMessage(msg);
		}
	};
	
	//日期控件===========================================================================
	private  void select_date(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		View view = View.inflate(this, R.layout.date_time_dialog, null); 
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker); 
		   
		builder.setView(view); 
		   
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
				  		cal.get(Calendar.DAY_OF_MONTH), null);
		
		// Setting TYPE_NULL and then restoring the saved type, then moving the cursor to the end,
		// leaves the field's typing behaviour as it was.
		int inType = edt_date.getInputType();        
		edt_date.setInputType(InputType.TYPE_NULL);        
		edt_date.setInputType(inType); 
		edt_date.setSelection(edt_date.getText().length());             
		         
		builder.setTitle("选取就医时间"); 
		
		builder.setPositiveButton("确  定", new AlertDialog.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						StringBuffer sb = new StringBuffer(); 
						String month;
						// DatePicker months are zero-based, so 1 is added; month index 2 becomes
						// "03" and day 5 becomes "05", giving a year-03-05 date.
						if(datePicker.getMonth() + 1<10){
							month="0"+String.valueOf(datePicker.getMonth() + 1);
						}else{
							month=String.valueOf(datePicker.getMonth() + 1);
						}
						
						String da;
						if(datePicker.getDayOfMonth()<10){
							da="0"+String.valueOf(datePicker.getDayOfMonth());
						}else{
							da=String.valueOf(datePicker.getDayOfMonth());
						}
						// start_time holds only the date that is sent to the server, while the
						// field also shows the weekday from getWeek.
						start_time=new StringBuilder(). 
					    			append(datePicker.getYear()).append("-"). 
					    			append(month).append("-").append(da).toString(); 
						
						GlobalVar appState = ((GlobalVar)getApplicationContext());
                        String str=appState.getWeek(start_time);
                        str=start_time+"  "+str;
						edt_date.setText(str);
						dialog.cancel(); 
					}

				}).setNegativeButton("取消", null).create().show();
	}
	
	/**
	 * Fills the views from the Intent values read in onCreate; with a new order most of them are
	 * whatever trimStr returned for a missing extra.
	 */
	private void set_value(){
	    edt_hos.setText(hos_name);
	    edt_depart.setText(dep_name);
	    // The later unconditional setText on edt_doctor fills the field even when the doctor row
	    // is hidden.
	    if(need_doctor.equals("1")){
	    	edt_doctor.setText(doctor_name);
	    }
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		String str=appState.getWeek(start_time);
		edt_date.setText(start_time+"  "+str);
		
	    edt_hos.setText(hos_name);
	    edt_depart.setText(dep_name);
	    edt_doctor.setText(doctor_name);
	    edt_name.setText(c_name);
	    edt_phone.setText(phone);
	    edt_card_no.setText(card_no);
	    edt_address.setText(address);
	    edt_address_desc.setText(address_desc);
	    edt_memo.setText(memo);
	}
	
	/**
	 * Passes the order title, the server's serviceid and rec_id and the payable amount to
	 * pay_confirm; "from_form" tells that screen where the call came from.
	 */
	private void call_pay_confirm(){
		
		Intent i=new Intent(this,pay_confirm.class); 
		Bundle bundle = new Bundle(); 
		
		bundle.putString("order_title", title);
		bundle.putString("serviceid", serviceid);
		bundle.putString("pay_money", real_pay);
		bundle.putString("rec_id", rec_id);
		bundle.putString("from_form", "from_form");
		
		i.putExtras(bundle);
		startActivity(i);
	}
}
