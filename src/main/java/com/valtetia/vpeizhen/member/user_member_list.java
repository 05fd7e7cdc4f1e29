/*
 * Shows a paged list of members fetched as JSON from the server, and either opens a member's
 * details or returns the chosen member to the caller. onCreate builds the list with a "load more"
 * footer and a custom adapter that draws name, address and a head picture. The picture comes from
 * an external-storage cache or is downloaded asynchronously. load_data runs getJosn on a worker
 * thread, turns the JSON rows into maps and posts them to myHandler, which appends them on the UI
 * thread. fromLoad, the page offset, and myThread, the single loader thread, are shared between
 * the UI and the worker thread.
 */
package com.valtetia.vpeizhen.member;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.AsyncImageTask.ImageCallback;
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

public class user_member_list extends Activity implements OnScrollListener {
	private ListView mListView;
	private TextView mTextView;
	private Button loadMoreButton;
	private View loadMoreView;
	private ImageButton mImageButton;
	private SimpleAdapter mAdapter;
	private List<Map<String, Object>> mList;
	/**
	 * Offset of the next page; the worker thread adds the number of rows received, so it goes 0,
	 * 10, 20 with full pages.
	 */
	private int fromLoad=0;
	/**
	 * Page size sent as the "to" parameter, and also the threshold myHandler uses to hide the
	 * load-more button.
	 */
	private int LoadStep=10;
	private String userid;
	private String city_id;
	private ProgressDialog pd1;
	private String BaseUrl;
	/**
	 * At most one loader thread runs: load_data returns early while this one is alive, and
	 * cancelling pd1 interrupts it and clears it.
	 */
	private Thread myThread;
	private ImageView img;
	private AsyncImageTask imageTask;
	private String filter_user="";
	/**
	 * "0" means browse mode, where a click opens the detail screen; any other value means picker
	 * mode, where a click returns the row to the caller.
	 */
	private String select_member;
	/**
	 * Request code for the member input screen; onActivityResult matches on it.
	 */
	private static final int insert_member = 1;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Map<String,Object> mymap;
			switch (requestCode) {
				case insert_member:
					int pos = data.getIntExtra("position",0);
					if(pos>=0){
						String temp=data.getStringExtra("memo");
						mymap = mList.get(pos);
						mymap.put("memo", temp);
						mList.set(pos, mymap);
						mAdapter.notifyDataSetChanged();
					}
					break;  
				default:
					break;  
			}			
		}
	}  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hospital_rec);
		
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("所有人员"); 
		
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        GlobalVar appState = ((GlobalVar)getApplicationContext());      
        userid=appState.getUserId_2();
        BaseUrl=appState.getHost();
        imageTask=new AsyncImageTask();   
        // Taken from the launching intent and passed through GlobalVar.trimStr before it is
        // compared with "0" on item click.
        select_member=appState.trimStr(getIntent().getStringExtra("select_member"));
        
		ImageButton mButton;
		mButton=(ImageButton) findViewById(R.id.b_finish);
		mButton.setImageDrawable(getResources().getDrawable(R.drawable.member_add));
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(user_member_list.this,user_member_input.class);
				Bundle bundle=new Bundle();
				// edit_flag "0" opens the input screen for a new member; its result comes back
				// through onActivityResult under insert_member.
				bundle.putString("edit_flag", "0");
				
				i.putExtras(bundle);
				startActivityForResult(i, insert_member);  
			}
		});
        //创建listview最后的加载更多按钮
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new OnClickListener(){   
			@Override
			public void onClick(View v) {
				 GlobalVar appState = ((GlobalVar)getApplicationContext());
				 // Loads the next page only when online; myHandler restores the "加载更多" text
				 // whatever the outcome.
				 if (appState.isNetConnected()){
					loadMoreButton.setText("数据加载中...");
					load_data();
				}	
				else
				{
					Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
				}
			}
			});
		
        ImageButton button = (ImageButton)findViewById(R.id.b_finish);
        
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setEmptyView(findViewById(R.id.my_text));

        // The footer is added before setAdapter below, which older ListView versions require for
        // footers to show.
        mListView.addFooterView(loadMoreView);  //设置列表底部视图   
    	    	
    	mListView.setOnScrollListener(this);
        // With empty from/to arrays SimpleAdapter binds nothing itself; getView fills every field
        // by hand.
        String[] mFrom = { };
        int[] mTo = { };
        mList = new ArrayList<Map<String, Object>>();
        mAdapter = new SimpleAdapter(this, mList, R.layout.user_member_list, mFrom, mTo){
		    @Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
        	View view = super.getView(position, convertView, parent);  
        	HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
        	final GlobalVar applicationContext=((GlobalVar)getApplicationContext());
            String c_name= "姓  名："+ map.get("cname").toString();
            TextView lab_username=(TextView) view.findViewById(R.id.lab_username);
            lab_username.setText(c_name);
			String address= "地  址："+ map.get("address").toString();
            TextView lab_address=(TextView) view.findViewById(R.id.lab_address);
            lab_address.setText(address);          
			img= (ImageView) view.findViewById(R.id.img);   
            Log.d("report","正在更新界面！");
            String headpic=map.get("headpic").toString();
            String imgUrl=BaseUrl+headpic;
            final String mypath;
            // The position is stored as the tag so the download callback can find this ImageView
            // with findViewWithTag. If the row has been recycled to another position by then, the
            // lookup misses and the image is dropped.
            img.setTag(position);
            // org.json's getString returns the text "null" for a JSON null, so both "null" and an
            // empty string mean there is no picture.
            if(headpic.equals("null") || headpic.equals("")){
            	img.setImageResource(R.drawable.default_head);
            }
            else{
            	// Cache path is the external storage root plus "/zhuixunbao/" plus the server's
            	// relative headpic path.
            	mypath=Environment.getExternalStorageDirectory().getPath() + "/zhuixunbao/" + headpic;
                File f = new File(mypath);
                File picDir = new File(Environment.getExternalStorageDirectory().getPath() + "/zhuixunbao");
                // Any headpic whose canonical path leaves the cache folder, for example one
                // containing "../", gets the default head and is neither read nor downloaded.
                if (!isInsideFolder(picDir, f)) {
                	img.setImageResource(R.drawable.default_head);
                }
                else if (f.exists()) {
    				try {
    					FileInputStream fis = new FileInputStream(mypath);
    					Bitmap bit=BitmapFactory.decodeStream(fis);
    					img.setImageBitmap(bit);
    					try {
    						fis.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				} catch (FileNotFoundException e) {
    					e.printStackTrace();
    				}
            	}
                else{
                	// Shows the placeholder and then downloads. Every occurrence of userid in the
                	// path is URL-encoded first, so a non-ASCII id such as "张三" becomes
                	// "%E5%BC%A0%E4%B8%89" in the URL, while the local cache path keeps the raw
                	// text.
                	img.setImageResource(R.drawable.default_head);
                	try {
                		String myString=headpic.replace(userid, URLEncoder.encode(userid, "utf-8"));
                		imgUrl=BaseUrl+myString;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                	imageTask.loadImage(position, imgUrl, mypath, new ImageCallback() {
                		@Override
                		public void imageLoaded(Drawable image, int id,String mypath) {
                			if(image!=null){
                				ImageView mainBg=(ImageView) mListView.findViewWithTag(id);
                				if(mainBg!=null){
                					mainBg.setImageDrawable(image);
                					File f = new File(mypath);
                					if(!f.exists()){
                						GlobalVar.Save_drawable_to_file(image, mypath);
                					}
                				}
                			}
                		}
                	});
                }
            }                      
			return view;
		}
		};
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.my_text));
        mListView.setOnItemClickListener(new OnItemClickListener() {
    		@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				String rec_id = map.get("id").toString();
				// Browse mode opens the detail screen with only the row id.
				if(select_member.equals("0")){
					Intent i=new Intent(user_member_list.this,user_member_info.class);
					Bundle bundle=new Bundle();
					bundle.putString("rec_id", rec_id);
					i.putExtras(bundle);
					startActivity(i);
				}else{
					String c_name = map.get("cname").toString();
					String phone = map.get("phone").toString();
					String address= map.get("address").toString();
					String card_no= map.get("card_num").toString();
					String address_desc= map.get("address_desc").toString();
					String lat= map.get("lat").toString();
					String lng= map.get("lng").toString();
					
					// Picker mode returns the row's fields, including lat/lng as strings, under
					// renamed keys (card_num becomes card_no, cname becomes c_name) and closes
					// this screen.
					Intent intent = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("c_name", c_name);
					bundle.putString("phone", phone);
					bundle.putString("address", address);
					bundle.putString("card_no", card_no);
					bundle.putString("address_desc", address_desc);
					bundle.putString("lat",lat);
					bundle.putString("lng",lng);
					intent.putExtras(bundle);
				    setResult(RESULT_OK, intent);
					finish();
				}
			}
    	});
        
        pd1 = new ProgressDialog(this);
		pd1.setCancelable(true);// 设置进度条是否可以按退回键取消
		pd1.setCanceledOnTouchOutside(false);
		// Back-key cancel interrupts the worker so it skips posting rows.
		pd1.setOnCancelListener(new OnCancelListener(){
			 @Override
			    public void onCancel(DialogInterface dialog){
				 	if(myThread!=null){
				 		myThread.interrupt();
					}
				 	// Clearing the field lets load_data start a fresh thread at once, even if the
				 	// interrupted one is still blocked in the HTTP call.
				 	myThread=null;
			    }
		});
		if (appState.isNetConnected()){
			pd1.setMessage("正在加载数据,请稍候......");
			pd1.show();
			// The footer stays hidden until the first page tells myHandler whether more rows may
			// exist.
			loadMoreButton.setVisibility(View.GONE);
			load_data();
		}	
		else
		{
			Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
		}
	}	
	
	public class Return_Type{
		/**
		 * rec_type is 1 when rows were parsed, 2 when the server answered "40024", 3 on a non-200
		 * status and 4 on any exception, including malformed JSON. rec_data is set only for 1.
		 */
		public int rec_type;//返回数据情况：1：数据RET正常。2：数据为空。3：网络错误。4：没取到数据或数据出错。
		public JSONArray rec_data;//返回的数据
	}
	
	/**
	 * Blocking network call meant for the worker thread. It refreshes host, user id and city from
	 * GlobalVar, then sends a GET to get_bill.php with paging and signature parameters, with a 15
	 * s connect timeout and a 60 s read timeout.
	 */
	public Return_Type getJosn(int from,int step,String f_user) {
		GlobalVar appState = ((GlobalVar)getApplicationContext());
		BaseUrl=appState.getHost();
        userid=appState.getUserId_2();
        city_id=appState.getCityId();
        List<NameValuePair>  params = new  ArrayList <NameValuePair> (); 
        params.add( new  BasicNameValuePair( "userid" ,userid+""));
        params.add( new  BasicNameValuePair( "type" , "get_user_member"));
        params.add( new  BasicNameValuePair( "from" ,Integer.toString(from)));
        params.add( new  BasicNameValuePair( "to" , Integer.toString(step)));
        // The timestamp and its MD5_url signature over userid are sent together, so both must come
        // from the same da value.
        String da=GlobalVar.get_date_time() ;
		String para=GlobalVar.MD5_url(userid, da);
		params.add( new  BasicNameValuePair( "para" , para));
		params.add( new  BasicNameValuePair( "da" , da));
		
		Return_Type ret=new Return_Type();
		try {
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl= BaseUrl + "get_bill.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			//取得HttpClient对象
			HttpClient httpclient = new DefaultHttpClient();
			// 设置连接超时和 Socket 超时  
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); 
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); 
			//请求HttpClient，取得HttpResponse  
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			//请求成功 
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				//取得返回的字符串  
				StringBuilder builder = new StringBuilder();  
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// Lines are joined without separators, which suits a single JSON document or the
				// bare code "40024".
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
					builder.append(s);
				}	
				Log.i("cat", ">>>>>>"+builder.toString());
				if(builder.toString().equals("40024")){
					ret.rec_type=2;
					ret.rec_data=null;	
				}else{
					JSONArray data = new JSONArray(builder.toString());					
					ret.rec_type=1;
					ret.rec_data=data;	
				}
			}else{
				ret.rec_type=3;
				ret.rec_data=null;
			}
		} catch (Exception e) {
			ret.rec_type=4;
			ret.rec_data=null;
		}		
		return ret;	
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	/**
	 * Created during construction on the main thread, so messages are handled on the UI thread.
	 * msg.what carries the worker's rec_type.
	 */
	private Handler myHandler = new Handler() {	        
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					mList.addAll((List<Map<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
					loadMoreButton.setText("加载更多");
					// Compares the whole list size with the page size. For example, a first page
					// of 7 rows hides the button, and a first page of 10 shows it.
					if(mList.size()<LoadStep){
						loadMoreButton.setVisibility(View.GONE);
					}else{
						loadMoreButton.setVisibility(View.VISIBLE); 
					}
					//关闭进度条
					if(pd1!=null)
						pd1.dismiss();
					break;
				// Empty result: nothing is appended and the button keeps its visibility, so after
				// an empty first load it stays hidden.
				case 2: 
					if(pd1!=null)
						pd1.dismiss();
					loadMoreButton.setText("加载更多");
					break;
				case 3: 
					if(pd1!=null)
						pd1.dismiss();
					Toast.makeText(user_member_list.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
					mAdapter.notifyDataSetChanged();
					((TextView)findViewById(R.id.my_text)).setText("网格连接错误!");
					loadMoreButton.setText("加载更多");
					break;
				case 4:
					if(pd1!=null)
						pd1.dismiss();
					Toast.makeText(user_member_list.this, "读取数据错误，请稍候重试！", Toast.LENGTH_LONG).show();
					((TextView)findViewById(R.id.my_text)).setText("读取数据错误!");
					loadMoreButton.setText("加载更多");
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Compares canonical paths, which resolves ".." and symlinks. The trailing separator keeps a
	 * sibling such as "/zhuixunbao2/x" from matching "/zhuixunbao". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File f) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	public void load_data(){
		// Ignores repeated clicks while a page is still loading.
		if (myThread != null && myThread.isAlive()) return;
		myThread=new Thread() { 
				public void run() {  
					Looper.prepare();
					try {
						Return_Type result=getJosn(fromLoad,LoadStep,filter_user);
						// A thread interrupted through the dialog drops the result silently.
						if (!this.isInterrupted()){
						if(result.rec_type==1){//读取并加载数据
							// The offset advances on the worker thread before the rows are posted,
							// so a click that starts the next load after this thread ends already
							// uses the new offset.
							fromLoad=fromLoad+result.rec_data.length();
							List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
							for(int i=0;i<result.rec_data.length();i++) {
								// getString throws if a key is missing. The catch below turns that
								// into message 4, and the whole page is discarded.
								JSONObject obj = result.rec_data.getJSONObject(i);
								Map<String,Object> mMap = new HashMap<String, Object>();
								mMap.put("id", obj.getString("id"));
								mMap.put("cname",obj.getString("cname"));
								mMap.put("address",obj.getString("address"));
								mMap.put("address_desc",obj.getString("address_desc"));
								mMap.put("card_num",obj.getString("card_num"));
								mMap.put("phone",obj.getString("phone"));
								mMap.put("lat",obj.getString("lat"));
								mMap.put("lng",obj.getString("lng"));
								mMap.put("headpic",obj.getString("headpic"));
								rows.add(mMap);
							}
							if (!this.isInterrupted()){
								myHandler.obtainMessage(1, rows).sendToTarget();
							}					
						}else{
							// Codes 2 to 4 are forwarded unchanged as the message's what.
							myHandler.sendEmptyMessage(result.rec_type);
						}
						}
					} catch (Exception e) {
						myHandler.sendEmptyMessage(4);
						}
					}   
			};
			myThread.start();
	}
}
