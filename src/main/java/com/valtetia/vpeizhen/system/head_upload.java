/*
 * Lets the user set a head image by taking a photo or picking one from the gallery, cropping it to
 * a 120-pixel square, saving it and uploading it to the server. Control runs through
 * onActivityResult in order: a camera or gallery result starts the crop, the crop result goes to
 * setPicToView, setPicToView starts upload_head on a worker thread, and that thread reports back
 * through myHandler. The fields userid, saveFile and headpic carry data between these steps. On
 * creation, the head name stored in preferences is shown from the local copy, or downloaded if
 * that copy is missing.
 */
package com.valtetia.vpeizhen.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.DBHelper;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class head_upload extends Activity{
	
	private TextView mTextView;
	private ImageButton mImageButton;
	private ImageView img;
	private Button b_photo;
	private Button b_picture;
	/**
	 * Read from GlobalVar in onCreate and used for the saved file name, the upload form, the
	 * download URL and the database update.
	 */
	private String userid;
	private Bitmap savePhoto;
	/**
	 * Written by the upload thread before it sends message 1, so the handler's case 1 reads the
	 * server's new head name.
	 */
	private String headpic;
	/**
	 * Set by setPicToView before upload_head starts, so the worker thread always posts the file
	 * just cropped.
	 */
	private File saveFile;
	private ProgressDialog pd1;
	private String headUrl;
	private AsyncImageTask imageTask;
	private String baseUrl;

	
    /* 请求码*/
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    /**
     * Each request code routes its result to one branch of onActivityResult.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;
    
    /**
     * The name is fixed once, when the instance is built, and kept in the saved state across a
     * recreation, so the file the camera writes to is the same file onActivityResult later crops.
     */
    File tempFile = new File(Environment.getExternalStorageDirectory(),
    		                  getPhotoFileName());
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field initializer has already built a name from the current time, so this replaces
		// it with the file the camera was told to write to.
		if (savedInstanceState != null)
			tempFile = new File(savedInstanceState.getString("tempFile"));
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除窗口标题栏
        setContentView(R.layout.head_upload);        
        mTextView = (TextView)findViewById(R.id.tvTop);
		mTextView.setText("头像上传");
		Button b_finish= (Button)findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);
		GlobalVar appState = (GlobalVar)getApplicationContext();
		userid =appState.getUserId_2();
		//获取server的网络路径
		baseUrl = appState.getHost();
		b_photo = (Button)this.findViewById(R.id.b_photo);
		b_picture =(Button)this.findViewById(R.id.b_picture);
        img = (ImageView)findViewById(R.id.b_img);
        mImageButton = (ImageButton)findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    finish();	

			}
		});
        
  	  	imageTask = new AsyncImageTask();
  	  	//设置上传的等待框~
        pd1 = new ProgressDialog(this);
        // The back key cancels the dialog, but a touch outside it does not.
        pd1.setCancelable(true);	
    	pd1.setCanceledOnTouchOutside(false);
    	pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {   
            @Override    
            public void onCancel(DialogInterface dialog) {   
                pd1.dismiss();    
            }    
        });
        
        b_photo.setOnClickListener(new OnClickListener(){
          public void onClick(View view){
              //调用相机
              GlobalVar appState = (GlobalVar)getApplicationContext();   
              if(appState.isNetConnected()){
      			 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            	 // With EXTRA_OUTPUT the camera writes the full image to tempFile.
            	 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                 startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
               }else{
            	   Toast.makeText(getApplicationContext(), "网络连接错误！",Toast.LENGTH_SHORT).show();
               }
          }
        });
        
        b_picture.setOnClickListener(new OnClickListener(){
            public void onClick(View view){
                //从相册选择
                GlobalVar appState = (GlobalVar)getApplicationContext();   
                if(appState.isNetConnected()){
        			Intent i=new Intent(Intent.ACTION_PICK,null);
        			i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(i,PHOTO_REQUEST_GALLERY);
                 }else{
              	   Toast.makeText(getApplicationContext(), "网络连接错误！",Toast.LENGTH_SHORT).show();
                 }
            }
          });
        
        // An empty stored value means no upload has been recorded, so the default image shows; an
        // exception here leaves the image as it was.
        try {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        	String headUrl = sp.getString("headpic","");
        	if(!"".equals(headUrl)){
				loadHead(img,headUrl);  					
			}else{
				img.setImageResource(R.drawable.default_head);
			}
		} catch (Exception e) {
		}        
      } 
   
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target path so onCreate can restore it if the activity is recreated
        // while the camera is open.
        outState.putString("tempFile", tempFile.getPath());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // EXTRA_OUTPUT was set, so the camera returns its image in tempFile rather than in data,
        // and the file is the crop source. A cancelled camera has written nothing.
        case PHOTO_REQUEST_TAKEPHOTO://由照相而来
        	if (resultCode == RESULT_OK)
        		startPhotoZoom(
        			Uri.fromFile(tempFile), 120);
        	break;
        	
        case PHOTO_REQUEST_GALLERY://由相册而来
        	// A null intent, as from a cancelled pick, skips cropping.
        	if (data != null)
        		startPhotoZoom(data.getData(), 120);
        	break;
        case PHOTO_REQUEST_CUT://处理后的返回
        	// The crop was asked for return-data, so the bitmap arrives in the intent extras.
        	if (data != null)
        		setPicToView(data);
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * Looks first for a copy at vpeizhen/<headUrl> on external storage and decodes it directly.
     * Otherwise it builds the URL as baseUrl plus headUrl, shows the default image and loads the
     * image asynchronously, passing the local path so the callback can cache it there.
     */
    private void loadHead(ImageView img,String headUrl) {
	    String path = Environment.getExternalStorageDirectory().getPath()+"/vpeizhen/"+headUrl;
		File f = new File(path);
		if(f.exists()){
			FileInputStream fis;
			try {
				fis = new FileInputStream(path);
			        //将fis转换为位图
			        Bitmap bit = BitmapFactory.decodeStream(fis);
			        img.setImageBitmap(bit);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else{

			String myString = "";
			try 
			{
				// Every occurrence of userid in headUrl is URL-encoded, e.g. a userid of "a b"
				// becomes "a+b"; if encoding throws, myString stays empty.
				myString=headUrl.replace(userid,URLEncoder.encode( userid,"utf-8"));
				myString = baseUrl+myString;
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}			
			// Shown until the asynchronous load returns.
			img.setImageResource(R.drawable.default_head);
			imageTask.loadImage(0, myString, path, new AsyncImageTask.ImageCallback() {
				
				public void imageLoaded(Drawable image, int rowIndex, String mypath) {
					try 
					{
						ImageView mainBg=(ImageView)findViewById(R.id.b_img);
						if(image!=null)
						{
							if(mainBg!=null)
							{
								mainBg.setImageDrawable(image);
							    // The drawable is written to the local path only if it isn't there
							    // yet, so later starts take the file branch.
							    File f = new File(mypath);
							    if(!f.exists()){
								    GlobalVar.Save_drawable_to_file(image, mypath);
							}
							}
						}else
						{
							// A null image falls back to the default picture.
							mainBg.setImageResource(R.drawable.default_head);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});    		
    	}
	}

	/**
	 * Passing size for both outputs with a 1:1 aspect gives a square result, e.g. 120 yields a
	 * 120x120 bitmap.
	 */
	private void startPhotoZoom(Uri uri, int size) {
    	
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
    	// crop为true是设置在开启的intent中设置显示的view可以剪切
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪切的大小
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // Makes the crop return the bitmap under the "data" extra, which setPicToView reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
	
    /**
     * Shows the cropped bitmap, saves it through GlobalVar.saveBitmap as head_<userid>.jpg (userid
     * "u1" gives head_u1.jpg), then shows the progress dialog and starts the upload. A missing
     * extras bundle does nothing.
     */
    private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data"); 
            savePhoto = photo;
            img.setImageBitmap(photo);
            String fileName = "head_"+userid+".jpg";
            GlobalVar appState = (GlobalVar)getApplicationContext();
            saveFile = appState.saveBitmap(photo, fileName);
            pd1.setMessage("正在上传头像数据.....");
    	    pd1.show();
            upload_head();
        }
    }
    
    @SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
        "'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    
    public void upload_head(){
    	// The network call runs off the main thread, and results come back only through myHandler
    	// messages.
    	new Thread(){
			public void run(){
				// Gives this worker thread its own Looper.
				Looper.prepare();
				GlobalVar appState = (GlobalVar)getApplicationContext();
	            String uploadUrl = appState.getHost()+"uploader.php?";
	            Map<String,String> m = new HashMap<String, String>();
	            m.put("userid", userid);
	            m.put("uploadType", "head");
	            String da = GlobalVar.get_date_time();
				// para is derived from userid and the timestamp da by GlobalVar.MD5_url, and both
				// are sent with the form.
				String para = GlobalVar.MD5_url(userid,da);
	      	    m.put("para", para); 
	            m.put("da",da); 
	            String response ="";
	            try {
	            	// Posts the form fields together with saveFile and takes the server's reply as
	            	// a JSON string.
	            	response= appState.doPost(uploadUrl,m,saveFile);
	            	JSONObject jsonObject = new JSONObject(response);	               
	               String tag = jsonObject.getString("Tag");
	               // Only Tag "20010" counts as success; any other tag sends message 2, and any
	               // exception, including bad JSON or a missing key, sends message 3.
	               if(tag.equals("20010")){
	            	   headpic = jsonObject.getString("headpic");
	            	   //保存头像路径
	               	   SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(head_upload.this); 
	   				   Editor editor = sp.edit();
					   editor.putString("headpic",headpic);
					   // commit writes synchronously, so the new name is stored before the handler
					   // runs and before the next onCreate reads it.
					   editor.commit(); 
	            	   myHandler.sendEmptyMessage(1);
  	               }else{
	            	   myHandler.sendEmptyMessage(2);
  	               }
	            }catch (Exception e) {
	            	myHandler.sendEmptyMessage(3);
					e.printStackTrace();
					Log.i("cat", ">>>>>> 上传头像错误！");
				}
			}
		}.start();
    }
    
    /**
     * Built as the instance is constructed on the main thread, so messages from the upload thread
     * are handled on the UI thread: 1 for success, 2 for a refused upload, 3 for an error.
     */
    Handler myHandler = new Handler(){				
		@Override
		public void handleMessage(Message msg) {
				switch (msg.what){
			    case 1:	
				try{	               
	                GlobalVar appState = (GlobalVar)getApplicationContext();
	                Context mContext = getApplicationContext();
                    // Records the new head name for this user in the local database.
                    DBHelper da=new DBHelper(mContext);  
                    da.getReadableDatabase();
                    //将头像写入数据库
                    da.update_user_head(userid, headpic);
                    String bimapUrl = Environment.getExternalStorageDirectory().getPath()+"/zhuixunbao/"+headpic;
                    String ss2 = "头像上传成功！\n";
					Dialog alertDialog = new AlertDialog.Builder(head_upload.this).
							setTitle("提示").
							setMessage(ss2).
							setPositiveButton("确认", null).
							create();
					// The progress dialog closes before the result dialog opens.
					pd1.dismiss();
					alertDialog.show();
			    }catch (Exception e) {
			    	
			    }
				break;
			    case 2:
			    	// The server answered, but not with the success tag.
			    	pd1.dismiss();
				    Dialog alertDialog = new AlertDialog.Builder(head_upload.this).
					setTitle("提示").
					setMessage("未能上传成功，请重试！").
					setPositiveButton("确认", null).
					create();
				    alertDialog.show();
				    break;
				    //上传文件出错
			    case 3:
			    	// Posting or parsing the reply threw an exception.
			    	pd1.dismiss();
				    Dialog alertDialog2 = new AlertDialog.Builder(head_upload.this).
					setTitle("提示").
					setMessage("上传文件发生错误，请重试！").
					setPositiveButton("确认", null).
					create();
				    alertDialog2.show();
				    break;
			    }
	        super.handleMessage(msg);
		}		
	};  	    
}
