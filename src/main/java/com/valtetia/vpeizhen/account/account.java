/*
 * Shows the user's account balance and opens an amount-entry screen for deposits or withdrawals.
 * onCreate reads the host and user id from the application object, then load_data starts a worker
 * thread that calls getJosn for an HTTP GET to account.php. The worker copies the returned
 * username and money into fields and posts message 1 or 2 to myHandler, which updates the balance
 * label or shows an error toast on the main thread. The withdraw button later forwards the fetched
 * balance in its intent.
 */
package com.valtetia.vpeizhen.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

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

public class account extends Activity
{
	private String userid,username,account_money,BaseUrl;
	private TextView mTextView,lab_account;
	private ImageButton mImageButton;
	private Thread myThread;
	/**
	 * Built in a field initializer, so it binds to the looper of the thread constructing the
	 * activity, the main thread; messages the worker posts therefore change views on the main
	 * thread. What 1 writes account_money into the label, what 2 shows a long error toast, and any
	 * other code is ignored.
	 */
	private Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {  
        	switch (msg.what)  
        	{  
        		case 1:
        			lab_account.setText("帐户余额："+account_money+" 元");
        			break;
	            case 2:
	            	Toast.makeText(account.this, "读取数据错误！", Toast.LENGTH_LONG).show();
	                break;
        	}  
            super.handleMessage(msg);  
        }  
    };
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("我的帐户");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener()
		{ 
	        @Override 
	        public void onClick(View v) 
	        { 
	        	finish();
	        }
	    });
		
		lab_account = (TextView) findViewById(R.id.lab_account);
		Button btn_finish = (Button) findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);
		
		// The cast requires the application class to be GlobalVar; any other class throws
		// ClassCastException here.
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl = appState.getHost(); 
		userid = appState.getUserId_2();
		
		// Runs after lab_account is assigned, because a successful fetch writes its result into
		// that label through the handler.
		load_data();
		
		
		Button btn_in = (Button) findViewById(R.id.btn_in);
		btn_in.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
	        	Intent i = new Intent(account.this,account_input.class); 
	        	Bundle bundle = new Bundle();  
	        	bundle.putString("type", "in");  
	        	i.putExtras(bundle);
	        	startActivity(i);
			}
		});
		
		Button btn_out = (Button) findViewById(R.id.btn_out);
		btn_out.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
	        	Intent i = new Intent(account.this,account_input.class); 
	        	Bundle bundle = new Bundle();  
	        	bundle.putString("type", "out");  
	        	// account_money is read when the button is clicked; before a fetch succeeds it
	        	// still holds its initial null, and that is what the extra carries.
	        	bundle.putString("account_money", account_money);  
	        	i.putExtras(bundle);
	        	startActivity(i);
			}
		});
	}
	
	/**
	 * Blocking network call, run here only on load_data's worker thread. rec_type reports the
	 * outcome: 1 with the parsed array when an HTTP 200 body parses as a JSON array, 2 when the
	 * 200 body is exactly "40024", 3 for any other status, 4 for any exception, including
	 * connection failure, timeout or a body that is not a JSON array.
	 */
	public Return_Type getJosn(String f_user)
	{
		JSONArray data;
		String para,da;
		Return_Type ret = new Return_Type(); 
    	GlobalVar appState = ((GlobalVar)getApplicationContext());
    	BaseUrl = appState.getHost();
    	userid = appState.getUserId_2();
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("userid",userid+""));
		params.add(new BasicNameValuePair("type","get_account_money"));
		da = GlobalVar.get_date_time();
		// para is produced by GlobalVar.MD5_url from userid and the timestamp string da, and both
		// values travel together as query parameters.
		para = GlobalVar.MD5_url(userid,da);
		params.add(new BasicNameValuePair("para",para));
		params.add(new BasicNameValuePair("da",da));
		HttpClient httpclient = new DefaultHttpClient(); 
		try
		{
	        // Pairs are joined as key=value with "&" in list order, UTF-8 encoded, e.g.
	        // userid=…&type=get_account_money&para=…&da=…. No slash is inserted before
	        // account.php, so the host string has to end with one.
	        String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl+"account.php?"+paramString;
		    HttpGet httpRequest =new HttpGet(httpUrl);

	        // 15 s to open the connection and 60 s of read inactivity; either timeout throws and
	        // ends as rec_type 4.
	        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
	        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
	        HttpResponse httpResponse = httpclient.execute(httpRequest);
	        if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
	        	StringBuilder builder = new StringBuilder();
	        	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	        	// readLine strips line breaks, so a multi-line body is joined into one string
	        	// before the comparison and the JSON parse.
	        	for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) 
	        	{
	        		builder.append(s);
	        	}
	        	Log.i("cat", ">>>>>>"+builder.toString());
	        	if (builder.toString().equals("40024"))
	        	{
	        		ret.rec_type = 2;
	        		ret.rec_data = null;
	        		return ret;
	        	}
	        	else
	        	{
					data = new JSONArray(builder.toString());
		        	ret.rec_type = 1;
	        		ret.rec_data = data;
	        		return ret;
	        	}
	        }
	        else
	        {
        		ret.rec_type = 3;
        		ret.rec_data = null;
        		return ret;
	        }
		}
		catch (Exception e)
		{
    		ret.rec_type = 4;
    		ret.rec_data = null;
    		return ret;
		}
		finally
		{
			// Runs on every path after the return value is fixed, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	public void load_data()
	{
		myThread = new Thread()
		{
	        public void run()
	        {
                // Gives this new thread a looper; loop is never called, so nothing is dispatched
                // on it, and a fresh thread per call avoids preparing twice.
                Looper.prepare();
	        	Return_Type result;
	        	try
	        	{
	        		result = getJosn(userid);
	        		JSONObject obj;
	        		// An interrupted thread posts nothing, so the label keeps its previous text.
	        		if(!Thread.currentThread().isInterrupted())
	        		{
	                	if (result.rec_type == 1)
	                	{
	        		        // Each element overwrites username and account_money, so the last
	        		        // wins: for [{"money":"10",…},{"money":"20",…}] the label shows 20. An
	        		        // empty array leaves both fields unchanged but still posts message 1.
	        		        // A missing key throws JSONException, which the catch turns into
	        		        // message 2.
	        		        for (int i = 0; i < result.rec_data.length(); i++)
	        		        {
	        		            obj = result.rec_data.getJSONObject(i);
	        		            username = obj.getString("username");
	        		            account_money = obj.getString("money");
	        		        }
		        			if(!Thread.currentThread().isInterrupted())
		        				myHandler.sendEmptyMessage(1);
	                	}
	                	else
	                		myHandler.sendEmptyMessage(2);
	        		}
	        	}
	        	catch (Exception e)
	        	{
	        		myHandler.sendEmptyMessage(2);
	        	}
	        }
		};
		myThread.start();
	}
	
    /**
     * Non-static inner class, so each instance keeps a reference to the enclosing activity;
     * getJosn fills one per call.
     */
    public class Return_Type
    {
        public int rec_type;
        public JSONArray rec_data;
    }

}
