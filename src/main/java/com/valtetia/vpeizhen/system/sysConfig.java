/*
 * Settings screen fragment. It reads the user id and host from the application object, and the
 * registration date and head picture name from default shared preferences. It then wires each
 * settings row to open another screen, showing a toast instead when there is no network. The
 * version row shows a cancellable progress dialog and starts a worker thread that posts a result
 * code to myHandler, which compares version codes on the main thread and may offer a download
 * through UpdateManager. The user info screen is started for a result, and an OK result stops the
 * location service and returns to login.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.account.account;
import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;
import com.valtetia.vpeizhen.password_modify;
import com.valtetia.vpeizhen.report.LocationServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class sysConfig extends Fragment {
	/**
	 * Request code for user_base; onActivityResult treats an OK result for it as logout.
	 */
	private static final int select_exit = 1;

	private ImageButton mImageButton;
	private TextView mTextView;
	private Button bExit;
	private String userid;
	private String regdate;

	private String baseUrl;
	private AsyncImageTask imageTask;

	/**
	 * Stored head picture name, forwarded to user_base and head_upload; loadHead also uses it as
	 * the server-relative path for the download URL.
	 */
	private String headpic;
	private TextView txt_id, txt_version;
	/**
	 * Shown during the version check and dismissed by myHandler for codes 1 to 4.
	 */
	private ProgressDialog pd1;
	/**
	 * Version-check worker, set by load_version and cleared when the dialog is cancelled.
	 */
	private Thread myThread;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results act; user_base sets OK only after clearing the saved date, head picture
		// and password.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case select_exit:
				// 停止定位服务
				GlobalVar appState = ((GlobalVar) getActivity()
						.getApplicationContext());
				// The location service is stopped before returning to login so it does not keep
				// running after logout.
				appState.stopService(new Intent(getActivity(),
						LocationServer.class));

				Intent i = new Intent(getActivity().getApplicationContext(),
						LoginActivity.class);
				startActivity(i);

				getActivity().finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means container layout params are not applied and the view
		// is not attached here; the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.sys_config, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GlobalVar appState = ((GlobalVar) getActivity()
				.getApplicationContext());
		this.userid = appState.getUserId_2();
		this.baseUrl = appState.getHost();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		this.regdate = sp.getString("regdate", "");
		this.headpic = sp.getString("headpic", "");

		// Views come from getView, so this setup depends on onCreateView having already returned
		// the inflated layout.
		mTextView = (TextView) getView().findViewById(R.id.tvTop);
		mTextView.setText("系统设置");
		txt_id = (TextView) getView().findViewById(R.id.txt_userid);
		txt_id.setText(userid);

		this.imageTask = new AsyncImageTask();
		mImageButton = (ImageButton) getView().findViewById(R.id.ib_top);
		// The shared top bar's action button and finish button are hidden on this screen.
		mImageButton.setVisibility(View.GONE);

		Button b_finish = (Button) getView().findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);

		this.pd1 = new ProgressDialog(getActivity());
		this.pd1.setCancelable(true);
		this.pd1.setCanceledOnTouchOutside(false);
		// Cancelling the dialog interrupts and forgets the version-check thread, but the thread
		// may still post a message later; the handler then only dismisses an already hidden dialog
		// or, while the fragment is still attached, shows the result.
		this.pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(myThread != null)
					myThread.interrupt();
				myThread = null;
			}
		});

		FrameLayout ll = (FrameLayout) getView().findViewById(R.id.line_id);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				// Each row repeats this connectivity check; without a network only a toast is
				// shown and nothing is started.
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), user_base.class);
			   
					Bundle bundle = new Bundle();
					bundle.putString("userid", userid);
					bundle.putString("regdate", regdate);
					bundle.putString("headpic", headpic);

					i.putExtras(bundle);

					// Started for a result so that the logout button in user_base can end the
					// session through onActivityResult.
					startActivityForResult(i, select_exit);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 加载账号图标
		ImageView img_head = (ImageView) getView().findViewById(R.id.img_userhead);
		img_head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), head_upload.class);
					Bundle bundle = new Bundle();
					bundle.putString("userid", userid);
					bundle.putString("headpic", headpic);
					i.putExtras(bundle);
					startActivity(i);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 修改密码
		FrameLayout line_pass = (FrameLayout) getView().findViewById(R.id.line_pass);
		line_pass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), password_modify.class);
					startActivity(i);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 账号管理
		FrameLayout line_account = (FrameLayout) getView().findViewById(R.id.line_account);
		line_account.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), account.class);
					startActivity(i);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 帮助
		FrameLayout line_help = (FrameLayout) getView().findViewById(R.id.line_help);
		line_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), Help.class);
					startActivity(i);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 版本更新
		txt_version = (TextView) getView().findViewById(R.id.txt_version);
		// Uses the appState local taken at the start of this method, not a listener's copy.
		String temp = appState.get_version_desc();
		txt_version.setText("V " + temp);
		FrameLayout line_version = (FrameLayout) getView().findViewById(R.id.line_version);
		line_version.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					// The dialog is shown before the worker starts, so a fast result can still
					// dismiss it.
					pd1.setMessage("正在检查最新版本,请稍候......");
					pd1.show();
					load_version();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 建议
		FrameLayout line_suggest = (FrameLayout) getView().findViewById(R.id.line_suggest);
		line_suggest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), suggest_activity.class);
					startActivity(i);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 关于
		FrameLayout line_about = (FrameLayout) getView().findViewById(R.id.line_about);
		line_about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getActivity()
						.getApplicationContext();
				if (appState.isNetConnected()) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), About.class);
					startActivity(i);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 加载头像
		String headUrl = sp.getString("headpic", "");
		// An empty stored name means no head picture, so the bundled default is shown and nothing
		// is loaded.
		if (!"".equals(headUrl)) {
			loadHead(img_head, headUrl);
		} else {
			img_head.setImageResource(R.drawable.default_head);
		}
	}

	// 处理版本检查结果，需要时提示下载最新版本
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler binds to the Looper of the thread that built the fragment, so this
			// normally runs on the main thread. Code 1 means the server version was fetched, code
			// 2 means failure or an exception, and codes 3 and 4 only close the dialog.
			switch (msg.what) {
			case 1:
				// The worker may finish after the fragment is detached; with no activity there is
				// no context for the toast or update dialog.
				if (getActivity() == null) {
					break;
				}
				GlobalVar appState = (GlobalVar) getActivity().getApplicationContext();
				int server_code = appState.server_last_code;
				int page_code = appState.get_version_code();
				// For example, an installed code of 12 against a server code of 12 or 11 reports
				// up to date, while a server code of 13 offers the download.
				if (page_code >= server_code) {
					if (pd1 != null) {
						pd1.dismiss();
					}
					Toast toast = Toast.makeText(getActivity(), "你已经是最新版本，不需要下载！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (page_code < server_code) {
					if (pd1 != null) {
						pd1.dismiss();
					}
					String last_verion_name = appState.server_last_name;
					String message = "当前最新版本是：V " + last_verion_name + "，是否要"
							+ "下载？";
					String appName = appState.server_last_app;
					// The download URL is the host joined directly to the server-reported path,
					// with no separator added.
					String url = appState.getHost() + appState.server_last_path;
					UpdateManager mUpdateManager = new UpdateManager(
							getActivity(), appName, url, message);
					mUpdateManager.checkUpdateInfo();
				}
				break;
			case 2:
				if (pd1 != null) {
					pd1.dismiss();
				}
				break;
			case 3:
				if (pd1 != null) {
					pd1.dismiss();
				}
				break;
			case 4:
				if (pd1 != null) {
					pd1.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void load_version() {
		myThread = new Thread() {
			@Override
			public void run() {
				// Gives this worker thread a Looper without ever starting its loop.
				Looper.prepare();
				try {
					// getActivity is read on the worker; if the fragment has detached it is null,
					// and the resulting exception is reported as code 2.
					GlobalVar appState = (GlobalVar) getActivity()
							.getApplicationContext();
					// On a true result, myHandler reads server_last_code, server_last_name,
					// server_last_app and server_last_path from the application object.
					if (appState.get_Last_Version()) {
						myHandler.sendEmptyMessage(1);
					} else {
						myHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(2);
				}
			}
		};
		myThread.start();
	}

	private void loadHead(ImageView img, String headUrl) {
		// The local cache path is the external storage root, then vpeizhen, then the stored name;
		// the same path is passed to the loader as the save target.
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/vpeizhen/" + headUrl;

		File f = new File(path);
		// A cached file is decoded synchronously on the calling thread, and no download is made.
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(path);
				Bitmap bit = BitmapFactory.decodeStream(fis);
				fis.close();
				img.setImageBitmap(bit);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			String myString = "";
			try {
				// 头像路径进行编码
				myString = headpic.replace(userid,
						URLEncoder.encode(userid, "utf-8"));
				myString = baseUrl + myString;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The default image is shown while the download runs.
			img.setImageResource(R.drawable.default_head);

			imageTask.loadImage(0, myString, path,
					new AsyncImageTask.ImageCallback() {
						@Override
						public void imageLoaded(Drawable image, int id,
								String mypath) {
							try {
								// The view is looked up again when the callback runs rather than
								// reusing img; an exception from a missing view is caught and
								// logged.
								ImageView mainBg = (ImageView) getView()
										.findViewById(R.id.img_userhead);
								if (image != null) {
									if (mainBg != null) {
										mainBg.setImageDrawable(image);
										File f = new File(mypath);
										// The image is written only when no file exists at mypath,
										// so an existing cache file is not overwritten.
										if (!f.exists()) {
											GlobalVar.Save_drawable_to_file(
													image, mypath);
										}
									}
								} else {
									mainBg.setImageResource(R.drawable.default_head);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
}
