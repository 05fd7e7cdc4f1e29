/*
 * Lets a nurse enter or edit personal details and sends them to the server as a GET query to
 * userinfo.php. The launching intent supplies userid and edit_flag. With "0" the screen is a
 * registration step whose save button leads on to reg_pic_upload; with "1" it first fetches saved
 * details from nurse_bill.php and fills the form. Network work runs on plain threads that write
 * shared String fields and then post a code to myHandler, which touches views on the main thread.
 * check_input must fill the shared fields before update_user_info reads them.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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

public class reg_userinfo extends Activity {
    private ImageButton mImageButton;
    private EditText edt_username, edt_phone, edt_cardno,  edt_school, edt_address;
    private Spinner edt_sex;
    /**
     * Form values shared between the main thread and worker threads: check_input or load_data
     * writes them, and update_user_info or set_value reads them.
     */
    private String username, sex, phone, cardno,  school, address, BaseUrl;
    private InputMethodManager manager;
    private String userid, city;
    private EditText edt_city;
    ProgressDialog pd = null;
    /**
     * Set from the edit_flag intent extra. "0" drives the registration flow (next-step label,
     * hand-off to reg_pic_upload, back to LoginActivity), and "1" triggers loading of saved
     * details.
     */
    private String edit_flag = "";
    /**
     * Loading dialog for load_data; handler codes 4 and 5 dismiss it, or the user cancels it with
     * back.
     */
    private ProgressDialog pd1;
    /**
     * Thread started by load_data; the cancel listener interrupts it, and the thread checks its
     * interrupt flag before posting results.
     */
    private Thread myThread;
    /**
     * Background threads report back through these codes. 0 means the server accepted the update,
     * 1 means it answered with another Tag, 2 means a request or parse failure, 3 means incomplete
     * input, 4 means loaded data is ready to show, and 5 means loading it failed.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), "用户信息更新成功！!", Toast.LENGTH_SHORT)
                            .show();
                    // A successful save moves on to the picture upload step only in the
                    // registration flow, passing the same userid and edit_flag "0"; in edit mode
                    // the screen stays open after the toast.
                    if (edit_flag.equals("0")) {
                        Intent i = new Intent(reg_userinfo.this, reg_pic_upload.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("userid", userid);
                        bundle.putString("edit_flag", "0");
                        i.putExtras(bundle);
                        startActivity(i);
                        // Finishing here means back from the upload screen does not return to this
                        // form.
                        reg_userinfo.this.finish();
                    }
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), "用户信息更新失败，请检查网络设置！!",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(reg_userinfo.this, "网络连接错误！", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(reg_userinfo.this, "请输入完整信息！", Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    // The dialog is closed for both outcomes of load_data, codes 4 and 5, before
                    // the form is filled.
                    pd1.dismiss();
                    set_value();
                    break;
                case 5:
                    pd1.dismiss();
                    Toast.makeText(reg_userinfo.this, "读取信息失败！", Toast.LENGTH_LONG).show();
                    break;

            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to GlobalVar; city is read once here and used only to
        // fill edt_city in set_value.
        GlobalVar appState = ((GlobalVar) getApplicationContext());
        BaseUrl = appState.getHost();
        city = appState.getCityName();
        // requestWindowFeature has to come before setContentView, or Android throws when the
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reg_userinfo);
        ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
        btnBack.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // In the registration flow, back reopens LoginActivity with the userid; in both
                // modes this screen then closes.
                if (edit_flag.equals("0")) {
                    Intent i = new Intent(reg_userinfo.this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("userid", userid);
                    i.putExtras(bundle);
                    startActivity(i);
                }
                reg_userinfo.this.finish();

            }
        });
        //定义下拉列表
        edt_sex = (Spinner) findViewById(R.id.txt_sex);
        // 将可选内容与ArrayAdapter连接起来
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sexarray, R.layout.simple_spinner_item);
        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        edt_sex.setAdapter(adapter);
        edt_username = (EditText) findViewById(R.id.txt_username);
        edt_phone = (EditText) findViewById(R.id.txt_phone);
        edt_cardno = (EditText) findViewById(R.id.txt_cardno);
        edt_city = (EditText)findViewById(R.id.edt_city);
        edt_school = (EditText) findViewById(R.id.txt_school);
        edt_address = (EditText) findViewById(R.id.txt_address);
        pd1 = new ProgressDialog(this);
        // Back can cancel a slow load, but touching outside the dialog does not.
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                if (myThread != null) {
                    // Interrupting only sets the flag that the load thread checks; once it is set,
                    // that thread posts no further message, so a late result is dropped.
                    myThread.interrupt();
                }
                myThread = null;

            }
        });
        TextView mTextView = (TextView) findViewById(R.id.tvTop);
        mTextView.setText("护士信息登记");
        Intent intent = this.getIntent();
        // This userid is shown on screen and sent by update_user_info, unless a load in edit mode
        // later replaces it in getJosn.
        userid = intent.getStringExtra("userid");
        edit_flag = intent.getStringExtra("edit_flag");
        TextView L_userid = (TextView) findViewById(R.id.txt_userid);
        L_userid.setText(userid);
        manager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        Button btn_finish = (Button) findViewById(R.id.b_finish);
        if (edit_flag.equals("0")) {
            btn_finish.setText("下一步");
        } else {
            btn_finish.setText("保存");
        }
        btn_finish.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // check_input both validates and copies the widget text into the shared fields
                // that the update thread sends.
                if (check_input()) {
                    update_user_info();
                }
            }
        });
        LinearLayout ll = (LinearLayout) findViewById(R.id.line_success);
        // Edit mode hides the line_success block and loads saved details behind the progress
        // dialog.
        if (edit_flag.equals("1")) {
            ll.setVisibility(View.GONE);
            pd1.setMessage("正在加载数据,请稍候......");
            pd1.show();
            load_data();

        }
    }

    // 更新用户信息
    public void update_user_info() {
        // Runs the request off the main thread; the outcome returns as a handler code.
        new Thread() {
            public void run() {
                Looper.prepare();
                GlobalVar appState = ((GlobalVar) getApplicationContext());
                String uid = userid;
                String url = appState.getHost();

                // Code 2 is posted without a request only when there is no userid and the base URL
                // is empty at the same time.
                if (uid == null && "".equals(BaseUrl)) {
                    myHandler.sendEmptyMessage(2);
                } else {
                    // The spinner label is mapped to the server's sex code: "男" becomes "0", "女"
                    // becomes "1", and any other label is sent as an empty string.
                    sex = edt_sex.getSelectedItem().toString();
                    String temp = "";
                    if (sex.equals("男")) {
                        temp = "0";
                    } else if (sex.equals("女")) {
                        temp = "1";
                    }

                    HttpResponse httpResponse;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Appending "" turns a null uid into the text "null" rather than passing null.
                    params.add(new BasicNameValuePair("userid", uid + ""));
                    params.add(new BasicNameValuePair("username", username));
                    params.add(new BasicNameValuePair("sex", temp));
                    params.add(new BasicNameValuePair("phone", phone));
                    params.add(new BasicNameValuePair("cardno", cardno));
                    params.add(new BasicNameValuePair("school", school));
                    params.add(new BasicNameValuePair("address", address));
                    params.add(new BasicNameValuePair("type", "update_nurse_info"));
                    // GlobalVar builds the time string da and the digest para from userid and da;
                    // both travel as query parameters next to the form data.
                    String da = GlobalVar.get_date_time();
                    String para = GlobalVar.MD5_url(userid, da);
                    params.add(new BasicNameValuePair("para", para));
                    params.add(new BasicNameValuePair("da", da));
                    try {
                        // Every pair is URL-encoded as UTF-8 and joined into a query, e.g.
                        // userid=12&username=...&sex=1&...&type=update_nurse_info&para=...&da=...
                        String paramString = URLEncodedUtils.format(params, "utf-8");
                        String httpUrl = url + "userinfo.php?" + paramString;
                        HttpGet httpRequest = new HttpGet(httpUrl);
                        HttpClient httpclient = new DefaultHttpClient();
                        // Connect timeout 15 s and read timeout 60 s, both in milliseconds; a
                        // timeout ends in the catch and posts code 2.
                        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                                15000);
                        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                        httpResponse = httpclient.execute(httpRequest);
                        StringBuilder builder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(httpResponse.getEntity().getContent()));
                        // Lines are joined without separators; the JSON parser does not need them.
                        for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
                                .readLine()) {
                            builder.append(s);
                        }
                        Log.i("cat", ">>>>>>" + builder.toString());
                        // 解析JSON数据
                        JSONObject jsonObject = new JSONObject(builder.toString());
                        // Only a Tag of "20010" counts as success; a body that is not JSON or has
                        // no Tag throws and ends as code 2.
                        String reValue = jsonObject.getString("Tag");
                        if (reValue.equals("20010")) {
                            myHandler.sendEmptyMessage(0);
                        } else {
                            myHandler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        myHandler.sendEmptyMessage(2);
                    }
                }
            }
        }.start();
    }

    // 空白处消除输入法
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-down events hide the keyboard; other actions go straight to the default
        // handling.
        if (event.getAction() != MotionEvent.ACTION_DOWN) return super.onTouchEvent(event);
        // Both the focused view and its window token must exist, or there is no input window to
        // hide.
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies every form value into the shared fields before checking, then reports only the first
     * empty one in the order name, phone, ID number, school, address. Text is not trimmed, so a
     * single space counts as filled.
     */
    private boolean check_input() {
        username = edt_username.getText().toString();
        sex = edt_sex.getSelectedItem().toString();
        phone = edt_phone.getText().toString();
        cardno = edt_cardno.getText().toString();
        school = edt_school.getText().toString();
        address = edt_address.getText().toString();
        if (username.equals("")) {
            Toast.makeText(this, "姓名不能为空！", Toast.LENGTH_LONG).show();
        } else if (phone.equals("")) {
            Toast.makeText(this, "移动电话不能为空！", Toast.LENGTH_LONG).show();
        }else if (cardno.equals("")) {
            Toast.makeText(this, "身份证号码不能为空！", Toast.LENGTH_LONG).show();
        }else if (school.equals("")) {
            Toast.makeText(this, "学校不能为空！", Toast.LENGTH_LONG).show();
        } else if (address.equals("")) {
            Toast.makeText(this, "住址不能为空！", Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }

    // 界面加载数据(护士信息)
    public Return_Type getJosn() {
        // Runs on the load_data thread. It overwrites BaseUrl and userid with values from
        // GlobalVar, so a save after a load sends getUserId_2 rather than the intent's userid.
        GlobalVar appState = ((GlobalVar) getApplicationContext());
        BaseUrl = appState.getHost();
        userid = appState.getUserId_2();
        HttpResponse httpResponse;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userid + ""));
        params.add(new BasicNameValuePair("type", "get_nurse_detail_all"));
        String da = GlobalVar.get_date_time();
        String para = GlobalVar.MD5_url(userid, da);
        params.add(new BasicNameValuePair("para", para));

        params.add(new BasicNameValuePair("da", da));
        Return_Type ret = new Return_Type();
        try {
            String paramString = URLEncodedUtils.format(params, "utf-8");
            String httpUrl = BaseUrl + "nurse_bill.php?" + paramString;
            HttpGet httpRequest = new HttpGet(httpUrl);
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            httpResponse = httpclient.execute(httpRequest);
            // A status other than 200 gives rec_type 3 without reading the body.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse
                        .getEntity().getContent()));
                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
                        .readLine()) {
                    builder.append(s);
                }
                Log.i("cat", ">>>>>>" + builder.toString());
                
                // The raw body is compared with "40024" before any parsing; any other body must be
                // a JSON array, or parsing throws and rec_type becomes 4.
                if (!builder.toString().equals("40024")) {
                    // 解析Json数据
                    JSONArray data = new JSONArray(builder.toString());
                    ret.rec_type = 1;

                    ret.rec_data = data;
                    return ret;
                } else {
                    ret.rec_type = 2;
                    ret.rec_data = null;
                    return ret;
                }
            } else {
                ret.rec_type = 3;
                ret.rec_data = null;
            }

        } catch (Exception e) {
            // Any exception, including a timeout or malformed JSON, maps to rec_type 4.
            ret.rec_type = 4;
            ret.rec_data = null;
        }
        return ret;
    }

    /**
     * Result handed from getJosn to load_data; rec_data is non-null only when rec_type is 1.
     */
    public class Return_Type {
        public int rec_type;// 1表示请求连接成功，返回信息存在rec_data
        public JSONArray rec_data;// 2表示服务器返回40024，3表示请求连接错误，4表示返回错误
    }

    /**
     * Only rec_type 1 leads to code 4; rec_types 2, 3 and 4 and any JSON error all become code 5.
     * Each array row overwrites the shared fields, so with several rows the last one is what
     * set_value shows.
     */
    public void load_data() {
        myThread = new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    Return_Type result = getJosn();
                    // If the dialog was canceled while the request ran, nothing is posted and the
                    // result is dropped.
                    if (!this.isInterrupted()) {
                        if (result.rec_type == 1) {
                            GlobalVar appState = ((GlobalVar) getApplicationContext());
                            for (int i = 0; i < result.rec_data.length(); i++) {
                                JSONObject obj = result.rec_data.getJSONObject(i);
                                username = appState.trimStr(obj.getString("username"));
                                sex = appState.trimStr(obj.getString("sex"));
                                phone = appState.trimStr(obj.getString("phone"));
                                cardno = appState.trimStr(obj.getString("card_num"));
                                school = appState.trimStr(obj.getString("school"));
                                address = appState.trimStr(obj.getString("address"));

                            }
                            // A second check covers a cancel that happens while rows are being
                            // copied.
                            if (!this.isInterrupted()) {
                                myHandler.sendEmptyMessage(4);
                            }
                        } else {
                            myHandler.sendEmptyMessage(5);
                        }
                    }
                } catch (Exception e) {
                    myHandler.sendEmptyMessage(5);
                }

            }
        };
        myThread.start();
    }

    /**
     * Runs on the main thread through code 4. city comes from GlobalVar, not from the loaded row.
     * A sex of "0" selects spinner entry 0, and any other value, including "1", selects entry 1.
     */
    private void set_value() {
        edt_username.setText(username);
        edt_phone.setText(phone);
        edt_cardno.setText(cardno);
        edt_school.setText(school);
        edt_address.setText(address);
        edt_city.setText(city);
        if (sex.equals("0")) {
            edt_sex.setSelection(0);
        } else {
            edt_sex.setSelection(1);

        }
    }
}
