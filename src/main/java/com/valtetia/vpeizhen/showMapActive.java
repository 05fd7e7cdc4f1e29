/*
 * Shows a location from the "xpos"/"ypos" extras as a marker on an AMap map, with optional user
 * id, time and street text and an optional thumbnail. The thumbnail loads on a worker thread from
 * a storage cache or over HTTP and is handed back through message 1 to myHandler, which shows it
 * and reveals the line_taxi panel. Tapping the thumbnail opens photo_scale with the full-size URL.
 * The "操作" button opens a choice list from R.array.map_select_action.
 */
package com.valtetia.vpeizhen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class showMapActive extends FragmentActivity {
	private TextView mTextView;
	private ImageButton mImageButton;
	
	private Double lat,lng;
	private String userid;
	private String street;
	private String post_time;
	private String imgUrl;
	private LinearLayout line_temp;
	private ImageView img;
	private AMap aMap;
	private Thread myThread;
	
	private Bitmap bitmap;
	
	/**
	 * Created on the main thread during field initialisation, so handleMessage runs on the UI
	 * thread. Message 1 shows the loaded bitmap and clears the worker reference; message 2, sent
	 * on failure, changes nothing.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				img.setImageBitmap(bitmap);
				line_temp.setVisibility(View.VISIBLE);
				if(myThread != null)
					myThread.interrupt();
				myThread = null;
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Expects imgUrl to be non-empty; onCreate calls this only in that case. Each call starts a
	 * new thread, so Looper.prepare runs once per thread.
	 */
	public void loadData() {
		myThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try{
                    
	       			// headpic keeps the relative name for the cache path; imgUrl itself stays
	       			// relative, the click on the thumbnail prefixes the host too.
	       			String headpic = imgUrl;
					GlobalVar appState = (GlobalVar) getApplicationContext();
					String picUrl = appState.getHost() + imgUrl;	       			
	       			String path = Environment.getExternalStorageDirectory().getPath()
		                + "/zhuixinbao/"+headpic ;
	       			File f = new File(path);
	       			// On a cache hit only FileNotFoundException is caught here; any other
	       			// exception reaches the outer catch and sends message 2.
	       			if(f.exists()){//直接读取sd卡中的图片
	       				FileInputStream fis;
	       				try {
	       					fis = new FileInputStream(path);
	       					// shown by the handler on the UI thread
	       					bitmap=BitmapFactory.decodeStream(fis);
	       					fis.close();
	       				} catch (FileNotFoundException e) {
	       					e.printStackTrace();
	       				}
	       			}else {
	       				// A null download result still sends message 1, which then sets a null
	       				// bitmap.
	       				bitmap = GlobalVar.getHttpBitmap(picUrl);
	       			}
                    
	          	    myHandler.sendEmptyMessage(1);  
				}catch(Exception e)
				{
					myHandler.sendEmptyMessage(2); 
				}
			}
		};
		myThread.start();
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_map);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("地图位置");
		line_temp = (LinearLayout) findViewById(R.id.line_taxi);
		
		
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		GlobalVar appState = (GlobalVar) getApplicationContext();
		
		Intent intent = getIntent();
		// Missing extras default to 0, which places the marker at latitude 0, longitude 0.
		lat = intent.getDoubleExtra("xpos", 0);
		lng = intent.getDoubleExtra("ypos", 0);
		
		userid = intent.getStringExtra("userid");
		userid = appState.trimStr(userid);
		street = intent.getStringExtra("street");
		street = appState.trimStr(street);
		post_time = intent.getStringExtra("post_time");
		post_time = appState.trimStr(post_time);
		// Unlike the other extras, imgUrl is not trimmed; the equals check at the end of onCreate
		// needs this extra to be present.
		imgUrl = intent.getStringExtra("taxi_pic");
		
		TextView mText = (TextView) findViewById(R.id.b_userid);
		TextView lab_userid = (TextView) findViewById(R.id.lab_userid);
		// The label and its value are shown or hidden together, depending on whether the trimmed
		// value is empty.
		if(!userid.equals("")){
		    lab_userid.setVisibility(View.VISIBLE);
		    mText.setText(userid);
		    mText.setVisibility(View.VISIBLE);}
		else
		{
			lab_userid.setVisibility(View.GONE);
			mText.setVisibility(View.GONE);
		}
		
		TextView lab_time = (TextView) findViewById(R.id.lab_time);
		TextView mTime = (TextView) findViewById(R.id.b_time);
		if(!post_time.equals("")){
			lab_time.setVisibility(View.VISIBLE);
			mTime.setText(post_time);
			mTime.setVisibility(View.VISIBLE);}
		else
		{lab_time.setVisibility(View.GONE);
		 mTime.setVisibility(View.GONE);}
		
		
		TextView mStreet = (TextView) findViewById(R.id.b_street);
		mStreet.setText(street);
		
		line_temp = (LinearLayout) findViewById(R.id.line_taxi);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		img = (ImageView) findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i=new Intent(showMapActive.this,photo_scale.class);
				Bundle bundle=new Bundle();
				// Thumbnail URL to full-size URL, e.g. "p/a-small.jpg" becomes "p/a.jpg".
				String imgtemp = imgUrl.replace("-small","");
				if(imgtemp != null && !imgtemp.equals("")){
					// Prefixes the host the same way loadData does, so photo_scale receives an
					// absolute URL.
					bundle.putString("imageUrl",((GlobalVar) getApplicationContext()).getHost() + imgtemp);
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});	
		
		
		Button btn=(Button)findViewById(R.id.b_finish);
		btn.setText("操作");
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        new AlertDialog.Builder(showMapActive.this)
		        .setTitle("选择操作")
		        .setItems(R.array.map_select_action, new DialogInterface.OnClickListener() {			 
		            public void onClick(DialogInterface dialog, int which) {

		            }
		        })		       
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() {			 
		            public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();	
		            }
		        })
                .show();
			}
		});
		
		LatLng pos = new LatLng(lat, lng);
		// Adds a default marker with hue 0 and moves the camera straight to the point at zoom 15,
		// with no bearing or tilt.
		if(aMap == null){
			aMap = ((SupportMapFragment) getSupportFragmentManager()
			.findFragmentById(R.id.map)).getMap();
			aMap.addMarker(new MarkerOptions().position(pos).icon(
					BitmapDescriptorFactory.defaultMarker(0)));
			CameraPosition newPos = new CameraPosition.Builder().target(pos)
					.zoom(15).bearing(0).tilt(0).build();
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPos));

		}
		if(!imgUrl.equals(""))
		{
			// The placeholder stays until the handler replaces it with the loaded bitmap.
			img.setImageResource(R.drawable.load_pic);
		    loadData();
		}
	}

	/**
	 * Measures the view unconstrained, lays it out at its natural size and returns the view's own
	 * drawing cache bitmap.
	 */
	public static Bitmap getViewBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	public void onStopAnimation(View view) {
		// Depends on aMap, which onCreate sets.
		aMap.stopAnimation();
	}
}
