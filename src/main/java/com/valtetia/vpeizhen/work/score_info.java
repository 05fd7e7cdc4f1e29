/*
 * Shows one record's title, body, date and picture on a screen opened with a rec_id intent extra.
 * onCreate shows a cancellable progress dialog and calls load_data. Its worker thread calls
 * getJosn over HTTP GET, copies the record's fields into activity fields and posts a code to
 * myHandler. On the main thread, code 0 runs set_value, which fills the text views and calls
 * load_img; other codes dismiss the dialog and show a toast. The picture is read from a file under
 * the external-storage zhuixunbao folder if one exists, otherwise AsyncImageTask downloads it and
 * it is saved there. Cancelling the dialog interrupts the worker, which checks this before
 * posting.
 */
package com.valtetia.vpeizhen.work;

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
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.List;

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
 * Fields are written on the worker thread in load_data and read on the main thread in set_value
 * and load_img after message 0.
 */
public class score_info extends Activity {
    private String BaseUrl;
    private ImageView img;
    String uno = "";
    private String userid;
    private String username;
    private String pic;
    private String title;
    private String info;
    /**
     * Taken from the launching intent's rec_id extra and sent as a query parameter.
     */
    private String rec_id;
    private TextView lab_title;
    private TextView lab_desc;
    private TextView lab_content;
    private String posttime;                                               // 时间
    ProgressDialog pd = null;
    private int fromLoad = 0; // 已加载条数
    private int LoadStep = 10; // 每页显示数　
    /**
     * Worker created by load_data; cancelling pd1 interrupts it and clears this reference.
     */
    private Thread myThread;

    private AsyncImageTask imageTask;

    private ProgressDialog pd1;

