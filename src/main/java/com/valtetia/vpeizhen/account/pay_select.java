/*
 * Lets the user pick how to pay an order and submits an on-site payment to the server. onCreate
 * reads the order extras and shows the price and the amount left after the account balance
 * (real_pay, from get_real_pay). It also wires four rows that act as one single choice by setting
 * pay_id to 1 to 4 and swapping check images. The pay button opens a confirmation only for pay_id
 * 1; confirming shows the progress dialog and starts a pay_at_hospital thread, which calls
 * account.php and posts 1 or 2 to myHandler. On 1 the handler opens pay_notice through call_notice
 * with the order extras and a pay_type derived from pay_id.
 */
package com.valtetia.vpeizhen.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class pay_select extends Activity
{
    private TextView mTextView;
    private ImageButton mImageButton;

    private ImageView  img_hos;
    private ImageView img_wechat;
    private ImageView img_alipay;
    private ImageView img_bank;

    private LinearLayout line_hospital;
    private LinearLayout line_wechat;
    private LinearLayout line_alipay;
    private LinearLayout line_bank;

    private String rec_id;
    private String serviceid;
    private String order_title;
    private String account_money;
    private String pay_money;
    private String real_pay;
    private long pay_id;

    private String username;
    private String userid;

    private TextView lab_account;


    private ProgressDialog pd1;
    private String BaseUrl;

    /**
     * Bound to the main looper because it is built on the main thread; pay_at_hospital posts here.
     * 1 is a confirmed payment and 2 is any failure; only 1 moves on to the result screen.
     */
    private Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    if (pd1 != null) { pd1.dismiss(); }
                    Toast.makeText(pay_select.this, "订单支付成功！",
                            Toast.LENGTH_LONG).show();
                    // call_notice does not finish this activity, so going back from pay_notice
                    // returns here.
                    call_notice();
                    break;
                case 2:
                    if (pd1 != null) { pd1.dismiss(); }
                    Toast.makeText(pay_select.this, "订单支付错误！",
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

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pay_select);

        mTextView = (TextView) findViewById(R.id.tvTop);
        mTextView.setText("我的帐户");
        mImageButton = (ImageButton) findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }

        });

        pd1 = new ProgressDialog(pay_select.this);
        pd1.setCancelable(true);
        pd1.setCanceledOnTouchOutside(false);
        // The back key cancels the progress dialog, and this listener then interrupts the payment
        // thread and clears myThread.
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface d)
            {
                if (myThread != null)
                {
                    myThread.interrupt();
                }
                myThread = null;
            }
        });

        lab_account = (TextView) findViewById(R.id.lab_account);

        Button b_back = (Button) findViewById(R.id.b_finish);
        // Hides b_finish; the payment action is on btn_pay.
        b_back.setVisibility(View.GONE);

        GlobalVar appState = ((GlobalVar) getApplicationContext());
        // Read once here; pay_at_hospital sends this value as userid and uses it to compute para.
        userid = appState.getUserId_2();

        Button btn_pay = (Button) findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only pay_id 1, the hospital row, leads to a payment; the other three rows can be
                // selected but only show this toast.
                if (pay_id == 1)
                {
                    ask_will_pay();
                }
                else
                {
                    Toast.makeText(pay_select.this, "暂未开通其它方式支付！",
                            Toast.LENGTH_LONG).show();
                }
            }
        });


        Intent intent = getIntent();
        this.rec_id = appState.trimStr(intent.getStringExtra("rec_id"));
        this.serviceid = appState.trimStr(intent.getStringExtra("serviceid"));
        this.order_title = appState.trimStr(intent.getStringExtra("order_title"));
        this.pay_money = appState.trimStr(intent.getStringExtra("pay_money"));
        this.account_money = appState.trimStr(intent.getStringExtra("account_money"));

        TextView lab_title = (TextView) findViewById(R.id.lab_title);
        lab_title.setText("套餐名称：" + order_title);

        TextView lab_serviceid = (TextView) findViewById(R.id.lab_serviceid);
        lab_serviceid.setText("订单编号：" + serviceid);

        TextView lab_pay_money = (TextView) findViewById(R.id.lab_pay_money);
        lab_pay_money.setText("付款金额：" + pay_money + "元");

        // Computed once from the extras and used both for display and for the amounts sent on
        // payment; it is empty if either amount fails to parse.
        this.real_pay = get_real_pay(pay_money, account_money);

        TextView lab_will_pay = (TextView) findViewById(R.id.lab_will_pay);
        lab_will_pay.setText("实际支付：" + real_pay + "元");

        img_hos = (ImageView) findViewById(R.id.img_hospital);
        img_wechat = (ImageView) findViewById(R.id.img_wechat);
        img_alipay = (ImageView) findViewById(R.id.img_alipay);
        img_bank = (ImageView) findViewById(R.id.img_bank);

        // Hospital payment is the preselected choice, so pressing pay without touching a row goes
        // straight to the confirmation.
        this.pay_id = 1;
        line_hospital = (LinearLayout) findViewById(R.id.line_hospital);
        line_hospital.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each row handler sets pay_id and marks only its own image as checked, so the
                // four rows act as one single-choice group; call_notice maps these pay_id values
                // to pay_type.
                pay_id = 1;
                img_hos.setImageResource(R.drawable.pay_check);
                img_wechat.setImageResource(R.drawable.pay_uncheck);
                img_alipay.setImageResource(R.drawable.pay_uncheck);
                img_bank.setImageResource(R.drawable.pay_uncheck);
            }

        });
        line_wechat = (LinearLayout) findViewById(R.id.line_wechat);
        line_wechat.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pay_id = 2;
                img_hos.setImageResource(R.drawable.pay_uncheck);
                img_wechat.setImageResource(R.drawable.pay_check);
                img_alipay.setImageResource(R.drawable.pay_uncheck);
                img_bank.setImageResource(R.drawable.pay_uncheck);
            }

        });
        line_alipay = (LinearLayout) findViewById(R.id.line_alipay);
        line_alipay.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pay_id = 3;
                img_hos.setImageResource(R.drawable.pay_uncheck);
                img_wechat.setImageResource(R.drawable.pay_uncheck);
                img_alipay.setImageResource(R.drawable.pay_check);
                img_bank.setImageResource(R.drawable.pay_uncheck);
            }

        });
        line_bank = (LinearLayout) findViewById(R.id.line_bank);
        line_bank.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pay_id = 4;
                img_hos.setImageResource(R.drawable.pay_uncheck);
                img_wechat.setImageResource(R.drawable.pay_uncheck);
                img_alipay.setImageResource(R.drawable.pay_uncheck);
                img_bank.setImageResource(R.drawable.pay_check);
            }

        });

    }

    /**
     * Returns price minus account balance, floored at 0 and rounded half up to a whole number, as
     * a string ending in .0 because the long is widened back to double. Examples: "120" and "50"
     * give "70.0"; "30" and "50" give "0.0"; "70.4" and "0" give "70.0". A null or unparseable
     * argument throws inside the try, and the method then returns an empty string.
     */
    public String get_real_pay(String will_pay, String temp_account_money)
    {
        String s = "";
        try
        {
            Double will_pay_d = Double.valueOf(will_pay).doubleValue();
            Double account_money_d = Double.valueOf(temp_account_money).doubleValue();
            // Math.max stops a balance larger than the price from giving a negative amount.
            Double i = Math.max(0, will_pay_d - account_money_d);
            long ss = Math.round(i);
            s = Double.toString(ss);
        } catch (Exception e1)
        {
        }

        return s;
    }

    public class Return_Type
    {
        public int rec_type; // 1: 正常返回   2：没有条件数据  3：执行错误  4：链接错误
        public JSONArray rec_data;  //Json 数据
    }


    /**
     * Worker that submits the on-site payment. It sends the order's rec_id together with the
     * account part and the hospital part as two separate amounts.
     */
    public class pay_at_hospital extends Thread
    {
        /**
         * Takes the activity's rec_id when the thread object is created.
         */
        private String t_recid = rec_id;
        private String t_acc_pay;
        private String t_hos_pay;

        public pay_at_hospital(String temp_rec_id, String account_pay, String hospital_pay)
        {
            this.t_acc_pay = account_pay;
            this.t_hos_pay = hospital_pay;
        }

        public void run()
        {
            try
            {
                GlobalVar appState = ((GlobalVar) getApplicationContext());
                // BaseUrl is reset from the host on every run before the query is appended below,
                // so repeated payments do not stack query strings; afterwards the activity's field
                // holds the full request URL.
                BaseUrl = appState.getHost();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userid", userid));
                params.add(new BasicNameValuePair("type", "pay_at_hospital"));
                params.add(new BasicNameValuePair("rec_id", this.t_recid));
                params.add(new BasicNameValuePair("account_pay", this.t_acc_pay));
                params.add(new BasicNameValuePair("hospital_pay", this.t_hos_pay));

                //加密
                String da = GlobalVar.get_date_time();
                // para is derived from userid and this same da, and both are sent together in the
                // query.
                String para = GlobalVar.MD5_url(userid, da);
                params.add(new BasicNameValuePair("para", para));
                params.add(new BasicNameValuePair("da", da));

                String paramString = URLEncodedUtils.format(params, "utf-8");


                BaseUrl = BaseUrl + "account.php" + "?" + paramString;

                HttpGet httpRequest = new HttpGet(BaseUrl);


                //取得默认的HttpClient
                HttpClient httpclient = new DefaultHttpClient();         //请求超时
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);  //申请超时
                //读取超时
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); //读取超时
                //取得HttpResponse
                HttpResponse httpResponse = httpclient.execute(httpRequest);


                //取得返回的字符串
                StringBuilder builder = new StringBuilder();
                // The status code is not checked: any response body is read and must be a JSON
                // object with a Tag string, and a non-JSON body or a missing Tag throws and is
                // reported as 2.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine())
                {
                    builder.append(s);
                }
                Log.i("cat", ">>>>>>" + builder.toString());

                JSONObject jsonObject = new JSONObject(builder.toString());
                String tag = jsonObject.getString("Tag");

                // Tag is compared as text, and 20010 is the only value treated as success.
                if (tag.equals("20010"))
                {
                    myHandler.sendEmptyMessage(1);
                }
                else
                {
                    myHandler.sendEmptyMessage(2);
                }

            } catch (Exception e)
            {
                // Also reached on connection errors and on the 15000 ms connect and 60000 ms read
                // timeouts.
                myHandler.sendEmptyMessage(2);
            }
        }
    }


    /**
     * Confirmation for the on-site payment. setCancelable(false) keeps the back key from closing
     * it, so only 确定 or 取消 dismiss it.
     */
    private void ask_will_pay() {
        new AlertDialog.Builder(this)
                .setTitle("询问")
                .setMessage("真的要支付陪诊单吗？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                pd1.setMessage("正在支付陪诊单,请稍候......");
                                pd1.show();
                                // The account pays what the hospital part leaves of the price.
                                myThread = new pay_at_hospital(rec_id, get_real_pay(pay_money, real_pay), real_pay);
                                // With pay_money "120" and account_money "50", real_pay is "70.0",
                                // so account_pay is get_real_pay("120", "70.0") = "50.0" and
                                // hospital_pay is "70.0"; if real_pay is empty, both amounts sent
                                // are empty.
                                myThread.start();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                dialog.cancel();
                            }
                        })
                .setCancelable(false)
                .show();
    }


    /**
     * Passes the same order extras on to pay_notice, plus pay_type translated from pay_id as 1→5,
     * 2→3, 3→2 and 4→1; pay_notice shows these as on-site, WeChat, Alipay and bank card.
     */
    private void call_notice()
    {
        Intent i = new Intent(pay_select.this, pay_notice.class);
        Bundle bundle = new Bundle();
        bundle.putString("order_title", order_title);
        bundle.putString("serviceid", serviceid);
        bundle.putString("pay_money", pay_money);
        bundle.putString("rec_id", rec_id);
        bundle.putString("account_money", account_money);
        if (pay_id == 1)
        {
            bundle.putString("pay_type", "5");
        } else if (pay_id == 2)
        {
            bundle.putString("pay_type", "3");
        } else if (pay_id == 3)
        {
            bundle.putString("pay_type", "2");
        } else if (pay_id == 4)
        {
            bundle.putString("pay_type", "1");
        }

        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Set by the confirm button in ask_will_pay and cleared by the progress dialog's cancel
     * listener.
     */
    private Thread myThread;
}
