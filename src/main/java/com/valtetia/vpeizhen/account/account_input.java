/*
 * Reads the "type" and "account_money" extras sent by the account screen and trims each with
 * trimStr before use. The balance fetch follows the same path as the account screen: load_data
 * starts a worker thread, getJosn performs the GET to account.php, and the worker posts message 1
 * or 2 to myHandler on the main thread. The passed-in balance sits in account_money until a
 * successful fetch overwrites it, and only message 1 puts it on screen.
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
import android.widget.EditText;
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

/**
 * Amount entry screen. The "type" extra chooses the hint, the balance is fetched on opening, and
 * the next button only shows a toast.
 */
public class account_input extends Activity
{
	private String userid,username,account_money,BaseUrl,type;
	private TextView mTextView,lab_account;
	private ImageButton mImageButton;
	private EditText edt_input;
	private GlobalVar appState;
	private Thread myThread;
	/**
	 * Bound to the main thread's looper because it is created while the activity is constructed;
	 * what 1 shows account_money in the label, what 2 shows an error toast, other codes do
	 * nothing.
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
	            	Toast.makeText(account_input.this, "读取数据错误！", Toast.LENGTH_LONG).show();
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
		setContentView(R.layout.account_input);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("转账金额");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener()
		{ 
	        @Override 
	        public void onClick(View v) 
	        { 
	        	finish();
	        }
	    });
		
		appState = ((GlobalVar)getApplicationContext());
		Intent intent = this.getIntent();
		type = intent.getStringExtra("type");
		type = appState.trimStr(type);
		// Seeds account_money with the balance handed over; if the server returns an empty array,
		// this passed value is what message 1 displays.
		account_money = intent.getStringExtra("account_money");
		account_money = appState.trimStr(account_money);
		lab_account = (TextView) findViewById(R.id.lab_account);
		edt_input = (EditText) findViewById(R.id.edt_input);
		// Only the exact string "in" selects the transfer hint; "out" and every other value get
		// the withdrawal hint.
		if (type.equals("in"))
		{
			edt_input.setHint("请输入转账金额");
		}
		else
		edt_input.setHint("请输入提现金额");
		Button btn_finish = (Button) findViewById(R.id.b_finish);
		btn_finish.setVisibility(View.GONE);
		
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl = appState.getHost(); 
		userid = appState.getUserId_2();
		// Started after lab_account is assigned, since message 1 writes into that label.
		load_data();
		
		Button btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
	        	Toast.makeText(account_input.this, "暂未开通！", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Blocking call used only from load_data's worker. rec_type 1 carries the parsed array for an
	 * HTTP 200 JSON array body, 2 means the 200 body is exactly "40024", 3 any non-200 status, and
	 * 4 any exception such as a network failure or an unparsable body.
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
		// para comes from GlobalVar.MD5_url over userid and the timestamp da; both are sent side
		// by side in the query.
		para = GlobalVar.MD5_url(userid,da);
		params.add(new BasicNameValuePair("para",para));
		params.add(new BasicNameValuePair("da",da));
		try
		{
	        // Encodes the pairs as a UTF-8 query string in list order; BaseUrl is concatenated
	        // directly before account.php, so it must already end with a slash.
	        String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl+"account.php?"+paramString;
		    HttpGet httpRequest =new HttpGet(httpUrl);

	        HttpClient httpclient = new DefaultHttpClient(); 
	        // 15 s connect limit and 60 s read limit; hitting either throws and becomes rec_type
	        // 4.
	        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
	        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
	        HttpResponse httpResponse = httpclient.execute(httpRequest);
	        if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
	        	StringBuilder builder = new StringBuilder();
	        	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	        	// readLine drops line terminators, so the lines are concatenated without
	        	// separators before the checks below.
	        	for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) 
	        	{
	        		builder.append(s);
	        	}
	        	Log.i("cat", ">>>>>>"+builder.toString());
	        	// Compared as an exact string, so any extra characters around the code fall
	        	// through to the JSON parse.
	        	if (builder.toString().equals("40024"))
	        	{
	        		ret.rec_type = 2;
	        		ret.rec_data = null;
	        		return ret;
	        	}
	        	else
	        	{
					// A body that is not a JSON array throws JSONException here, caught below as
					// rec_type 4.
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
	}
	
	public void load_data()
	{
		myThread = new Thread()
		{
	        public void run()
	        {
                // Prepares a looper for this short-lived thread; it is never looped, and each call
                // makes a new thread, so prepare runs once per thread.
                Looper.prepare();
	        	Return_Type result;
	        	try
	        	{
	        		result = getJosn(userid);
	        		JSONObject obj;
	        		// If the thread was interrupted during the request, no message is posted and
	        		// the screen stays unchanged.
	        		if(!Thread.currentThread().isInterrupted())
	        		{
	                	if (result.rec_type == 1)
	                	{
	        		        // Keeps the values of the last array element; for two objects with
	        		        // money "5" and "8", account_money ends as "8". A missing "username"
	        		        // or "money" key throws, and the catch posts message 2.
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
     * Result holder returned by getJosn: an outcome code plus the parsed array, set only when the
     * code is 1.
     */
    public class Return_Type
    {
        public int rec_type;
        public JSONArray rec_data;
    }

}
