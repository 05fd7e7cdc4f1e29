/*
 * Shows one image from the "imageUrl" intent extra. It reads a cached copy from external storage
 * when one exists, and otherwise downloads the image through AsyncImageTask and saves it to that
 * cache path. A progress dialog covers the load, and a posted runnable centres the image only if
 * the view already holds a drawable. The zoom buttons and center() first load the shared matrix
 * from the view's current image matrix, so any change made by the touch listener is kept rather
 * than overwritten.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.base.MulitPointTouchListener;
import com.valtetia.vpeizhen.nurse.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class photo_scale extends Activity {
	private TextView mTextView;
	private ImageButton mImageButton;
	private ProgressDialog pd1;
	
	private Drawable drawable;
    private AsyncImageTask imageTask;

	private ImageView view;
	/**
	 * Scratch matrix shared by both zoom buttons and center(); each of them overwrites it from the
	 * view before changing it.
	 */
	private Matrix matrix;
	private ImageButton zoom_in;
	private ImageButton zoom_out;
	/**
	 * Zoom pivot, refilled by setMid() before every scale.
	 */
	private PointF mid;
	private DisplayMetrics dm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_scale);
		
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("图片浏览");
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Intent intent = getIntent();
		String picUrl = intent.getStringExtra("imageUrl");
		
		view = (ImageView) findViewById(R.id.image_View);
		zoom_in = (ImageButton) findViewById(R.id.ibtn_zoom_in);
		zoom_out = (ImageButton) findViewById(R.id.ibtn_zoom_out);
		matrix = new Matrix();
		matrix.postTranslate(120, 120);
		
    	imageTask = new AsyncImageTask();
        
        pd1=new ProgressDialog(this);
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        // Cancelling with the back key drops the reference to the pending network result; the
        // download callback still runs and can still set the image.
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	 
            public void onCancel(DialogInterface dialog) {
             
                drawable=null;
            }
        });

		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		// With no URL nothing loads and the dialog is never shown.
		if (picUrl != null && !picUrl.equals("")) {
			load_image(view, picUrl);
		}
		mid = new PointF();
		setListener();
	}
    
	private void load_image(ImageView img,String headUrl){
		pd1.setMessage("正在加载图片,请稍候......");
		pd1.show();	
		
		GlobalVar appState = (GlobalVar) getApplicationContext();
		// The cache path depends only on the file name GlobalVar derives from the URL, so the same
		// URL always maps to the same file.
		String filename = appState.getFileName(headUrl);
		String path = Environment.getExternalStorageDirectory().getPath()
                + "/zhuixunbao/"+filename ;
		File f = new File(path);
		// A cache hit decodes on the UI thread and dismisses the dialog whether decoding succeeds
		// or throws IOException.
		if(f.exists()){//直接读取sd卡中的图片
			FileInputStream fis;
			try {
				fis = new FileInputStream(path);
				Bitmap bit=BitmapFactory.decodeStream(fis);
				fis.close();
				img.setImageBitmap(bit);
				pd1.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				pd1.dismiss();
			}
		}else //从网络获取图片
		{
	        // The callback saves the downloaded image to the same path, so the next open of this
	        // URL takes the cache branch; the dialog is dismissed only if an image arrives and the
	        // view is found.
	        drawable = imageTask.loadImage(0,headUrl, path,new AsyncImageTask.ImageCallback() {	  
	                public void imageLoaded(Drawable image, int id, String path){ 
	                	if(image !=null)
	                	{
	                        ImageView mainBg = (ImageView) photo_scale.this.findViewById(R.id.image_View);
	        				if(mainBg != null)
	        				{
	                    		mainBg.setImageDrawable(image);
	        					if(image != null)
	        						GlobalVar.Save_drawable_to_file(image, path);
	        					
	        					pd1.dismiss();
	        				}
	                	}
	                }
	        });
		}
        // Posting delays the check until after layout; for a network load the drawable is usually
        // still missing here, so centring is skipped.
        img.post(new Runnable(){

			@Override
			public void run() {
				
		        if(view.getDrawable()!= null)
		        {
		        	center();
		        }
			}});
	}

	private void setListener(){
		
		view.setOnTouchListener(new MulitPointTouchListener());
		zoom_in.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Without a drawable there is nothing to scale, and setMid() would dereference a
				// null drawable.
				if(view.getDrawable() == null)
					return;
				matrix.set(view.getImageMatrix());
				setMid();
				// The factors are asymmetric: one zoom in followed by one zoom out gives 1.3 × 0.8
				// = 1.04, not 1.0.
				matrix.postScale(1.3f, 1.3f,mid.x,mid.y);
				view.setImageMatrix(matrix);
				view.invalidate();
			}
		});//按钮事件监听
		zoom_out.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(view.getDrawable() == null)
					return;
				matrix.set(view.getImageMatrix());
				setMid();
				matrix.postScale(0.8f, 0.8f,mid.x,mid.y);
				view.setImageMatrix(matrix);
				view.invalidate();
			}
		});
	}
	Rect rect;
	/**
	 * The pivot is the centre of the drawable's bounds in its own coordinates, not the view's; for
	 * example, bounds of 400×300 give the pivot (200, 150).
	 */
	private void setMid()
	{
		rect = view.getDrawable().getBounds();
		mid.x = view.getDrawable().getBounds().centerX();
		mid.y = view.getDrawable().getBounds().centerY();
	}
	
	/**
	 * Adds a translation that centres the image on any axis where it is smaller than the view. For
	 * example, a view 1080 wide with a drawable 600 wide and rect.left 0 gives deltaX = (1080 −
	 * 600) / 2 = 240. Any exception is logged, and the view keeps its old matrix.
	 */
	private void center() { 
		try{
	        matrix.set(view.getImageMatrix()); 
	        Rect rect = new Rect(0, 0, 0, 0); 
	        view.getDrawingRect(rect); 
	
	        float height = (float)view.getDrawable().getBounds().height(); 
	        float width = (float)view.getDrawable().getBounds().width(); 
	
	        float deltaX = 0, deltaY = 0; 
	        int view_Width = rect.width(); 
	        int view_height = rect.height(); 
	
	        if (width < view_Width) { 
	            deltaX = (view_Width - width) / 2 - rect.left; 
	        }else if (rect.left > 0) { 
	            deltaX = -rect.left; 
	        } else if (rect.right < view_Width) { 
	            deltaX = view_Width - rect.right; 
	        } 
	        if (height < view_height) { 
	            deltaY = (view_height - height) / 2 - rect.top; 
	        }else if (rect.top > 0) { 
	            deltaY = -rect.top; 
	        } else if (rect.bottom < view_height) { 
	            deltaY = view_height - rect.bottom; 
	        } 
	
	        matrix.postTranslate(deltaX, deltaY); 
	        view.setImageMatrix(matrix);
		}catch(Exception e)
        {
        	Log.i("cat",">>>>>> 大图居中发生错误！");
        }
	    }
}