    /**
     * What is sent: 0 means data loaded and fields filled; 2 means the server body matched the
     * special code or held no record; 3 means a non-200 status; 4 means any exception,
     * including bad JSON.
     */
    Handler myHandler = new Handler() {
        // The Handler is created while the activity is built on the main thread, so this runs
        // there and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                set_value();
                if (pd1 != null) {
                    pd1.dismiss();
                }
                break;
            case 1:
                if (pd1 != null) {
                    pd1.dismiss();
                }
                Toast.makeText(getApplicationContext(),
                        "陪诊预约失败，请检查网络设置！!",
                        Toast.LENGTH_SHORT).show();
                break;

            case 2:
                if (pd1 != null) {
                    pd1.dismiss();
                }
                Toast.makeText(score_info.this, "网络连接错误！",
                        Toast.LENGTH_LONG).show();
                break;

            case 3:
                if (pd1 != null) {
                    pd1.dismiss();
                }
                Toast.makeText(score_info.this, "请输入完整信息！",
                        Toast.LENGTH_LONG).show();
                break;

            case 4:
                if (pd1 != null) {
                    pd1.dismiss();
                }
                Toast.makeText(score_info.this, "读取数据错误！",
                        Toast.LENGTH_LONG).show();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be a GlobalVar; its host is the base URL that get_info.php
        // and picture paths are appended to.
        GlobalVar appState = ( ( GlobalVar ) getApplicationContext( ));
        BaseUrl = appState.getHost(); 
        // Must come before setContentView, because Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.score_info);
        lab_title = (TextView) findViewById(R.id.lab_title);
        lab_desc = (TextView) findViewById(R.id.lab_desc);
        lab_content = (TextView) findViewById(R.id.lab_content);
        ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                score_info.this.finish();
            }
        });
        TextView tvTop = (TextView) findViewById(R.id.tvTop);
        tvTop.setText("陪诊业绩表");

        imageTask = new AsyncImageTask();

        Intent intent = getIntent();
        rec_id = intent.getStringExtra("rec_id");
        pd1 = new ProgressDialog(this);
        // The back key cancels the dialog, but a touch outside it does not.
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (myThread != null) {
                    myThread.interrupt();
                }
                myThread = null;
            }
        });
        pd1.setMessage("正在加载数据,请稍候......");
        // Shown before the request starts and dismissed by myHandler for every outcome code.
        pd1.show();

        load_data();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Blocks on the network, so in this class it is called only from the worker in load_data.
     */
    public Return_Type getJosn(int from, int total, String key) {

        GlobalVar appState = ( ( GlobalVar ) getApplicationContext( ));
        BaseUrl = appState.getHost();
        // Overwrites the userid field with the logged-in id on each call; load_data later replaces
        // it with the record's userid.
        userid = appState.getUserId_2();

        List < NameValuePair > params = new ArrayList < NameValuePair >( );
        params.add( new BasicNameValuePair( "userid", userid + ""));
        params.add( new BasicNameValuePair( "type", "info_sub"));
        params.add( new BasicNameValuePair( "rec_id", rec_id));

        // md5 值
        String da = GlobalVar.get_date_time( );
        // para is computed from userid and this call's da, and both values are sent.
        String para = GlobalVar.MD5_url( userid , da );
        params.add( new BasicNameValuePair( "para" , para ));
        params.add( new BasicNameValuePair( "da" , da ));

        Return_Type ret_data = new Return_Type();
        // Each call creates a new client; the finally block shuts its connection manager down on
        // every path, early returns included.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            String param     = URLEncodedUtils.format(params, "utf-8");
            String strURL     = BaseUrl + "get_info.php?" + param;
           
            HttpGet httpRequest = new HttpGet(strURL);
            // 请求超时
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            // 读取超时
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 60000);
            // A connect timeout of 15 s and a read timeout of 60 s apply; a timeout throws and
            // ends as type 4.
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                StringBuilder builder = new StringBuilder();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));
                // Lines are joined with no separator, so the body is compared and parsed as one
                // string.
                String line = buffer.readLine();
                while (line != null) {
                    builder.append(line);
                    line = buffer.readLine();
                }
                Log.i("cat", ">>>>>>" + builder.toString());
                // Only a body of exactly 40024 gives type 2. Any other 200 body must parse as a
                // JSON array, or the catch gives type 4; for example, a JSON object body ends as
                // type 4.
                if (!builder.toString().equals("40024")) {
                    JSONArray jsonObjs = new JSONArray(builder.toString());

                    ret_data.rec_type = 1;
                    ret_data.rec_data = jsonObjs;
                    return ret_data;
                } else {
                    ret_data.rec_type = 2;
                    ret_data.rec_data = null;
                    return ret_data;
                }
            } else {

                // For example, a 404 or 500 response gives type 3.
                ret_data.rec_type = 3;
                ret_data.rec_data = null;
            }

        } catch (Exception e) {
            ret_data.rec_type = 4;
            ret_data.rec_data = null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return ret_data;
    }

    public void load_data() {

        myThread = new Thread() {
            @Override
            public void run() {

                Looper.prepare();
                try {
                    Return_Type result = getJosn(fromLoad, LoadStep, "");
                    if (isInterrupted()) {
                        return;
                    }
                    if (result.rec_type == 1) {
                        fromLoad += result.rec_data.length();
                        // Each record overwrites the same fields, so only the last one is shown.
                        // For example, three records add 3 to fromLoad and leave the values from
                        // index 2.
                        for (int index = 0; index < result.rec_data.length(); index++) {
                            JSONObject myjsonobject = result.rec_data
                                    .getJSONObject(index);
                            // This replaces the logged-in id set in getJosn, and load_img looks
                            // for this value inside pic.
                            userid = myjsonobject.getString("userid");
                            username = myjsonobject.getString("username");
                            title = myjsonobject.getString("title");
                            info = myjsonobject.getString("info");
                            posttime = myjsonobject.getString("posttime");
                            pic = myjsonobject.getString("pic");
                        }

                        if (!isInterrupted()) {
                            // An empty array sends 2, the same code as the 40024 body.
                            myHandler.sendEmptyMessage(result.rec_data.length() > 0 ? 0 : 2);
                        }
                    } else {
                        // Types 2, 3 and 4 are passed on unchanged as message codes.
                        myHandler.sendEmptyMessage(result.rec_type);
                    }
                } catch (Exception e) {
                    // Also catches the JSONException from a record that lacks any of the six keys
                    // read above.
                    myHandler.sendEmptyMessage(4);
                }
            }
        };
        myThread.start();
    }

    /**
     * Runs only from message 0 on the main thread; fills the three labels and then starts loading
     * the picture.
     */
    public void set_value() {

    	GlobalVar appState = ( ( GlobalVar ) getApplicationContext( ));

        username = appState.trimStr(username);

        // Keeps the first ten characters of posttime, so the value needs at least ten or substring
        // throws. For example, a 19-character stamp shows only its first 10.
        String desc = "时间：" + posttime.substring(0, 10);

        lab_title.setText(title); 
        lab_content.setText(info);
        lab_desc.setText(desc);
        load_img();

    }

     
    /**
     * Shows the default head for a missing pic, otherwise a cached file from the zhuixunbao
     * folder, otherwise the default while AsyncImageTask downloads the picture.
     */
    private void load_img() {
        img = (ImageView) findViewById(R.id.img);
        String imgUrl = BaseUrl + pic;
        // Both the literal string null from the JSON and an empty value mean no picture.
        if (pic.equals("null") || pic.equals("")) {
            img.setImageResource(R.drawable.default_head);             
            return;
        }
        String fileSDCardPath = Environment.getExternalStorageDirectory().getPath();
        String filePath = fileSDCardPath + "/zhuixunbao/" + pic;
        File file = new File(filePath);
        // Rejects a pic that resolves outside the zhuixunbao folder, for example one with ../
        // segments, before anything is read from or written to that path.
        if (!isInsideDir(new File(fileSDCardPath, "zhuixunbao"), file)) {
            img.setImageResource(R.drawable.default_head);
            return;
        }
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                // Decoding happens on the main thread; a file that is not a decodable image gives
                // a null bitmap.
                Bitmap bit = BitmapFactory.decodeStream(fis);
                img.setImageBitmap(bit);
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // userid is URL-encoded only where it appears inside pic; for example, a space
                // becomes +. If encoding fails, imgUrl stays BaseUrl + pic.
                String pic_2 = pic.replace(userid, URLEncoder.encode(userid, "utf-8"));
                imgUrl = BaseUrl + pic_2;
            } catch (UnsupportedEncodingException e) {           
                e.printStackTrace();
            }
            img.setImageResource(R.drawable.default_head);
            // The picture is downloaded from imgUrl, and the callback saves it to filePath.
            imageTask.loadImage(1, imgUrl, filePath, new AsyncImageTask.ImageCallback() {
                public void imageLoaded(Drawable image, int id, String imgPath) {
                    if (image != null) {
                        img.setImageDrawable(image);
                        File file = new File(imgPath);
                         
                        // Saves only when nothing is cached at that path yet, so the next visit
                        // reads the file instead of downloading.
                        if (!file.exists()) {
                            GlobalVar.Save_drawable_to_file(image, imgPath);
                        }
                    }
                }
            });
        }
    }
     
    /**
     * Compares canonical paths, which resolve .. and symbolic links. The added separator keeps a
     * sibling such as zhuixunbao2 from passing as inside, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Result of getJosn: rec_type 1 carries the parsed array in rec_data, while types 2, 3 and 4
     * leave rec_data null.
     */
    public class Return_Type {
        public JSONArray rec_data;
        public int rec_type;
    }

}
