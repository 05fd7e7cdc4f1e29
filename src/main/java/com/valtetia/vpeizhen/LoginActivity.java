/*
 * Login screen that takes credentials from the form or from saved preferences and checks them on a
 * worker thread. The password goes through GlobalVar.MD5 three times and is sent with the user id
 * in an HTTP GET to the host's Login.php. The JSON reply's Tag picks the result, and the worker
 * posts codes 0 to 3 to myHandler, which updates the progress dialog or shows a toast on the main
 * thread. On success it rewrites the local user table, saves the id and the DES-encrypted
 * password, and opens MainTabActivity. A launch intent with a userid fills in that id and skips
 * auto-login; otherwise saved settings are loaded and login may start by itself.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.DBHelper;
import com.valtetia.vpeizhen.base.Des;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.system.RegActivity;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private EditText etPass;
	private String loginUser;
    private String loginPass,rember;
	private Thread myThread;
	private String BaseUrl;
	private TextView mTextView;
	
	private GlobalVar appState;
	private Toast toast;
	ProgressDialog pd;
	private ProgressDialog pd1;
	private String headpic;
	private String regdate;

	/**
	 * The handler is created while the activity is built on the main thread, so handleMessage can
	 * touch pd1 and toasts while the worker only sends integer codes.
	 */
	Handler myHandler = new Handler() {  
	     public void handleMessage(Message msg) {   
	          switch (msg.what) { 
	          // Codes 0 and 1 show the same text and leave the dialog open; the activity is about
	          // to finish on that path.
	          case 0:
	        	  pd1.setMessage("登录成功，正在更新本地数据......");
	        	  break;
	        	  
	          case 1:
	        	  pd1.setMessage("登录成功，正在更新本地数据......");
	        	  break;
	          case 2:
	        	  // Codes 2 and 3 close the dialog before the toast so the message isn't hidden
	        	  // behind it.
	        	  pd1.dismiss();
	        	  toast = Toast.makeText(LoginActivity.this, "用户还没有通过审核，请等待！", Toast.LENGTH_LONG);
					//显示toast信息  
	        	  	toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show(); 
					break;
					
	          case 3:
	        	  pd1.dismiss();
					toast = Toast.makeText(LoginActivity.this, "用户名或密码错误！", Toast.LENGTH_LONG);
					//显示toast信息  
	        	    toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show(); 
					break;
	          
				}
		            // Codes outside 0 to 3 fall through to the default handling.
		            super.handleMessage(msg);   
		       }   
	};
	
	   
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        appState = ((GlobalVar)getApplicationContext());
        BaseUrl = appState.getHost();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        mTextView = (TextView) findViewById(R.id.tvTop);
        mTextView.setText("V陪诊护士版登录");
        Button bfinish = (Button)findViewById(R.id.b_finish);
        bfinish.setVisibility(View.GONE);

        Button btn_login_submit=(Button)findViewById(R.id.btnLogin);

        pd1 = new ProgressDialog(LoginActivity.this);
        // Cancelling is allowed, but touching outside the dialog is not.
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Interrupting marks the worker; the worker checks that mark only after checkUser
				// returns and then drops the reply, so a cancelled attempt sends no code.
				if (myThread!=null) {
					myThread.interrupt();
				}
				myThread = null;
			}
		});
        
        etPass = (EditText)findViewById(R.id.etPwd);  
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0); 
    
        btn_login_submit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				appState = ((GlobalVar)getApplicationContext());
				if(appState.isNetConnected())
				{
					EditText etUid = (EditText)findViewById(R.id.etUid);
					EditText etPass = (EditText)findViewById(R.id.etPwd);
		        
					// Both fields are trimmed, so input made only of spaces counts as empty and
					// fails the checks below.
					loginUser = etUid.getEditableText().toString().trim();
					String temp=etPass.getEditableText().toString().trim();
					
					if (loginUser.equals("")) {
						Toast.makeText(LoginActivity.this, "请输入正确的用户名！", Toast.LENGTH_LONG).show();
					}else if(temp.equals("")){
						Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_LONG).show();
					}else{
						etPass.clearFocus();
						etUid.clearFocus();
						pd1.setMessage("正在连接服务器,请稍候......");
						pd1.show();
				
						// loginPass is set only after both checks pass, so login() never starts
						// with an empty form field.
						loginPass = temp;
						login();
					}
				} else {
					Toast.makeText(getApplicationContext(), "连接服务器出错，请检查网络连接！!", Toast.LENGTH_SHORT).show();
				}
			}
        });
               
        Button btn_reg = (Button)findViewById(R.id.btnReg);
        btn_reg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(LoginActivity.this,RegActivity.class);
				startActivity(intent);	
				finish();
			}
		});
        
        Button btn_login_pass = (Button)findViewById(R.id.btnpass);
        btn_login_pass.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,password_forget.class);
				startActivity(intent);
			}
		});                
                           
        ImageButton ib = (ImageButton)findViewById(R.id.ib_top);
        ib.setVisibility(View.GONE);   
             
        // Any userid extra fills in the id and clears the password field; only when it trims to
        // empty are saved settings read and auto-login tried.
        Intent i = getIntent();
        loginUser= i.getStringExtra("userid");	 
        loginUser=appState.trimStr(loginUser);
      
        if(!loginUser.equals("")){     	
        	EditText etUid = (EditText)findViewById(R.id.etUid);
        	etUid.setText(loginUser);
        	EditText etPass = (EditText)findViewById(R.id.etPwd);
        	etPass.setText("");       
        }else{
        	read_user_setting();
        	auto_login();	
        }
        
    }
    
