/*
 * Shows the result screen for a finished order. The order's title, number, amount and account
 * money come from the launching Intent, and a notice text and a service telephone are then fetched
 * from the server. onCreate fills the fixed labels, shows the progress dialog and calls load_data.
 * load_data's worker thread calls getJosn, copies notice and phone into fields and posts message 1
 * or 2 to myHandler. The handler runs on the main thread, dismisses the dialog and either calls
 * set_data, which writes the fetched text and replaces the state label with a payment method name,
 * or shows an error toast.
 */
package com.valtetia.vpeizhen.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.MainTabActivity;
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

public class pay_notice extends Activity
{

    private TextView mTextView;
    private ImageButton mImageButton;

    private String rec_id;
    private String serviceid;
    private String order_title;
    private String account_money;
    private String pay_money;
    private String pay_type;

    private String notice;
    private String phone;


    private TextView lab_title;
    private TextView lab_serviceid;
    private TextView lab_state;
    private TextView lab_pay_money;
    private TextView lab_notice;
    private TextView lab_phone;

    private ProgressDialog pd1;
    private String BaseUrl;
    private String userid;


    /**
     * Built on the main thread as a field initializer, so it is bound to the main looper and
     * handleMessage runs on the UI thread; this is how the worker hands its results to the views.
     */
    private Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    if (pd1 != null) { pd1.dismiss(); }
                    // set_data reads notice and phone, which the worker writes before it sends
                    // this message, so they are already filled when this runs.
                    set_data();
                    break;

