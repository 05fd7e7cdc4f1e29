/*
 * Offers an app update. checkUpdateInfo shows a dialog with the given message, and 下载 starts
 * download. download shows a progress dialog and fetches url on a background thread into a file
 * named appName at the root of external storage. The thread reports through myHandler, which
 * updates the dialog, opens the file with the package installer on success, or shows a toast on
 * failure. Because Handler() binds to the constructing thread's Looper and the handler touches
 * dialogs, the object must be built on the UI thread.
 */
package com.valtetia.vpeizhen.system;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 版本更新: asks whether to download the new version, downloads it to external storage and opens
 * it with the package installer.
 */
public class UpdateManager {
	private Context mContext;
	private String appName, url, message;
	private ProgressDialog pd;
	/**
	 * download sets this before the thread starts, so case 2 opens the file that was just written.
	 */
	private File apkFile;

	public UpdateManager(Context context, String appName, String url, String message) {
		this.mContext = context;
		this.appName = appName;
		this.url = url;
		this.message = message;
	}

	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新").setMessage(message)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	// 1: progress in percent, 2: downloaded, 3: failed
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 carries the percentage computed in the download loop.
				pd.setProgress(msg.arg1);
				break;
			case 2:
				pd.dismiss();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				// Needed because mContext may not be an Activity, and such a context can start
				// activities only in a new task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				break;
			case 3:
				pd.dismiss();
				Toast.makeText(mContext, "下载失败，请检查网络设置！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void download() {
		pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载最新版本,请稍候......");
		// The user cannot dismiss the dialog; only message 2 or 3 closes it.
		pd.setCancelable(false);
		pd.show();
		apkFile = new File(Environment.getExternalStorageDirectory(), appName);
		new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
					httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
					// Any status other than 200 counts as a failure, and it is reported before any
					// file is created.
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						myHandler.sendEmptyMessage(3);
						return;
					}
					HttpEntity entity = httpResponse.getEntity();
					// This is -1 when the server sends no length. In that case no progress
					// messages go out and the bar stays at 0.
					long length = entity.getContentLength();
					InputStream in = entity.getContent();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					long done = 0;
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						done += n;
						if (length > 0) {
							// Percentage of bytes received so far; for example, 2048 of 8192 gives
							// 25. Multiplying before dividing keeps integer division from rounding
							// to 0.
							myHandler.obtainMessage(1, (int) (done * 100 / length), 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					// Sent only after both streams are closed, so the installer reads a complete
					// file.
					myHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
}