public void login(){
	 // Each call starts a new thread and replaces myThread, so the cancel listener can interrupt
	 // only the latest attempt.
	 myThread = new  Thread(){  
	        public void run(){  
	             Looper.prepare(); 
	        	 try {			 
					String temp_pass=loginPass;
					// The plain text in loginPass is left as is because write_user_setting stores
					// it encrypted after success; only the triple hash, e.g. MD5(MD5(MD5("abc"))),
					// is sent.
					temp_pass=GlobalVar.MD5(GlobalVar.MD5(GlobalVar.MD5(temp_pass)));

			       JSONObject rec=checkUser(loginUser, temp_pass,BaseUrl);
					if (!this.isInterrupted()) {
						if (rec!=null) {
						// A reply without Tag throws JSONException, which the catch below turns
						// into code 3.
						String temp=rec.getString("Tag");
						if (temp.equals("20010")) {
							GlobalVar appState = ((GlobalVar)getApplicationContext());
							appState.setUserId(loginUser);
							rember = "1";
		
							// The dialog text changes before the slower steps: the database
							// rewrite, saving settings and starting the next screen.
							myHandler.sendEmptyMessage(0);
							regdate = rec.getString("regdate");
							 headpic = rec.getString("headpic");
							 refresh_local_database(loginUser, rec.getString("username"), rec.getString("sex"), rec.getString("telephone"), headpic);
							 // Runs on the worker thread after regdate and headpic are set above,
							 // because write_user_setting saves those fields too.
							 write_user_setting(loginUser, loginPass,rember);
							 
						   	Intent intent = new Intent(LoginActivity.this, MainTabActivity.class);
							startActivity(intent);	
							myHandler.sendEmptyMessage(1);
							finish();	
						} else if (temp.equals("20011")) {
							myHandler.sendEmptyMessage(2);
						} 
						else if(temp.equals("40024")||temp.equals("40023"))
						{
							// Any other Tag sends no code, so the dialog stays up until the user
							// cancels it.
							myHandler.sendEmptyMessage(3);
						}
					}
					else {
						// A null reply (network, HTTP or JSON failure in checkUser) is reported
						// with the wrong-credentials toast.
						myHandler.sendEmptyMessage(3);
					}
				}
	        	 }
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception, such as a success reply missing regdate or headpic, also ends
					// as code 3.
					myHandler.sendEmptyMessage(3);
				}
	        }  
	 }; 
	 myThread.start();    
}

public void auto_login(){
	// Needs both a saved id and a password that decrypted to non-empty text; otherwise the form
	// stays filled for manual login.
	if (!loginUser.equals("")&&!loginPass.equals("")) {
		pd1.setMessage("正在自动登录,请稍候......");
		pd1.show();

		login();
	}
}

