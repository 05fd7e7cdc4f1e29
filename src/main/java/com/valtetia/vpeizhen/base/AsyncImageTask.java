/*
 * Fetches images from URLs on worker threads and caches them by URL. loadImage answers from the
 * cache when it can. Otherwise a new thread runs loadImageByUrl, stores the result and posts it to
 * a Handler, so ImageCallback runs on the thread that called loadImage.
 */
package com.valtetia.vpeizhen.base;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageTask  {  
	  
    /**
     * Synchronized because worker threads write entries while the calling thread reads them;
     * nothing is ever removed.
     */
    private Map<String, Drawable> imageMap = Collections.synchronizedMap(new HashMap<String, Drawable>());  
    
    private String path;

    /**
     * Returns the cached drawable at once. Otherwise returns null and later calls the callback
     * with the loaded drawable, or with null if loading failed. The callback gets the savePath of
     * its own call.
     */
    public Drawable loadImage(final int id,final String imageUrl, final String savePath , final ImageCallback callback) {  
    	this.path = savePath ;
        // A failed load is stored as null, so for that URL containsKey is true but the null check
        // starts a new download.
        if (imageMap.containsKey(imageUrl)) {  
            Drawable drawable = imageMap.get(imageUrl);  
            if (drawable != null) {  
                return drawable;  
            }  
        }  
        // A Handler created without a Looper argument binds to the calling thread's Looper, so
        // that thread must have one.
        final Handler handler = new Handler() {  
            public void handleMessage(Message message) {  
                callback.imageLoaded((Drawable) message.obj,id,savePath);  
            }  
        };  
        new Thread() {  
            @Override  
            public void run() {  
                super.run();  
                Drawable drawable = loadImageByUrl(imageUrl);  
                imageMap.put(imageUrl, drawable);  
                Message message = handler.obtainMessage(0, drawable);  
                handler.sendMessage(message);  
            }  
        }.start();  
        return null;  
    }  
  
    public static Drawable loadImageByUrl(String imgUrl) {    
        URL myFileUrl = null;    
        Drawable drawable = null;    
        InputStream is = null;     
        try {    
           myFileUrl = new URL(imgUrl);    
            is = (InputStream) myFileUrl.getContent();    
  
            // Any failure, such as a bad URL or content that is not an InputStream, yields null;
            // the finally block still closes the stream.
            drawable = Drawable.createFromStream(is, "src");  
           
        }catch (Exception e) {    
            e.printStackTrace();    
            return null;     
        }  
        finally  
		{
			try
			{
				if(is != null)
				is.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
        return drawable;    
    }    
    
    
    
    public interface ImageCallback {  
        public void imageLoaded(Drawable imageDrawable,int id,String savePath);  
    }  
}
