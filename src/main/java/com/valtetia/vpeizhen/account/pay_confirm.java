/*
 * Shows a payment confirmation for an order passed in by intent: title, order number and amount,
 * plus the user's balance. The order values are read from the extras and trimmed with trimStr; the
 * balance is fetched by load_data on a worker thread through getJosn's GET to account.php, and
 * myHandler writes it into the balance label on the main thread. The pay button forwards the order
 * values and the balance known at that moment to pay_select.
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

public class pay_confirm extends Activity
{
	private String userid,username,account_money,BaseUrl,serviceid,order_title,pay_money,rec_id,from_form;
	private TextView mTextView,lab_account;
	private ImageButton mImageButton;
	private Thread myThread;
	/**
	 * Created during construction, so it runs on the main thread; message 1 replaces the balance
	 * label text with account_money, message 2 shows an error toast.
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
	            	Toast.makeText(pay_confirm.this, "读取数据错误！", Toast.LENGTH_LONG).show();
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
		setContentView(R.layout.pay_confirm);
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
		
		// Needed here for trimStr on the intent extras below.
		GlobalVar appState = ((GlobalVar)getApplicationContext());

		Button btn_pay = (Button) findViewById(R.id.btn_pay);
		// Registered before the extras are read, but it only runs on a click after onCreate
		// returns, so it sees the trimmed values set below and whatever balance the fetch has
		// stored by then.
		btn_pay.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
	        	Intent i = new Intent(pay_confirm.this,pay_select.class); 
	        	Bundle bundle = new Bundle();  
	        	bundle.putString("order_title", order_title);  
	        	bundle.putString("serviceid", serviceid);  
	        	bundle.putString("pay_money", pay_money);  
	        	bundle.putString("rec_id", rec_id);  
	        	// Carries the fetched balance; if no fetch has succeeded yet, this is the field's
	        	// initial null.
	        	bundle.putString("account_money", account_money);  
	        	i.putExtras(bundle);
	        	startActivity(i);
			}
		});
		
		Intent intent = this.getIntent();
		// Every extra goes through trimStr before it is shown on a label or forwarded by the pay
		// button.
		rec_id = intent.getStringExtra("rec_id");
		rec_id = appState.trimStr(rec_id);
		serviceid = intent.getStringExtra("serviceid");
		serviceid = appState.trimStr(serviceid);
		order_title = intent.getStringExtra("order_title");
		order_title = appState.trimStr(order_title);
		pay_money = intent.getStringExtra("pay_money");
		pay_money = appState.trimStr(pay_money);
		from_form = intent.getStringExtra("from_form");
		from_form = appState.trimStr(from_form);
		
		TextView lab_title = (TextView) findViewById(R.id.lab_title);
		lab_title.setText("套餐名称："+order_title);
		TextView lab_serviceid = (TextView) findViewById(R.id.lab_serviceid);
		lab_serviceid.setText("订单编号："+serviceid);
		TextView lab_pay_money = (TextView) findViewById(R.id.lab_pay_money);
		lab_pay_money.setText("付款金额："+pay_money);
		// A local with the field's name, found by the same view id, so both refer to the one view
		// the handler later updates.
		TextView lab_account = (TextView) findViewById(R.id.lab_account);
		// account_money is not read from the intent, so this shows the field's current value until
		// a successful fetch replaces the text through message 1.
		lab_account.setText("帐户余额："+account_money);
		

		// Started last, so the balance label set just above is overwritten once the fetch
		// succeeds.
		load_data();
	}
	
	/**
	 * Blocking call run only on the worker thread. Outcome codes: 1 with the array when an HTTP
	 * 200 body parses as a JSON array, 2 for a 200 body exactly equal to "40024", 3 for any other
	 * status, 4 for any exception, including timeouts and parse failure.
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
		// para is computed by GlobalVar.MD5_url from userid and the timestamp da, and both are
		// sent as separate query parameters.
		para = GlobalVar.MD5_url(userid,da);
		params.add(new BasicNameValuePair("para",para));
		params.add(new BasicNameValuePair("da",da));
		try
		{
	        // UTF-8 query string in list order, appended after account.php; the host string
	        // supplies the trailing slash because none is added here.
	        String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl+"account.php?"+paramString;
		    HttpGet httpRequest =new HttpGet(httpUrl);

	        HttpClient httpclient = new DefaultHttpClient(); 
	        // Connect timeout 15 s, read timeout 60 s; a timeout throws and returns rec_type 4.
	        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
	        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
	        HttpResponse httpResponse = httpclient.execute(httpRequest);
	        if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
	        	StringBuilder builder = new StringBuilder();
	        	// Lines are appended without their terminators, so the comparisons below see one
	        	// joined string.
	        	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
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
					// A body that is not a JSON array throws here, which the catch turns into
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
    		// Every failure, from DNS to JSON parsing, collapses into this single code with no
    		// data.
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
                // Prepares a looper on the new worker thread without starting it; each load_data
                // call creates a new thread, so this runs once per thread.
                Looper.prepare();
	        	Return_Type result;
	        	try
	        	{
	        		result = getJosn(userid);
	        		JSONObject obj;
	        		// An interrupt during the request suppresses both messages, so neither the
	        		// label nor a toast changes.
	        		if(!Thread.currentThread().isInterrupted())
	        		{
	                	if (result.rec_type == 1)
	                	{
	        		        // Overwrites username and account_money per element, so the last
	        		        // object's values remain; with [{"money":"30",…}] the label becomes
	        		        // 30. An empty array keeps the old values yet still posts message 1,
	        		        // and a missing key throws into the catch, posting message 2.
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
     * Pairs getJosn's outcome code with the parsed array, which is non-null only when rec_type is
     * 1.
     */
    public class Return_Type
    {
        public int rec_type;
        public JSONArray rec_data;
    }

}