public void write_user_setting(String uid,String pwd,String rember){
	// If encryption fails no password is stored
	String enc_pass="";
	try
    {
		enc_pass=Des.encryptDES(pwd,"YOUR_KEY");
    } 
    catch(Exception e){}
	// Writes to the default preferences, which Welcome and read_user_setting read back under the
	// same keys.
	SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor editor= sp.edit();
	editor.putString("uid",uid);
	editor.putString("pwd",enc_pass);
	editor.putString("rember",rember);
	// regdate and headpic are the fields set by the last successful login; they are null if no
	// login has set them.
	editor.putString("regdate", regdate);
	editor.putString("headpic", headpic);
	// commit writes synchronously; here it runs on the login worker thread, and its result is not
	// checked.
	editor.commit();  
}

/**
 * Fills the form from the saved settings and leaves loginPass decrypted for auto_login; if
 * decryption throws, loginPass becomes empty, so auto_login does nothing.
 */
public void read_user_setting(){
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	loginUser= sp.getString("uid","");
	loginPass=sp.getString("pwd", "");
	// Reads rember back with default "0"; login sets it to "1" on success.
	rember=sp.getString("rember", "0");
	try
    {
		EditText etUid = (EditText)findViewById(R.id.etUid);
		etUid.setText(loginUser);
    	loginPass=Des.decryptDES(loginPass, "YOUR_KEY");
    	if(loginUser!=""){
    		EditText etPass = (EditText)findViewById(R.id.etPwd);
    		etPass.setText(loginPass);
    	}
    	
       } 
    catch(Exception e)
    {
    	loginPass="";
        e.printStackTrace();
    }
}

/**
 * Builds the nurse_login request: userid, the hashed password as msgs, and para from
 * GlobalVar.MD5_url over the user id and the timestamp da, with da sent beside it. It returns the
 * parsed reply or null on any failure, including a body that isn't JSON. It makes a blocking
 * network call, so callers run it off the main thread.
 */
public JSONObject checkUser(String user, String pass,String Url)
{
	List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	NameValuePair par=null;
	par = new BasicNameValuePair("userid", user);
	params.add(par); 
	par = new BasicNameValuePair("msgs", pass);
	params.add(par); 
	par=new BasicNameValuePair("type", "nurse_login");
	params.add(par);
	
	String da=GlobalVar.get_date_time();
	String para=GlobalVar.MD5_url(user,da);
	par=new BasicNameValuePair("para", para);
	params.add(par);
	par=new BasicNameValuePair("da", da);
	params.add(par);
		
	try{	 
	// Encodes the values as UTF-8 URL parameters, so spaces and non-ASCII ids are escaped in the
	// query string.
	String paramString = URLEncodedUtils.format(params, "utf-8");
	 
	String httpUrl=Url+"Login.php?"+paramString;
	
	// The query string carries the password hash, so only the endpoint is logged
	Log.i("cat",">>>>>>"+Url+"Login.php");

	HttpGet httpRequest = new HttpGet(httpUrl);

	HttpClient httpclient = new DefaultHttpClient();
	// The connection may take up to 25 seconds to open and each read may wait up to 60 seconds.
	httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);  
	httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);  
	HttpResponse httpResponse = httpclient.execute(httpRequest);

	StringBuilder builder = new StringBuilder();  

	BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(httpResponse.getEntity().getContent()));
	 
	// Lines are joined without newlines, which is enough for a JSON body.
	for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {


		builder.append(s);
	}  

	
	Log.i("cat",">>>>>>"+builder.toString());
	
	JSONObject jobj=new JSONObject(builder.toString());
	return jobj;
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return null;
	}	
}

public class Return_Type{
	public JSONArray rec_data;
	public int rec_type;
}

@Override
protected void onDestroy() {
	super.onDestroy();
}

/**
 * Clears lbs_userinfo before inserting, so the table ends with only the user who just logged in.
 */
public void refresh_local_database(String userid,String username,String sex,String telephone,String headpic){
	GlobalVar appState = ((GlobalVar)getApplicationContext());
	appState.getHost();
	Context context = getApplicationContext();
    DBHelper helper = new DBHelper(context);  
    helper.delete_all_table("lbs_userinfo");
    ContentValues values = new ContentValues();
    values.put("userid", userid);
    values.put("username", username);
    values.put("sex", sex);
    values.put("telephone", telephone);
    values.put("headpic", headpic);
    helper.insert("lbs_userinfo", values);
    helper.close();
}

}
