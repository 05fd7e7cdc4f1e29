/*
 * Shows the follow-up history of one escort order and lets the user append a new follow-up state
 * to it. onCreate reads the order details from intent extras, creates the empty list and adapter,
 * shows pd1 and starts load_data. load_data's worker thread calls getJosn, turns the JSON rows
 * into maps and posts them to myHandler, which fills the header via set_value and refreshes the
 * list on the UI thread. The add button opens order_follow_state for a result; onActivityResult
 * then starts update_follow_state, whose outcome arrives as handler messages 3, 4 or 5. Every
 * handler case dismisses pd1, and is_finish decides where the back button leads.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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

public class order_follow extends Activity {
    /**
     * Request code passed to startActivityForResult for the state picker and matched again in
     * onActivityResult.
     */
    private static final int select_state = 1;

    private String BaseUrl;

    private String userid;
    private EditText edt_hos;
    private TextView edt_serviceid;

    private String order_state;
    private String serviceid;
    private String order_type;

    private String doctor_name;
    private String hos_id;
    private String dep_name;// 科室名称
    private String hos_name = "";
    String uno = "";
    ProgressDialog pd = null;

    private TextView txt_hos;
    private String dep_id;
    private String type_id;

    private String money;

    private String title;
    private String unit;

    private String start_time;
    private EditText edt_date;

    private String posttime;

    private ImageView img;

    private Thread myThread;

    private ListView mListView;
    private SimpleAdapter mAdapter;
    private List<Map<String, Object>> mList;

    private RelativeLayout line_bottom;

    /**
     * Offset of rows loaded so far; starts at 0 and grows by the length of each array getJosn
     * returns.
     */
    private int fromLoad = 0;

    private String rec_id;
    /**
     * Passed to getJosn as the step size.
     */
    private int LoadStep = 10;

    private ProgressDialog pd1;
    private Thread mythread;
    private InputMethodManager manager;
    private boolean is_finish = false;// 点击返回是否需要跳转主页
    /**
     * Set from the picker's "flag" extra; when it is "2" and the state is added, handler case 3
     * sets is_finish.
     */
    private String state_flag = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or other results are ignored, so data is read only when the picker returned
        // RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case select_state:
                    String t_state = data.getStringExtra("state");
                    state_flag = data.getStringExtra("flag");
                    // pd1 is created in onCreate, which always runs before any activity result is
                    // delivered.
                    pd1.setMessage("正在设置跟进状态,请稍候......");
                    pd1.show();

                    // The network call runs off the UI thread; update_follow_state reports back
                    // through myHandler with message 3, 4 or 5.
                    mythread = new update_follow_state(rec_id,t_state,state_flag);
                    mythread.start();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast works only because the application object is a GlobalVar, which holds the host
        // and the user id.
        GlobalVar appState = ((GlobalVar) getApplicationContext());
        this.BaseUrl = appState.getHost();
        // requestWindowFeature must come before setContentView, or Android throws when the window
        // is already built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_follow);
        // 绑定顶部按钮//
        ImageButton btnBack = (ImageButton) findViewById(R.id.ib_top);
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // is_finish is true once a flag-"2" state has been added. CLEAR_TOP then returns
                // to an existing MainTabActivity and removes the activities above it, including
                // this one, instead of simply finishing.
                if (is_finish) {
                    Intent i = new Intent(order_follow.this,
                            MainTabActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                } else {
                    finish();
                }

            }
        });
        // 绑定结束//

        // 取得顶部标题//
        TextView txt = (TextView) findViewById(R.id.tvTop);
        txt.setText("陪诊单跟进");
        // 读取显示在界面上的值//
        doctor_name = "";

        // Extra keys must match the caller exactly. The "state" extra must be present, because
        // order_state.equals below throws on null.
        Intent intent = getIntent();
        order_type = intent.getStringExtra("order_type");
        hos_name = intent.getStringExtra("hos_name");
        dep_name = intent.getStringExtra("dep_name");
        doctor_name = intent.getStringExtra("doctor_name");
        serviceid = intent.getStringExtra("serviceid");
        start_time = intent.getStringExtra("start_time");
        rec_id = intent.getStringExtra("rec_id");
        order_state = intent.getStringExtra("state");

        edt_serviceid = (TextView) findViewById(R.id.txt_serviceid);
        txt_hos = (TextView) findViewById(R.id.txt_hos);
        edt_hos = (EditText) findViewById(R.id.edt_hos);
        edt_date = (EditText) findViewById(R.id.edt_date);

        manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

        ImageButton mButton = (ImageButton) findViewById(R.id.b_finish);
        mButton.setImageDrawable(getResources()
                .getDrawable(R.drawable.member_add));

        // The picker receives only order_type and returns "state" and "flag" extras, which
        // onActivityResult reads.
        mButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(order_follow.this,
                        order_follow_state.class);

                Bundle bundle = new Bundle();

                bundle.putString("order_type", order_type);
                i.putExtras(bundle);
                startActivityForResult(i, select_state);
            }

        });
        // New follow-ups can be added from here only while the order state is "0". The server also
        // refuses finished or cancelled orders with Tag 20011, which becomes message 5.
        if(!order_state.equals("0")){
            mButton.setVisibility(View.GONE);
        }

        // Must run before load_data, because the loader's rows go into mList, which is created
        // here.
        init_listview();

        // Back cancels the dialog but an outside touch does not; cancelling interrupts only the
        // loader thread held in myThread.
        pd1 = new ProgressDialog(this);
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);

        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (myThread != null) {
                    // Interrupting does not abort the blocking HTTP call, but the loader checks
                    // isInterrupted after getJosn returns and then drops the result.
                    myThread.interrupt();
                }
                myThread = null;
            }
        });
        pd1.setMessage("正在加载数据,请稍候......");
        pd1.show();
        load_data();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class Return_Type {// 定义返回类型
        public int rec_type = 0;// 1=有数据；2=无跟进记录；3=服务器连接失败；4=请求或解析异常
        public JSONArray rec_data;// 返回JSONArray

    }

    /**
     * Blocking GET against nurse_bill.php, so it must run on a worker thread. rec_type reports the
     * outcome, and rec_data is non-null only when rec_type is 1. The para signature from
     * MD5_url(userid, da) is sent together with the same da timestamp.
     */
    public Return_Type getJosn(int from, int step, String rec_type) {
        GlobalVar appState = ((GlobalVar) getApplicationContext());
        this.BaseUrl = appState.getHost();
        userid = appState.getUserId_2();

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("userid", "" + userid));

        params.add(new BasicNameValuePair("type", "get_order_follow"));
        params.add(new BasicNameValuePair("rec_id", rec_id));

        String da = GlobalVar.get_date_time();
        String para = GlobalVar.MD5_url(userid, da);

        params.add(new BasicNameValuePair("para", para));
        params.add(new BasicNameValuePair("da", da));

        Return_Type ret = new Return_Type();
        try {

            // Encodes the pairs in list order as UTF-8 query text, for example
            // "userid=5&type=get_order_follow&rec_id=12&para=...&da=...".
            String paramString = URLEncodedUtils.format(params, "utf-8");

            String httpUrl = this.BaseUrl + "nurse_bill.php?" + paramString;

            HttpGet httpRequest = new HttpGet(httpUrl);

            // Waits up to 15 s to connect and up to 60 s for socket reads; a timeout throws and
            // yields rec_type 4.
            HttpClient httpclient = new DefaultHttpClient();
            // 请求超时
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            // 读取超时
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 60000);

            HttpResponse httpResponse = httpclient.execute(httpRequest);

            // A non-200 status gives rec_type 3 without reading the body.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));
                // readLine drops line breaks, so the lines are joined with no separator, which is
                // harmless for JSON.
                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
                        .readLine()) {
                    builder.append(s);
                }
                Log.i("cat", ">>>>>>" + builder.toString());
                // A trimmed body of "40023" means there are no follow-ups. Any other body must
                // parse as a JSONArray, or the exception yields rec_type 4.
                if (!appState.trimStr(builder.toString()).equals("40023")) {
                    JSONArray data = new JSONArray(builder.toString());

                    ret.rec_type = 1;
                    ret.rec_data = data;
                    return ret;
                }

                else {
                    ret.rec_type = 2;
                    ret.rec_data = null;
                    return ret;
                }

            } else {// 服务器连接失败
                ret.rec_type = 3;
                ret.rec_data = null;
            }

        } catch (Exception e) {
            ret.rec_type = 4;
            ret.rec_data = null;
        }
        return ret;
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread. Worker threads therefore post results here instead of touching views.
     */
    Handler myHandler = new Handler() {

        // 重写消息处理函数
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:

                    set_value();
                    // Clearing first makes message 0 replace the list contents rather than append
                    // to them.
                    mList.clear();
                    mList.addAll((List<Map<String, Object>>) msg.obj);
                    mAdapter.notifyDataSetChanged();

                    if (pd1 != null) {
                        pd1.dismiss();
                    }

                    break;
                case 1:

                    // With mList still empty, the list's empty view my_text becomes visible and
                    // gets the no-records text.
                    if (pd1 != null) {
                        pd1.dismiss();
                    }

                    set_value();

                    TextView mText = (TextView) findViewById(R.id.my_text);
                    mText.setGravity(Gravity.CENTER);
                    mText.setText("没有跟进记录！");

                    break;

                case 2:

                    // Load errors leave the header fields unfilled, because set_value is not
                    // called here.
                    if (pd1 != null) {
                        pd1.dismiss();
                    }

                    TextView mText1 = (TextView) findViewById(R.id.my_text);
                    mText1.setGravity(Gravity.CENTER);
                    mText1.setText("数读数据错误！");

                    break;
                case 3:

                    if (pd1 != null) {
                        pd1.dismiss();
                    }
                    // Remembers that the added state used flag "2", so the back button will go to
                    // the main tab.
                    if (state_flag.equals("2")) {

                        is_finish = true;
                    }

                    // The new row comes with the message from update_follow_state.
                    mList.add((Map<String, Object>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    Toast toast = Toast.makeText(order_follow.this,
                            "添加跟进状态成功！", Toast.LENGTH_LONG);
                    toast.show();

                    break;
                case 4:

                    if (pd1 != null) {
                        pd1.dismiss();
                    }
                    Toast toast1 = Toast.makeText(order_follow.this,
                            "添加跟进状态失败！", Toast.LENGTH_LONG);
                    toast1.show();

                    break;
                // Tag 20011 from add_follow_state: the order is already completed or cancelled.
                case 5:
                    if (pd1 != null) {
                        pd1.dismiss();
                    }
                    Toast toast2 = Toast.makeText(order_follow.this,
                            "已完成或取消的订单，不允许再添加状态 ！", Toast.LENGTH_LONG);
                    toast2.show();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts the loader thread. All view updates go through myHandler: 0 with the row list, 1 for
     * no records, 2 for any failure.
     */
    public void load_data() {

        myThread = new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                try {
                    Return_Type result = getJosn(fromLoad, LoadStep, "");
                    // If pd1 was cancelled while the request ran, the result is discarded silently
                    // and pd1 is already gone.
                    if (!this.isInterrupted()) {
                        if (result.rec_type == 1) {
                            // For example, an array of 3 rows moves fromLoad from 0 to 3.
                            fromLoad = fromLoad + result.rec_data.length();
                            GlobalVar appState = ((GlobalVar) getApplicationContext());
                            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                            for (int i = 0; i < result.rec_data.length(); i++) {
                                Map<String, Object> mMap = new HashMap<String, Object>();
                                JSONObject obj = result.rec_data
                                        .getJSONObject(i);
                                // Every element needs "state" and "posttime". A missing key throws
                                // JSONException, which is caught below as message 2, so one bad
                                // row discards the whole load.
                                String temp_state = appState.trimStr(obj.getString("state"));
                                // posttime is overwritten on each row and ends up holding the last
                                // row's value.
                                posttime = appState.trimStr(obj.getString("posttime"));
                                mMap.put("state", temp_state);
                                mMap.put("posttime", posttime);
                                rows.add(mMap);

                            }
                            if (!this.isInterrupted()) {
                                myHandler.obtainMessage(0, rows).sendToTarget();
                            }

                        } else if (result.rec_type == 2) {
                            myHandler.sendEmptyMessage(1);

                        } else {
                            myHandler.sendEmptyMessage(2);

                        }
                    }
                } catch (Exception e) {
                    myHandler.sendEmptyMessage(2);
                }

            }

        };
        myThread.start();
    }

    /**
     * Fills the header from the intent extras, so it touches views and must run on the UI thread;
     * handler cases 0 and 1 call it. With hos_name "A", dep_name "B" and an empty doctor_name, the
     * text is "A  B  ".
     */
    public void set_value() {
        GlobalVar appState = ((GlobalVar) getApplicationContext());

        doctor_name = appState.trimStr(doctor_name);
        hos_name = appState.trimStr(hos_name);
        dep_name = appState.trimStr(dep_name);

        // For order_type "1" the label switches to the hospital-address wording.
        if (order_type.equals("1")) {
            txt_hos.setText("医院地址：");
        }
        String temp = hos_name + "  " + dep_name + "  " + doctor_name;

        edt_hos.setText(temp);

        edt_serviceid.setText(serviceid);

        // The weekday from getWeek is appended after a space, giving the start time followed by
        // its weekday.
        String week = appState.getWeek(start_time);

        edt_date.setText(start_time + " " + week);

    }

    /**
     * Builds the list over mList, which only the handler changes afterwards. Only "img" maps to a
     * view, so getView sets the state and time texts itself and then replaces the image.
     */
    void init_listview() {

        // 找到ListView对象//
        mListView = (ListView) findViewById(R.id.listview);

        // 数据源 List<HashMap<String,Object>>//
        String[] mFrom = { "img" };
        // from参数中的名称和这里“绑定”就可以显示啦～//
        int[] mTo = { R.id.img };

        // my_text appears whenever mList is empty, and handler cases 1 and 2 write their messages
        // into it.
        mListView.setEmptyView(findViewById(R.id.my_text));
        mList = new ArrayList<Map<String, Object>>();
        mAdapter = new SimpleAdapter(this, mList, R.layout.order_follow_item,
                mFrom, mTo) {
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                // The cast holds because both producers, load_data and update_follow_state, build
                // each row as a HashMap.
                HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

                GlobalVar appState = ((GlobalVar) getApplicationContext());
                // Both producers always put "state" and "posttime", so toString finds a value.
                String t_state = appState.trimStr(map.get("state").toString());
                String t_post = appState.trimStr(map.get("posttime").toString());

                TextView lab_state = (TextView) view
                        .findViewById(R.id.lab_state);

                lab_state.setText("状  态：" + t_state);

                TextView lab_posttime = (TextView) view
                        .findViewById(R.id.lab_posttime);

                lab_posttime.setText("时  间：" + t_post);

                // The field keeps only the image view of the row bound most recently.
                img = (ImageView) view.findViewById(R.id.img);
                img.setImageResource(R.drawable.person_default);

                Log.d("report", "正在更新界面！");
                return view;
            }
        };

        // 为ListView绑定Adapter//
        mListView.setAdapter(mAdapter);

        mListView
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        HashMap spaceMap = (HashMap) parent
                                .getItemAtPosition(position);

                    }
                });

    }

    // ------------------------添加跟进状态---------//
    public class update_follow_state extends Thread {

        private String t_state;
        /**
         * Copied from the activity's rec_id when the thread object is constructed.
         */
        private String t_recid = rec_id;
        private String t_flag;

        /**
         * Keeps the chosen state and flag for the request sent in run.
         */
        public update_follow_state(String temp_rec_id,String temp_state,String temp_flag) {

            this.t_state = temp_state;
            this.t_flag = temp_flag;
        }

        /**
         * Sends add_follow_state and expects a JSON object back. Tag "20010" posts the new row,
         * built from the returned state and posttime, as message 3. "20011" posts message 5, and
         * any other tag or any exception, including a non-JSON body, posts message 4.
         */
        public void run() {
            try {

                GlobalVar appState = ((GlobalVar) getApplicationContext());
                // BaseUrl is reset from the host before the full URL is appended at 562, so
                // repeated runs do not stack query strings onto one another.
                BaseUrl = appState.getHost();
                String uid = appState.getUserId_2();

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("userid", uid));
                params.add(new BasicNameValuePair("type", "add_follow_state"));
                params.add(new BasicNameValuePair("rec_id", t_recid));
                params.add(new BasicNameValuePair("state", t_state));
                params.add(new BasicNameValuePair("flag", t_flag));

                String da = GlobalVar.get_date_time();
                String para = GlobalVar.MD5_url(userid, da);

                params.add(new BasicNameValuePair("para", para));
                params.add(new BasicNameValuePair("da", da));

                String paramString = URLEncodedUtils.format(params, "utf-8");

                BaseUrl = BaseUrl + "nurse_bill.php" + "?" + paramString;

                HttpGet httpRequest = new HttpGet(BaseUrl);

                HttpClient httpclient = new DefaultHttpClient();
                // 请求超时
                httpclient.getParams().setParameter(
                        CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                // 读取超时
                httpclient.getParams().setParameter(
                        CoreConnectionPNames.SO_TIMEOUT, 60000);

                HttpResponse httpResponse = httpclient.execute(httpRequest);

                // The status code is not checked here; the body of any response is parsed as JSON.
                StringBuilder builder = new StringBuilder();

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));

                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
                        .readLine()) {
                    builder.append(s);
                }
                Log.i("cat", ">>>>>>" + builder.toString());

                // A body that is not a JSON object, or one without "Tag", throws and ends as
                // message 4.
                JSONObject jsonObject = new JSONObject(builder.toString());

                String reValue = jsonObject.getString("Tag");

                if (reValue.equals("20010")) {
                    Map<String, Object> mMap = new HashMap<String, Object>();
                    mMap.put("state", jsonObject.getString("state"));
                    mMap.put("posttime", jsonObject.getString("posttime"));
                    myHandler.obtainMessage(3, mMap).sendToTarget();

                } else if (reValue.equals("20011")) {
                    myHandler.sendEmptyMessage(5);
                }

                else {
                    myHandler.sendEmptyMessage(4);

                }

            } catch (Exception e) {

                myHandler.sendEmptyMessage(4);
            }
        }
    }

}
