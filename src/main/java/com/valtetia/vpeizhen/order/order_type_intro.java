/*
 * Shows the details of one service package fetched from the server and lets the user go on to the
 * cost_input screen with that package and the hospital, department and doctor received in the
 * launching Intent. onCreate reads the extras, hides the content and bottom layouts, shows a
 * cancelable progress dialog and calls load_data. load_data starts a worker thread that calls
 * getJosn for the HTTP request, copies the returned JSON into the string fields and posts a code
 * to myHandler. On the UI thread, handler code 1 fills the views, shows the layouts and calls
 * load_pic, which uses a cached file under external storage or downloads the image. The string
 * fields are shared: the worker writes them, and the handler and the buy button read them.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * The scroll-listener callbacks at the end of the class have empty bodies, so implementing the
 * interface has no effect on behaviour.
 */
public class order_type_intro extends Activity implements AbsListView.OnScrollListener{
	private TextView txt_title;
	private TextView txt_content;
	private TextView txt_note;
	private TextView txt_buy;
	private ImageView img_intro;
	private LinearLayout line_all;
	private RelativeLayout line_bottom;
	private AsyncImageTask imageTask;
	private ImageButton mImageButton;
	private TextView mTextView;   
	private Button btn_buy;
	/**
	 * Except type_id, which starts as the Intent extra, these fields stay null until the worker
	 * thread copies them from the server JSON. The server's type_id then replaces the extra.
	 */
	private String type_id,title,order_title,content,note,need_reg,need_doctor;
	/**
	 * The hos, dep and doctor values come only from the Intent and go unchanged to cost_input. The
	 * other values come from the server, and a discount of exactly "1" shows the price with no
	 * discount text.
	 */
	private String discount,price,pic,doctor_id,doctor_name,dep_id,dep_name,hos_id,hos_name,unit;
	private ProgressDialog pd1;
	private Thread myThread;
	private GestureDetector mGestureDetector; 
	private String BaseUrl,userid;
	private List<Map<String, Object>> mList;
    private SimpleAdapter mAdapter;
	/**
	 * fromLoad grows by the number of records each load returns. del_id is the mList index that
	 * handler code 5 removes.
	 */
	private int fromLoad=0,del_id,LoadStep=10;
	private String filter_user="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_type_intro);
		imageTask = new AsyncImageTask();
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl=appState.getHost();
		userid=appState.getUserId_2();
		Button right = (Button)findViewById(R.id.b_finish);
		right.setVisibility(View.GONE);
		Intent intent = getIntent();
		type_id=intent.getStringExtra("type_id");
		hos_id = intent.getStringExtra("hos_id");
		hos_name = intent.getStringExtra("hos_name");
		dep_id = intent.getStringExtra("dep_id");
		dep_name = intent.getStringExtra("dep_name");
		doctor_id = intent.getStringExtra("doctor_id");
		doctor_name = intent.getStringExtra("doctor_name");
		mTextView = (TextView)findViewById(R.id.tvTop);
		mTextView.setText("套餐介绍");
		txt_title=(TextView)findViewById(R.id.txt_title);
		txt_content=(TextView)findViewById(R.id.txt_content);
		txt_note=(TextView)findViewById(R.id.txt_note);
		txt_buy=(TextView)findViewById(R.id.txt_buy);
		img_intro=(ImageView)findViewById(R.id.img_intro);
		line_all=(LinearLayout)findViewById(R.id.line_all);
		// Both layouts stay hidden until handler code 1 has filled in the text, so the user never
		// sees empty labels.
		line_all.setVisibility(View.GONE);
		line_bottom=(RelativeLayout)findViewById(R.id.line_bottom);
		line_bottom.setVisibility(View.GONE);
		mImageButton = (ImageButton)findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn_buy =(Button)findViewById(R.id.btn_buy);
		// Passes the loaded package fields and the Intent's selection to cost_input, with
		// edit_flag "0". The price goes under the key "money".
		btn_buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(order_type_intro.this,com.valtetia.vpeizhen.order.cost_input.class);
				Bundle bundle = new Bundle();
	            bundle.putString("type_id", type_id);
	            bundle.putString("need_doctor", need_doctor);
	            bundle.putString("need_reg", need_reg);
	            bundle.putString("edit_flag", "0");
	            bundle.putString("money", price);
	            bundle.putString("title", title);
	            bundle.putString("hos_id", hos_id);
	            bundle.putString("hos_name", hos_name);
	            bundle.putString("dep_id", dep_id);
	            bundle.putString("dep_name", dep_name);
	            bundle.putString("doctor_id", doctor_id);
	            bundle.putString("doctor_name", doctor_name);
	            bundle.putString("unit", unit);
	            bundle.putString("discount", discount);
	            i.putExtras(bundle);
	            startActivity(i);
				}
		});
		// Cancelling the dialog interrupts the worker, and the worker's isInterrupted checks then
		// stop it from posting code 1.
		pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);
		pd1.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				if (myThread!=null) myThread.interrupt();
				myThread=null;
			}});
		pd1.setMessage("正在加载数据,请稍候......");
		// The dialog is shown before the thread starts, so the handler's dismiss always comes
		// after show.
		pd1.show();
		load_data();
	}
    
	/**
	 * The Handler is created while the Activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread. load_data sends code 1 for success, 2 for a result code
	 * other than 1, and 4 for an exception while parsing.
	 */
	private Handler myHandler  = new Handler() {
        public void handleMessage(Message msg){
             switch (msg.what) {
             case 1:
            	 String temp_title="";
            	 String temp="";
            	 // For example, title "A", price "100" and unit "次" give "A( 100 元/次)".
            	 temp_title=title+"( "+price+" 元/"+unit+")";
            	 // Multiplies the discount by 10 to show it as 折. For example, "0.8" becomes 8.0,
            	 // which gives "价格: 100 元/次  8.0折优惠". If the parse throws, temp stays "" and the
            	 // price label is blank.
            	 if(!discount.equals("1"))
            	 {
            		 try {
            			 Double discount_d=Double.valueOf(discount)*10;
            			 String dis_temp=Double.toString(discount_d);
            			 temp="价格: "+price+" 元/"+unit+"  "+dis_temp+"折优惠";
            		 }
            		 catch(Exception e){
            			 
            		 }
            	 }
            	 else{
            		 temp="价格: "+price+" 元/"+unit;
            	 }
            	 txt_title.setText(temp_title);
                 txt_content.setText(content);
                 txt_note.setText(note);
                 txt_buy.setText(temp);
                 line_all.setVisibility(View.VISIBLE);
                 line_bottom.setVisibility(View.VISIBLE);
                 // Runs after the layouts are visible, so the image is drawn into a shown view.
                 load_pic(pic);                            
                 pd1.dismiss();
                 break;
			case 2:
				if (pd1!=null) pd1.dismiss();
				Toast.makeText(order_type_intro.this, "读取数据错误！", Toast.LENGTH_LONG).show();
				break;
			case 3:
				if (pd1!=null) pd1.dismiss();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(order_type_intro.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
				break;
			case 4:
				if (pd1!=null) pd1.dismiss();
				Toast.makeText(order_type_intro.this, "读取数据错误，请稍候重试！", Toast.LENGTH_LONG).show();
				break;
			case 5:
			    if (pd1!=null) pd1.dismiss();
				// Removes the row at del_id and then refreshes the adapter so the list matches
				// mList.
				mList.remove(del_id);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(order_type_intro.this, "记录删除成功！", Toast.LENGTH_LONG).show();	
				break;
			case 6:
				if (pd1!=null) pd1.dismiss();
				Toast.makeText(order_type_intro.this, "数据删除失败！", Toast.LENGTH_LONG).show();
				break; 
             }
             super.handleMessage(msg);
          }
   };
   
   
	/**
	 * Sends a GET to get_bill.php with the user id, type get_type_detail, rec_id set to type_id, a
	 * timestamp da and a para signature from GlobalVar.MD5_url(userid, da). Sets rec_type to 1
	 * when the body parsed as a JSON array, 2 when the body is exactly "40024", 3 for any non-200
	 * status, and 4 for any exception, including a JSON parse failure.
	 */
	public Return_Type getJosn(int from, int step, String f_user) {
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		// Reads the host and user id again from the application state, so the request uses their
		// current values.
		BaseUrl=appState.getHost(); 
		userid=appState.getUserId_2();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userid+""));  
        params.add(new BasicNameValuePair("type", "get_type_detail"));  
        params.add(new BasicNameValuePair("rec_id", type_id));         
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para)); 
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret = new Return_Type();
		HttpClient httpclient = new DefaultHttpClient();
		try {
			String paramString=URLEncodedUtils.format(params, "utf-8");
			String httpUrl=BaseUrl + "get_bill.php?"+paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			// The connection must open within 15 seconds, and each socket read may wait up to 60
			// seconds.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); 
			//  请求超时 
	        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); 
			HttpResponse httpResponse = httpclient.execute(httpRequest);   
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				StringBuilder builder=new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));
				// Joins the lines with no separator, which keeps JSON intact because line breaks
				// between JSON tokens carry no meaning.
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
                Log.i("cat", ">>>>>>"+builder.toString());
                if (!builder.toString().equals("40024")) {
	                JSONArray data = new JSONArray(builder.toString());
	                ret.rec_type=1;
	                ret.rec_data=data;
	                return ret;
                } else {
                	ret.rec_type=2;
                	ret.rec_data=null;
                	return ret;
                }
			}
			else {
				ret.rec_type=3;
				ret.rec_data=null;
			}
		}catch (Exception e) {					
			 ret.rec_type=4;
			 ret.rec_data=null;
		}finally {
			// Runs on every path, including both early returns, so the client's connections are
			// released after each request.
			httpclient.getConnectionManager().shutdown();
		}
		return ret;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
			}
	public void load_data() 
	{
		 
		myThread  = new Thread()
				{public void run()
				{ 
					Looper.prepare(); 
					try {
						Return_Type result = getJosn(fromLoad, LoadStep, filter_user); //获取数据
						Log.v("report","从服务器读取数据完成！");
						// A cancelled dialog sets the interrupt flag, so a finished request is
						// ignored instead of updating the screen.
						if(!Thread.currentThread().isInterrupted())
						{
							if (result.rec_type==1) {
								fromLoad = fromLoad + result.rec_data.length();								
								// Each element overwrites the same fields, so only the values of
								// the last element remain. An empty array leaves the fields
								// unchanged but still leads to code 1.
								for (int i = 0; i < result.rec_data.length(); i++) 
								{
									JSONObject obj = result.rec_data.getJSONObject(i);
									Map<String, Object> temp = new HashMap<String, Object>();	
									type_id = obj.getString("type_id") ;
									title = obj.getString("title") ;
									order_title = obj.getString("guide") ;
									content = obj.getString("content") ;
									note = obj.getString("note") ;
									need_reg = obj.getString("need_reg") ;
									need_doctor=obj.getString("need_doctor") ;
									price = obj.getString("price") ;
									pic = obj.getString("pic") ;
									discount = obj.getString("discount") ;
									unit = obj.getString("unit") ;
								 }
								if(!Thread.currentThread().isInterrupted()) myHandler.sendEmptyMessage(1);
							}
							else 
								myHandler.sendEmptyMessage(2);
							}
					}
					catch (Exception e)
					{  
						myHandler.sendEmptyMessage(4);
					}
				}};
		myThread.start();
		}
	
	/**
	 * A pic of "null" or "" shows the default image. Any other value is resolved to a file under
	 * /zhuixunbao/ on external storage. A path that resolves outside that folder gets the default
	 * image. A file that exists is decoded on this thread. Otherwise the default image is shown
	 * while AsyncImageTask downloads the image.
	 */
	public void load_pic(String headpic){
        String imgUrl=BaseUrl+headpic;
    	if(headpic.equals("null")||headpic.equals(""))
        {
    		img_intro.setImageResource(R.drawable.default_head);
        }
    	else
    	{
    		String  path=Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/"+headpic;
    		final File f= new File(path);
    		// Stops names such as "../x.png" from reading or writing files outside the cache
    		// folder.
    		if(!isInsideDir(new File(Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/"), f))
    		{
    			img_intro.setImageResource(R.drawable.default_head);
    			return;
    		}
    		if(f.exists()) 
    		{
    			FileInputStream  fis;
    			try {
    				fis = new FileInputStream(path);
    				final Bitmap bit=BitmapFactory.decodeStream(fis);
    				img_intro.setImageBitmap(bit);	
    				try {
    				fis.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    					}
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    				}    			
    		}
    		else
    		{
    				try {
						// URL-encodes the user id part of the path. For example, "pic/u 1/a.jpg"
						// with user id "u 1" becomes "pic/u+1/a.jpg", because URLEncoder turns a
						// space into "+".
						String myString = headpic.replace(userid, URLEncoder.encode(userid,"utf-8"));
						imgUrl=BaseUrl+myString;
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
                	img_intro.setImageResource(R.drawable.default_head);
    				// The callback gets the local path back as mypath. It shows the downloaded
    				// image and saves it to that path for the next visit.
    				imageTask.loadImage(1, imgUrl, path, new AsyncImageTask.ImageCallback(){
    	                      public void imageLoaded(Drawable image,int id,String mypath) {													
		                            if(image!=null) 
		                            { 
		                            	img_intro.setImageDrawable(image);   
		                            	File f= new File(mypath);
		                            	// The image is saved only when no file exists at that
		                            	// path, so a cached copy is never overwritten.
		                            	if(!f.exists()) 
		                            	GlobalVar.Save_drawable_to_file(image,mypath);
		                             }
		                     }
		            });
               }
    	}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Requiring the
	 * separator after the base rejects a sibling such as "zhuixunbao2" and also the base folder
	 * itself. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.startsWith(b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Carries the status code from getJosn. rec_data is set only when rec_type is 1 and is null
	 * for codes 2 to 4.
	 */
	public class Return_Type{
    	public int rec_type;
    	public JSONArray rec_data;	
	} 
	
}
