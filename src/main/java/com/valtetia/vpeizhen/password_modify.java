/*
 * Lets a logged-in user change their password. onCreate reads the host and user id from the
 * GlobalVar application object and wires the modify button. The button validates the three fields
 * in a fixed order, then calls setUserInfo if the network is connected. setUserInfo hashes the old
 * and new passwords, builds signed form parameters and posts them to userinfo.php on a background
 * thread. The server's "Tag" value becomes message 1 or 2 for myHandler, which only shows a toast;
 * the screen stays open after success.
 */
package com.valtetia.vpeizhen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

/**
 * 功  能: 修改密码页面
 */
public class password_modify extends Activity {
  private Button btn_modify;
  private ImageButton mImageButton;
  private TextView mTextView;
  /**
   * new_pass and confirm hold the raw field text after validation; setUserInfo then replaces
   * new_pass and old_pass with their hashed forms.
   */
  private String new_pass,old_pass,confirm,userid,BaseUrl;
  private EditText edt_pass,edt_new_pass,edt_confirm;
  /**
   * Runs on the UI thread. Message 1 reports success and message 2 any other Tag; neither closes
   * the activity.
   */
  Handler myHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          Toast.makeText(getApplicationContext(), "密码更新成功！!", Toast.LENGTH_SHORT).show();
          break;
        case 2:
          Toast.makeText(getApplicationContext(), "密码更新失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
          break;
        default:
          break;
      }
      super.handleMessage(msg);
    }
  };
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.password_modify);
    //自定义标题栏
    mTextView = (TextView) findViewById(R.id.tvTop);
    mTextView.setText("修改密码");
    mImageButton = (ImageButton) findViewById(R.id.ib_top);
    mImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    Button b_finish = (Button) findViewById(R.id.b_finish);
    b_finish.setVisibility(View.GONE);
    //自定义标题栏
    GlobalVar appState = ((GlobalVar) getApplicationContext());
    // Read once at creation. setUserInfo reads the host again, but userid keeps this value for the
    // life of the screen.
    BaseUrl = appState.getHost();
    userid = appState.getUserId_2();
    edt_pass = (EditText) findViewById(R.id.edt_pass);
    edt_new_pass = (EditText) findViewById(R.id.edt_new);
    edt_confirm = (EditText) findViewById(R.id.edt_confirm);
    btn_modify = (Button) findViewById(R.id.btn_modify);
    btn_modify.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.btn_modify:
            String pass = edt_pass.getText().toString();
            confirm= edt_confirm.getText().toString();
            new_pass = edt_new_pass.getText().toString();
            // The checks run in order and only the first failing one shows a centered toast. For a
            // new password "abc12", the too-short message appears even if the confirmation also
            // differs.
            if (pass.equals("")) {
              Toast toas= Toast.makeText(getApplicationContext(), "原密码不能为空！", Toast.LENGTH_SHORT);
              toas.setGravity(Gravity.CENTER, 0, 0);
              toas.show();
            }else if(new_pass.equals("")){
              Toast toas= Toast.makeText(getApplicationContext(), "新密码不能为空！", Toast.LENGTH_SHORT);
              toas.setGravity(Gravity.CENTER, 0, 0);
              toas.show();
            }else if(new_pass.length()<6){
              Toast toas= Toast.makeText(getApplicationContext(), "新密码不能少于6位！", Toast.LENGTH_SHORT);
              toas.setGravity(Gravity.CENTER, 0, 0);
              toas.show();
            }else if(!confirm.equals(new_pass)){
              Toast toas= Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT);
              toas.setGravity(Gravity.CENTER, 0, 0);
              toas.show();
            }else{
              GlobalVar appState = ((GlobalVar) getApplicationContext());
              // Checks connectivity before any hashing or request, so an offline attempt only
              // shows a toast.
              if (appState.isNetConnected()) {
                setUserInfo();
              } else {
                Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
              }
            }
            break;
          default:
            break;
        }
      }
    });
  }
  public void setUserInfo() {
    GlobalVar appState = ((GlobalVar) getApplicationContext());
    BaseUrl = appState.getHost();
    if (userid == null && BaseUrl == "") {
      Toast.makeText(getApplicationContext(), "用户信息更新失败，请检查网络设置！!", Toast.LENGTH_SHORT).show();
    } else {
      // Both fields are read again from the views rather than reusing the values checked in the
      // click handler.
      old_pass=edt_pass.getText().toString();
      new_pass=edt_new_pass.getText().toString();
      // Each password goes through GlobalVar.MD5 three times, each round taking the previous
      // round's output; old and new passwords get the same treatment.
      old_pass=GlobalVar.MD5(old_pass);
      old_pass=GlobalVar.MD5(old_pass);
      old_pass=GlobalVar.MD5(old_pass);
      new_pass=GlobalVar.MD5(new_pass);
      new_pass=GlobalVar.MD5(new_pass);
      new_pass=GlobalVar.MD5(new_pass);
      // Declared final so the anonymous thread below can read the list.
      final List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("userid", userid+""));
      params.add(new BasicNameValuePair("password",old_pass));
      params.add(new BasicNameValuePair("new_pass",new_pass));
      params.add(new BasicNameValuePair("type","modify_pass"));
      String da=GlobalVar.get_date_time();
      // The signature is built from the user id and the timestamp sent as "da".
      String para=GlobalVar.MD5_url(userid,da);
      params.add(new BasicNameValuePair("para",para));
      params.add(new BasicNameValuePair("da",da));
      new Thread() {
        public void run() {
          try {
            // Unlike the forgot-password screen, the parameters go in a UTF-8 form-encoded POST
            // body instead of the query string.
            HttpPost httpRequest = new HttpPost(BaseUrl + "userinfo.php");
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpClient httpclient = new DefaultHttpClient();
            // 设置请求超时15s和所请求数据的超时时间60s
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            StringBuilder builder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(httpResponse.getEntity().getContent()));
            for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
                    .readLine()) {
              builder.append(s);
            }
            Log.i("cat", ">>>>>>" + builder.toString());
            JSONObject jsonObject = new JSONObject(builder.toString());
            String reValue = jsonObject.getString("Tag");
            // Only Tag 20010 counts as success; every other value maps to message 2.
            if(reValue.equals("20010")) {
              myHandler.sendEmptyMessage(1);
            }else{
              myHandler.sendEmptyMessage(2);
            }
          } catch (Exception e) {
            // Network or JSON failures land here and send no handler message, so no toast appears.
            e.printStackTrace();
          }
        }
      }.start();
    }
  }
}
