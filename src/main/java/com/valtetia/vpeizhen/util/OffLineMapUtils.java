/*
 * Returns the folder path for offline map data on external storage, creating amapsdk and then
 * amapsdk/offlineMap inside it when they are absent. The path ends with a slash, or the result is
 * an empty string when storage is not mounted.
 */
package com.valtetia.vpeizhen.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OffLineMapUtils {
    /**
     * 使用方法：OffLineMapUtils.getSdCacheDir(MainActivity.this)
     */
    public static String getSdCacheDir(Context context) {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage falls through to the
        // empty result.
        if (Environment.getExternalStorageState().equals(                                                                                            
                Environment.MEDIA_MOUNTED)) {                                                                              
            File file = Environment.getExternalStorageDirectory();                                 
            File cacheDir = new File(file, "amapsdk");                                                 
            if (!cacheDir.exists()) {                                                                                      
                // mkdir makes a single level, so the parent folder has to exist before offlineMap
                // is created under it.
                cacheDir.mkdir();                                                                                          
            }
            cacheDir = new File(cacheDir, "offlineMap");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }                                                                                
            // The trailing slash lets callers append a file name directly.
            return cacheDir.toString() + "/";                                             
        } else {                                                                                                       
            // Callers get an empty string here instead of a path, so they must check for it.
            return "";                                                                                             
        }
    } 
}
