/*
 * Lets the user view, and when allowed edit, a memo attached to one record, and shows the users
 * the record is shared with. onCreate reads the record's extras, fills in the shared fields userid
 * and BaseUrl, and starts the get_memo_info thread before any save can be made. Both worker
 * threads build a signed GET query and parse the reply. They leave their results in shared fields
 * (msg_temp, share_list) and report back only through myHandler, which then runs on the main
 * thread. The handler dismisses the shared progress dialog, then either updates the labels or
 * returns the edited memo to the caller and closes.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

public class memo_info extends Activity{
	private TextView mTextView;
	private ImageButton mImageButton;
	private String rec_id;
	private String rec_type;
	private String selfFlag;
	private String msg_temp;
	private Thread myThread;
    private ProgressDialog pd1;
    private String BaseUrl;
    private String userid;
    private TextView lab_msg;
    private TextView lab_share;
    private Button b_finish;
    private String share_list;
    private int position;
    
    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * main thread's looper and can touch views. Codes: 1 load succeeded, 2 load failed, 3 save
     * succeeded, 4 save failed; every case dismisses pd1 first.
     */
    Handler myHandler = new Handler() {  
        public void handleMessage(Message msg) {     
        	   switch (msg.what) {     
	            case 1:  
	            	Log.d("report", "准备更新界面！");	            	
	            	Log.d("report", "更新界面完成！");
	        		if(pd1!=null)
	        		{
	        			pd1.dismiss();
	        		}
	        		// The memo shown comes from the "memo" intent extra, not from the server; the
	        		// load thread only fills share_list.
	        		GlobalVar appState = ((GlobalVar)getApplicationContext());
	        		msg_temp = appState.trimStr(msg_temp);
	        		lab_msg.setText(msg_temp);
	        		lab_share.setText(share_list);
	                break;
	            case 2:
	            	if(pd1!=null)
	        		{
	        			pd1.dismiss();
	        		}
	            	Toast.makeText(memo_info.this, "数据读取失败！", Toast.LENGTH_LONG).show();
	            	break;
	            case 3:
	        		if(pd1!=null)
	        		{
	        			pd1.dismiss();
	        		}
	        		// Returns the edited memo together with the caller's position extra (-1 if it
	        		// was absent), so the caller can update the matching entry.
	        		Intent intent1 = new Intent();
	                Bundle b1 = new Bundle();
	                b1.putString("memo",msg_temp);
	                b1.putInt("position", position);
	                intent1.putExtras(b1);
	                setResult(RESULT_OK, intent1);
	        		memo_info.this.finish();
			        Toast.makeText(memo_info.this, "备注添加成功！", Toast.LENGTH_LONG).show();
	            	break;
	            case 4:
	        		if(pd1!=null)
	        		{
	        			pd1.dismiss();
	        		}
			        Toast.makeText(memo_info.this, "备注添加失败！", Toast.LENGTH_LONG).show();
	            	break;
        	   }
        	   super.handleMessage(msg); 
        }  
    };
	public void onCreate(Bundle savedInstanceState){
   	 
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.memo_info);
        mTextView=(TextView)this.findViewById(R.id.tvTop);
        mTextView.setText("备注与分享");
        mImageButton=(ImageButton)this.findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new OnClickListener(){
        	 @Override
             public void onClick(View v) {
             
        		 memo_info.this.finish(); 
             }
        });
        
        // selfFlag must be present, because equals is called on it further down; position defaults
        // to -1 when missing.
        Intent intent = getIntent();
        rec_id = intent.getStringExtra("rec_id");
        selfFlag = intent.getStringExtra("selfFlag");
        msg_temp = intent.getStringExtra("memo");
        position = intent.getIntExtra("position", -1);
        rec_type = intent.getStringExtra("type");
        // One dialog is shared by loading and saving; the Back key cancels it, and the cancel
        // listener then interrupts myThread and drops the reference.
        pd1=new ProgressDialog(this);
        pd1.setCancelable(true);// 设置是否可以通过点击Back键取消
        pd1.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
        	public void onCancel(DialogInterface dialog) {
        		if (myThread!=null)
        		{
        			myThread.interrupt();
        		}
        		myThread=null;
        	}
		});
        lab_msg = (TextView)findViewById(R.id.lab_msg);
        lab_share = (TextView)findViewById(R.id.lab_share);
        b_finish = (Button)findViewById(R.id.b_finish);
        b_finish.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The memo is the trimmed text of lab_msg and must be 2 to 60 characters
				// inclusive. For example "ok" (2) is sent, while a 61-character text falls through
				// to the last branch.
				msg_temp = lab_msg.getText().toString().trim();
				if(msg_temp.length()<2)
				{
					Toast.makeText(getApplicationContext(), "备注不能少于2个字！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(msg_temp.length()>=2&&msg_temp.length()<=60)
				{
					GlobalVar appState = (GlobalVar)getApplicationContext();
					if(appState.isNetConnected())
					{
						pd1.setMessage("正在修改备注,请稍候......");
						pd1.show();	
						// Passes the userid field, which was filled in further down in onCreate
						// before any click could arrive.
						myThread = new post_memo(userid,rec_id,msg_temp,rec_type);
						myThread.start();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "请输入不多于30字的备注！", Toast.LENGTH_SHORT).show();
					return;
				}

			}
        	
        });
        
        // Only selfFlag "1" enables editing; otherwise the button is hidden and the field cannot
        // take focus, so post_memo can never be started.
        if(!selfFlag.equals("1"))
        {
        	b_finish.setVisibility(View.GONE);
        	lab_msg.setFocusable(false);
        	lab_msg.setCursorVisible(false);
        }
        else
        {
        	b_finish.setVisibility(View.VISIBLE); 
        }
        
        GlobalVar appState = (GlobalVar)getApplicationContext();
        // Host prefix; each thread reloads it before appending the script name and query.
        BaseUrl  =  appState.getHost();
        userid = appState.getUserId_2();
        pd1.setMessage("正在加载数据,请稍候......");
		pd1.show();	
		
		// Starts the initial load; its result reaches the UI only as handler message 1 or 2.
		myThread = new get_memo_info(userid,rec_id,rec_type);
		myThread.start();
        
	}
	/**
	 * Worker that fetches the share list for one record and reports through myHandler.
	 */
	public class get_memo_info extends Thread{
		 private String t_userid;
		 private String t_id;
		 private String t_type;
		public get_memo_info(String uid,String fid,String type)
		{
			t_userid = uid;
			t_id = fid;
			t_type = type;
		}
		public void run() {
	         HttpClient httpclient = new DefaultHttpClient();
	         try
	         {
	        	 // 获得全局变量
	        	 GlobalVar appState = ((GlobalVar)getApplicationContext());
             	 // Resetting BaseUrl to the bare host keeps a second run from appending its path
             	 // to an already built URL.
             	 BaseUrl  =  appState.getHost();
            	  //请求参数 
                 List <NameValuePair> params = new ArrayList<NameValuePair>(); 
                 params.add(new BasicNameValuePair("userid", t_userid)); 
                 params.add(new BasicNameValuePair("rec_id", t_id));
                 // Type codes "0" to "3" map to the server's type names; any other value sends no
                 // type parameter.
                 if(t_type.equals("0"))
                 {
                	 params.add(new BasicNameValuePair("type", "pos_info"));
                 }
                 else if(t_type.equals("1"))
                 {
                	 params.add(new BasicNameValuePair("type", "photo_info"));
                 }
                 else if(t_type.equals("2"))
                 {
                	 params.add(new BasicNameValuePair("type", "card_info"));
                 }
                 else if(t_type.equals("3"))
                 {
                	 params.add(new BasicNameValuePair("type", "diary_info"));
                 }
                 //采取MD5方式对信息加密
                 String da = GlobalVar.get_date_time();
                 String para = GlobalVar.MD5_url(userid,da);
                 params.add(new BasicNameValuePair("para",para));
                 params.add(new BasicNameValuePair("da",da));
                 // Encodes as UTF-8 query pairs, e.g. userid=…&rec_id=…&type=pos_info&para=…&da=….
                 String paramString = URLEncodedUtils.format(params, "utf-8"); 
                 BaseUrl  += "get_memo.php"+ "?" + paramString; //构建URL 
                HttpGet httpRequest = new HttpGet(BaseUrl); 
                //设置连接超时时间
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                //设置socket超时时间
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                HttpResponse httpResponse = httpclient.execute(httpRequest); 
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                // readLine drops line breaks, so the body is joined into a single line before
                // comparison and parsing.
                for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                   builder.append(s);
                }

                Log.i("cat", ">>>>>>" + builder.toString());
     
                JSONArray jsonArray;
                JSONObject jsonObject;
                String temp_s = "";
                share_list = "";
                // A body equal to the literal 40024 counts as failure (code 2). Any other body
                // must parse as a JSON array whose elements each carry userid and username, or the
                // catch block reports code 2.
                if (!builder.toString().equals("40024")) { 	//正常取数值同时data不为空
                	temp_s = builder.toString();
                	jsonArray = new JSONArray(temp_s);
                	for(int i =0;i<jsonArray.length();i++)
                	{
                		jsonObject = jsonArray.getJSONObject(i);
                		// Example: userid 15 with username "abc" gives "用户 :15  姓名:abc"; an empty
                		// trimmed username gives just "用户 :15".
                		String ss = appState.trimStr(jsonObject.getString("username"));
                		if(!ss.equals(""))
                    	{
                    		ss = "用户 :"+jsonObject.getString("userid")+"  姓名:"+ss;
                    	}
                    	else
                    	{
                    		ss = "用户 :"+jsonObject.getString("userid");
                    	}
                		// share_list is written on this worker thread and read by handler case 1,
                		// which runs only after the message below is sent.
                		share_list += ss +"\n";
                	}
                	//更新界面
                	myHandler.sendEmptyMessage(1);
                }
                else 
                {
                	myHandler.sendEmptyMessage(2);
                	
                }  
	         }
	         catch (Exception e)
	         {
	        	 // Network, stream and JSON errors all land here as load failure.
	        	 myHandler.sendEmptyMessage(2);
	         }
	         finally
	         {
	        	 // Releases the client's connections whether the request succeeded or not.
	        	 httpclient.getConnectionManager().shutdown();
	         }
	         

		}//end of run()
	 }
	 /**
	  * Plain holder pairing a JSON array with an int type code.
	  */
	 public class Return_Type
	    {
	    	public JSONArray rec_data;
	    	public int rec_type;
	    	
	    }
	
	/**
	 * Worker that sends the edited memo for one record and reports code 3 or 4 through myHandler.
	 */
	public class post_memo extends Thread{
		 private String t_userid;
		 private String t_id;
		 private String t_type;
		 private String t_msg;
		public post_memo(String userid,String rec_id,String memo,String type)
		{
			t_id = rec_id;
			t_msg = memo;			
			t_userid = userid;
			t_type = type;
		}
		public void run() {
	         try
	         {
	        	 // 获得全局变量
	        	 GlobalVar appState = ((GlobalVar)getApplicationContext());
             	 // Reloaded from the host for the same reason as in get_memo_info: appending to a
             	 // previously built URL would corrupt it.
             	 BaseUrl  =  appState.getHost();
            	  //请求参数 
                 List <NameValuePair> params = new ArrayList<NameValuePair>(); 
                 params.add(new BasicNameValuePair("userid", t_userid)); 
                 params.add(new BasicNameValuePair("rec_id", t_id));
                 // The memo text travels as a query parameter and is URL-encoded with the rest.
                 params.add(new BasicNameValuePair("memo", t_msg)); 

                 // The same type codes as the load, mapped to modify_ names; unknown codes send no
                 // type.
                 if(t_type.equals("0"))
                 {
                	 params.add(new BasicNameValuePair("type", "modify_pos_info"));
                 }
                 else if(t_type.equals("1"))
                 {
                	 params.add(new BasicNameValuePair("type", "modify_photo_info"));
                 }
                 else if(t_type.equals("2"))
                 {
                	 params.add(new BasicNameValuePair("type", "modify_card_info"));
                 }
                 else if(t_type.equals("3"))
                 {
                	 params.add(new BasicNameValuePair("type", "modify_diary_info"));
                 }
                 //采取MD5方式对信息加密
                 String da = GlobalVar.get_date_time();
                 // Signed the same way as the load, from the userid field and a fresh timestamp.
                 String para = GlobalVar.MD5_url(userid,da);
                 params.add(new BasicNameValuePair("para",para));
                 params.add(new BasicNameValuePair("da",da));
                 String paramString = URLEncodedUtils.format(params, "utf-8"); 
                 BaseUrl  += "get_memo.php"+ "?" + paramString; //构建URL 
                HttpGet httpRequest = new HttpGet(BaseUrl); 
                // A fresh client with the same 15 s / 60 s limits is built for each save.
                HttpClient httpclient = new DefaultHttpClient();
                //设置连接超时时间
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                //设置socket超时时间
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                HttpResponse httpResponse = httpclient.execute(httpRequest); 
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                   builder.append(s);
                }

                Log.i("cat", ">>>>>>" + builder.toString());
     
                JSONObject jsonObject;
                String temp_s = "";
                share_list = "";
                // A non-40024 body must be a JSON object with a Tag field. Tag 20010 means success
                // (code 3); any other Tag, a missing Tag or a parse error gives code 4.
                if (!builder.toString().equals("40024")) { 	//正常取数值同时data不为空
                	jsonObject = new JSONObject(builder.toString());
                	temp_s = jsonObject.getString("Tag");
                	if(temp_s.equals("20010"))
                	{
                		//更新界面
                		myHandler.sendEmptyMessage(3);
                	}
                	else
                	{
                		myHandler.sendEmptyMessage(4);
                	}


                }
                else 
                {
                	myHandler.sendEmptyMessage(4);
                	
                }  
	         }
	         catch (Exception e)
	         {
	        	 // Any exception during the save, including timeouts, is reported as save failure.
	        	 myHandler.sendEmptyMessage(4);
	         }
	         

		}//end of run()
	 }
}
