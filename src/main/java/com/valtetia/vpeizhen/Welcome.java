/*
 * Splash screen that stays up for 3 seconds and then picks the next screen from the saved login.
 * redirectTo reads the saved uid and the DES-encrypted pwd from the default preferences and
 * decrypts the password. It opens MainTabActivity when both are non-empty, and LoginActivity
 * otherwise, finishing itself either way. It does not contact the server before opening the main
 * screen.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.EditText;

import com.valtetia.vpeizhen.base.Des;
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

public class Welcome extends Activity{

	private String loginPass;
	private String loginUser,rember;
	private Thread myThread;
	private String BaseUrl;
	private View view;
	private AlphaAnimation start_anima;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	     
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        view=View.inflate(this, R.layout.welcome, null);
        
        setContentView(view);         
        
	    initView();   
		initData();			       
	}

	private void initData() {
		// Going from alpha 1.0 to 1.0 keeps the view fully opaque, so the animation only serves as
		// a 3-second timer whose end triggers the redirect.
		start_anima=new AlphaAnimation(1.0f, 1.0f);
		start_anima.setDuration(3000);//设置动画显示时间
		view.startAnimation(start_anima);
		start_anima.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Runs once the 3000 ms animation ends; on this path only redirectTo decides the
				// next screen.
				redirectTo();
				
			}
			
		});
	
		
	}

	private void initView() {	
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		// Only caches the host URL, which checkUser builds on.
		BaseUrl = appState.getHost();
	}

	/**
	 * Same loader as in LoginActivity; any exception, including failed decryption, sets loginPass
	 * to empty.
	 */
	public void read_user_setting(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		loginUser= sp.getString("uid","");
		loginPass=sp.getString("pwd", "");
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
	 * Builds the same nurse_login GET as LoginActivity and returns the parsed JSON reply, or null
	 * on any network or parse failure.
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
		String paramString = URLEncodedUtils.format(params, "utf-8");
		 
		// The timestamp da is sent next to para, which is derived from it and the user id.
		String httpUrl=Url+"Login.php?"+paramString;
		
		// The query string carries the password hash, so only the endpoint is logged
		Log.i("cat",">>>>>>"+Url+"Login.php");

		HttpGet httpRequest = new HttpGet(httpUrl);

		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);  
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);  
		HttpResponse httpResponse = httpclient.execute(httpRequest);

		StringBuilder builder = new StringBuilder();  

		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(httpResponse.getEntity().getContent()));
		 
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
	/**
	 * 闪屏结束后，有保存的账号和密码则进入主界面，否则进入登录页面
	 */
	private void redirectTo() {   
		// Example: a saved uid whose pwd fails to decrypt leaves loginPass empty, which sends the
		// user to LoginActivity rather than MainTabActivity.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		loginUser= sp.getString("uid","");
		loginPass=sp.getString("pwd", "");
		rember=sp.getString("rember", "0");
		
		try
	    {
	    	loginPass=Des.decryptDES(loginPass, "YOUR_KEY");
	       } 
	    catch(Exception e)
	    {
	    	loginPass="";
	        e.printStackTrace();
	    }
	    Log.i("loginUser",loginUser);
		// Only non-empty values are checked; the saved password is not checked with the server
		// here.
		if (loginUser.equals("")||loginPass.equals("")) {
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			// finish() removes the splash from the back stack, so pressing back doesn't return to
			// it.
			finish();
		} else {
			startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
			finish();
		}
		
	}

}