                case 2:
                    if (pd1 != null) { pd1.dismiss(); }
                    // Shown for every failure code of getJosn (2, 3 and 4) and for JSON errors in
                    // the worker; the codes are not told apart.
                    Toast.makeText(pay_notice.this, "读取数据错误！",
                            Toast.LENGTH_LONG).show();
                    break;
            }

            super.handleMessage(msg);
        }
    };


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pay_notice);

        mTextView = (TextView) findViewById(R.id.tvTop);
        mTextView.setText("订单完成");
        mImageButton = (ImageButton) findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }

        });

        pd1 = new ProgressDialog(pay_notice.this);
        // The back key cancels the dialog and fires the cancel listener below; touches outside it
        // do not.
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface d)
            {
                // interrupt only sets a flag: the worker tests isInterrupted after getJosn returns
                // and again after parsing, so a running HTTP request still finishes but its result
                // is not posted, except the error message from the worker's catch block.
                if (myThread != null)
                {
                    myThread.interrupt();
                }
                myThread = null;
            }
        });

        Button btn_finish = (Button) findViewById(R.id.b_finish);
        // The layout's b_finish button is hidden; the visible button wired below is btn_finish.
        btn_finish.setVisibility(View.GONE);

        // ib_top is the same view as mImageButton, so this listener replaces the finish() listener
        // set above, and tapping the top button opens MainTabActivity instead.
        ImageButton im_btn = (ImageButton) findViewById(R.id.ib_top);
        im_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Intent intent = new Intent(pay_notice.this, MainTabActivity.class);
                // With CLEAR_TOP, if MainTabActivity is already in the task, the activities above
                // it, this one included, are finished rather than a new copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        });

        // The cast succeeds only if GlobalVar is the application class the app runs with.
        GlobalVar appState = ((GlobalVar) getApplicationContext());

        Button b_back = (Button) findViewById(R.id.btn_finish);
        // Reopens the payment selection screen with the same order extras this screen received;
        // pay_type is not passed, since pay_select sets it again from the user's choice.
        b_back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(pay_notice.this, pay_select.class);
                Bundle bundle = new Bundle();
                bundle.putString("order_title", order_title);
                bundle.putString("serviceid", serviceid);
                bundle.putString("pay_money", pay_money);
                bundle.putString("rec_id", rec_id);
                bundle.putString("account_money", account_money);
                i.putExtras(bundle);
                startActivity(i);

            }

        });

        Intent intent = getIntent();
        this.rec_id = appState.trimStr(intent.getStringExtra("rec_id"));
        this.serviceid = appState.trimStr(intent.getStringExtra("serviceid"));
        this.order_title = appState.trimStr(intent.getStringExtra("order_title"));
        this.pay_money = appState.trimStr(intent.getStringExtra("pay_money"));
        this.pay_type = appState.trimStr(intent.getStringExtra("pay_type"));
        this.account_money = appState.trimStr(intent.getStringExtra("account_money"));

        lab_title = (TextView) findViewById(R.id.lab_title);
        lab_title.setText("套餐名称：" + order_title);

        lab_serviceid = (TextView) findViewById(R.id.lab_serviceid);
        lab_serviceid.setText("订单编号：" + serviceid);

        lab_state = (TextView) findViewById(R.id.lab_state);
        // set_data later replaces this text with a payment method name when pay_type is 1, 2, 3 or
        // 5.
        lab_state.setText("付款状态：" + account_money);

        lab_pay_money = (TextView) findViewById(R.id.lab_pay_money);
        lab_pay_money.setText("付款金额：" + pay_money);

        lab_notice = (TextView) findViewById(R.id.lab_notice);
        lab_phone = (TextView) findViewById(R.id.lab_phone);

        // The dialog is shown before the worker starts, so it is already up when a message arrives
        // to dismiss it.
        pd1.setMessage("正在加载数据,请稍候......");
        pd1.show();

        this.load_data();
    }

    public Return_Type getJosn(String f_user)
    {

        // Also overwrites the BaseUrl and userid fields.
        GlobalVar appState = ((GlobalVar) getApplicationContext());
        BaseUrl = appState.getHost();
        userid = appState.getUserId_2();
        String cityid = appState.getCityId();


        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userid + ""));
        params.add(new BasicNameValuePair("type", "get_notice"));
        params.add(new BasicNameValuePair("cityid", cityid));

        //加密
        String da = GlobalVar.get_date_time();
        // para is computed from userid and this same da, and both are sent in the query, so da
        // must be the value para was derived from.
        String para = GlobalVar.MD5_url(userid, da);
        params.add(new BasicNameValuePair("para", para));
        params.add(new BasicNameValuePair("da", da));

        Return_Type ret = new Return_Type();

        try
        {
            // Encodes each name and value as UTF-8 and joins them with &, e.g.
            // userid=7&type=get_notice&cityid=...
            String paramString = URLEncodedUtils.format(params, "utf-8");
            String httpUrl = BaseUrl + "account.php?" + paramString;

            HttpGet httpRequest = new HttpGet(httpUrl);
            //取得默认的HttpClient
            HttpClient httpclient = new DefaultHttpClient();
            //请求超时
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);  //申请超时
            //读取超时
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); //读取超时
            //取得HttpResponse
            HttpResponse httpResponse = httpclient.execute(httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                //取得返回的字符串

                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so a multi-line body is joined into one string; JSON
                // parsing is not affected.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine())
                {
                    builder.append(s);
                }
                Log.i("cat", ">>>>>>" + builder.toString());
                // 40024 must match the whole body; any other body, including an empty one, goes to
                // the JSON parser, and a body that is not a JSON array throws and ends as code 4.
                if (!builder.toString().equals("40024"))
                {
                    JSONArray data = new JSONArray(builder.toString());
                    ret.rec_type = 1;
                    ret.rec_data = data;
                }
                else
                {
                    ret.rec_type = 2;
                    ret.rec_data = null;
                }

            }
            else
            {
                ret.rec_type = 3;
                ret.rec_data = null;
            }
        } catch (Exception e)
        {
            ret.rec_type = 4;
            ret.rec_data = null;
        }

        return ret;
    }

    /**
     * Holder returned by getJosn; rec_data is non-null only when rec_type is 1.
     */
    public class Return_Type
    {
        public int rec_type; // 1: 正常返回   2：没有达到类型条件数据  3：执行错误  4：链接错误
        public JSONArray rec_data;  //Json 数据
    }


    /**
     * Assigned and started by load_data; interrupted and cleared by the progress dialog's cancel
     * listener.
     */
    private Thread myThread;

    public void load_data()
    {
        myThread = new Thread()
        {
            @Override
            public void run()
            {
                // Gives this worker thread a Looper; loop() is never called, so no messages are
                // processed on it.
                Looper.prepare();
                try
                {
                    Return_Type result = getJosn(userid);
                    if (!this.isInterrupted())
                    {
                        if (result.rec_type == 1)
                        {
                            JSONObject obj;
                            // Each element overwrites notice and phone, so the last object wins.
                            // An empty array leaves both null and still posts 1, so the phone
                            // label reads 服务电话：null. A missing notice or telephone key throws and
                            // posts 2.
                            for (int i = 0; i < result.rec_data.length(); i++)
                            {
                                obj = result.rec_data.getJSONObject(i);
                                notice = obj.getString("notice");
                                phone = obj.getString("telephone");

                            }
                            // Checked again because parsing runs after the first check and a
                            // cancel can come in between.
                            if (!this.isInterrupted())
                            {
                                myHandler.sendEmptyMessage(1);
                            }
                        } else
                        {
                            // Codes 2, 3 and 4 all end here.
                            myHandler.sendEmptyMessage(2);
                        }
                    }
                } catch (Exception e)
                {
                    myHandler.sendEmptyMessage(2);
                }

            }
        };
        myThread.start();
    }

    /**
     * Runs on the UI thread from myHandler. pay_type maps 5 to on-site, 1 to bank card, 2 to
     * Alipay and 3 to WeChat, matching the values pay_select.call_notice sends; any other value
     * leaves the account_money text set in onCreate.
     */
    private void set_data()
    {
        lab_notice.setText(notice);
        lab_phone.setText("服务电话：" + phone);
        if (this.pay_type.equals("5"))
        {
            lab_state.setText("现场支付");
        }
        else if (this.pay_type.equals("1"))
        {
            lab_state.setText("银行卡支付");
        }
        else  if (this.pay_type.equals("2"))
        {
            lab_state.setText("支付宝支付");
        }
        else  if (this.pay_type.equals("3"))
        {
            lab_state.setText("微信支付");
        }

    }

}
