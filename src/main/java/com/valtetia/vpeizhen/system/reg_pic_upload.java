/*
 * Lets a user fill three photo slots (pic_type 1 to 3) from the camera or the gallery, crops each
 * pick to a 240-pixel square, uploads it and shows the result. A button sets pic_type and starts
 * the camera or picker, onActivityResult sends both kinds of result to the crop step, and only the
 * crop result reaches setPicToView, which saves the bitmap and starts upload_head on a worker
 * thread. At start, load_data fetches the stored file names for the three slots through getJosn on
 * another worker thread. Both worker threads write the shared slot fields and then post a code to
 * myHandler, which redraws the slots through load_pic and loadHead on the main thread. pic_type
 * and saveFile must be set before the upload thread reads them.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.LoginActivity;
import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class reg_pic_upload extends Activity {

	/**
	 * Each slot has a pair of buttons: the b_photo buttons open the camera and the b_picture
	 * buttons open the gallery. The numeric suffix picks slot 1, 2 or 3 through pic_type.
	 */
	private Button b_photo, b_picture, b_photo_2, b_picture_2,b_photo_3,b_picture_3;

	private TextView mTextView;
	private ImageButton mImageButton;

	/**
	 * Camera and gallery results both lead to a PHOTO_REQUEST_CUT request, and only that crop
	 * result triggers an upload.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照选择
	private static final int PHOTO_REQUEST_GALLERY = 2;// 相册选择
	private static final int PHOTO_REQUEST_CUT = 3;// 修剪

	private ImageView img1, img2,img3;
	/**
	 * baseUrl prefixes image downloads in loadHead, BaseUrl is reassigned on every getJosn call,
	 * and headpic holds the file name returned by the last successful upload.
	 */
	private String baseUrl, BaseUrl, headpic, headUrl;
	private String userid;
	private Bitmap savePhoto;
	private ProgressDialog pd1;
	private AsyncImageTask imageTask;
	/**
	 * Written on the main thread by setPicToView before upload_head starts the thread that posts
	 * this file.
	 */
	private File saveFile;
	private Thread myThread;
	/**
	 * Server-side file names for slots 1, 2 and 3. An empty string means the slot shows
	 * default_head. The worker threads write these fields and load_pic reads them after a handler
	 * message.
	 */
	private String pic_card_1="",pic_card_2="",pic_ext_1="";
	/**
	 * Read from the launching intent. "0" makes the top button open LoginActivity before
	 * finishing, and "1" disables all six picker buttons.
	 */
	private String edit_flag="";
	/**
	 * Set by the last picker button pressed. It selects the uploadType sent to the server and the
	 * slot field that receives the returned name. It is kept in the saved state, so it survives if
	 * the activity is recreated while the camera is open.
	 */
	private int pic_type;

	/**
	 * Fixed once per activity instance and kept in the saved state across a recreation, so every
	 * camera capture from any of the three photo buttons overwrites this same file before it is
	 * cropped.
	 */
	File tempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());

	/**
	 * rec_type is 1 when the body parsed as a JSON array (stored in rec_data), 2 when the body is
	 * exactly "40024", 3 for a non-200 status and 4 for any exception. rec_data is null unless
	 * rec_type is 1.
	 */
	public class Return_Type {
		public JSONArray rec_data;
		public int rec_type;
	}

	/**
	 * Created by a field initializer on the main thread, so handleMessage runs there and can touch
	 * views. Code 0 reloads the slots, 1 reloads them and shows the success dialog, and 2 and 3
	 * dismiss the progress dialog and show error dialogs. Any other code matches no case.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				load_pic();
				break;
			case 1:
				try {
					load_pic();
					String ss = "图片上传成功！\n";
					Dialog alertDialog = new AlertDialog.Builder(
							reg_pic_upload.this)
							.setTitle("提示")
							.setMessage(ss)
							.setPositiveButton(
									"确认",
									null).create();
					pd1.dismiss();
					alertDialog.show();
				} catch (Exception e) {
				}
				break;
			case 2:
				pd1.dismiss();
				Dialog alertDialog2 = new AlertDialog.Builder(
						reg_pic_upload.this)
						.setTitle("提示")
						.setMessage("未能上传成功，请重试！")
						.setPositiveButton("确认", null)
						.create();
				alertDialog2.show();
				break;
			case 3:
				pd1.dismiss();
				Dialog alertDialog3 = new AlertDialog.Builder(
						reg_pic_upload.this)
						.setTitle("提示")
						.setMessage("上传文件发生错误，请重试！")
						.setPositiveButton("确认", null)
						.create();
				alertDialog3.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path and slot. Without this, a recreated activity would build
		// a new timestamped tempFile and crop a file the camera never wrote.
		if (savedInstanceState != null) {
			tempFile = new File(savedInstanceState.getString("tempFile"));
			pic_type = savedInstanceState.getInt("pic_type");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg_pic_upload);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("图片上传");
		Button b_finish = (Button) findViewById(R.id.b_finish);
		b_finish.setVisibility(View.GONE);

		// The host is the base for every server URL and image download in this class.
		GlobalVar appState = (GlobalVar) getApplicationContext();
		baseUrl = appState.getHost();
		Intent intent = getIntent();
		// getJosn later replaces this value with appState.getUserId_2(), so uploads and the saved
		// file name use whichever value was assigned last.
		userid = intent.getStringExtra("userid");
		edit_flag=intent.getStringExtra("edit_flag");
		img1 = (ImageView) findViewById(R.id.b_img);
		img2 = (ImageView) findViewById(R.id.b_img2);
		img3= (ImageView) findViewById(R.id.b_img3);
		
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(edit_flag.equals("0")){
					Intent i =new Intent(reg_pic_upload.this,LoginActivity.class);
					Bundle  bundle=new Bundle();
					bundle.putString("userid", userid);
					i.putExtras(bundle);
					startActivity(i);
				}
				finish();
			}
		});
		// One loader is shared by all three slots. The slot number passed to it tells the callback
		// which view to fill.
		imageTask = new AsyncImageTask();

		pd1 = new ProgressDialog(this); // 创建进度条
		pd1.setCancelable(true);
		pd1.setCanceledOnTouchOutside(false);

		// Cancelling only hides the dialog. An upload already running continues and its handler
		// message still arrives.
		pd1.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd1.dismiss();
			}
		});

		b_photo = (Button) findViewById(R.id.b_photo);
		b_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				// With no network it shows a toast and leaves pic_type unchanged, so no picker is
				// started.
				boolean is_network = appState.isNetConnected();
				if (is_network) {

					// Must be set before the camera starts, because upload_head reads it only
					// after the crop result comes back.
					pic_type=1;
					// 用户点击了从照相机获取
					Intent intent1 = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 调用系统照相机onActivityResult接口
					intent1.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					startActivityForResult(intent1, PHOTO_REQUEST_TAKEPHOTO);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		b_picture = (Button) findViewById(R.id.b_picture);
		b_picture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				boolean is_network = appState.isNetConnected();
				if (is_network) {
					pic_type=1;
					// 用户点击了从图库选择图片
					Intent intent2 = new Intent(Intent.ACTION_PICK, null);
					// 调用onActivityResult接口
					intent2.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent2, PHOTO_REQUEST_GALLERY);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		b_photo_2 = (Button) findViewById(R.id.b_photo_2);
		b_photo_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				boolean is_network = appState.isNetConnected();
				if (is_network) {

					pic_type=2;
					// 用户点击了从照相机获取
					Intent intent1 = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 调用系统照相机onActivityResult接口
					intent1.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					startActivityForResult(intent1, PHOTO_REQUEST_TAKEPHOTO);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		b_picture_2 = (Button) findViewById(R.id.b_picture_2);
		b_picture_2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				boolean is_network = appState.isNetConnected();
				if (is_network) {
					pic_type=2;
					// 用户点击了从图库选择图片
					Intent intent2 = new Intent(Intent.ACTION_PICK, null);
					// 调用onActivityResult接口
					intent2.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent2, PHOTO_REQUEST_GALLERY);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		b_photo_3 = (Button) findViewById(R.id.b_photo_3);
		b_photo_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				boolean is_network = appState.isNetConnected();
				if (is_network) {

					pic_type=3;
					// 用户点击了从照相机获取
					Intent intent1 = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 调用系统照相机onActivityResult接口
					intent1.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					startActivityForResult(intent1, PHOTO_REQUEST_TAKEPHOTO);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		b_picture_3 = (Button) findViewById(R.id.b_picture_3);
		b_picture_3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GlobalVar appState = (GlobalVar) getApplicationContext();
				boolean is_network = appState.isNetConnected();
				if (is_network) {
					pic_type=3;
					// 用户点击了从图库选择图片
					Intent intent2 = new Intent(Intent.ACTION_PICK, null);
					// 调用onActivityResult接口
					intent2.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent2, PHOTO_REQUEST_GALLERY);
				} else {
					Toast.makeText(getApplicationContext(), "网络连接错误！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Read-only mode: the slots are still loaded, but no new picture can be chosen.
		if(edit_flag.equals("1")){
			b_photo.setEnabled(false);
			b_picture.setEnabled(false);
			b_photo_2.setEnabled(false);
			b_picture_2.setEnabled(false);
			b_photo_3.setEnabled(false);
			b_picture_3.setEnabled(false);
		}
		// Starts fetching the existing slot images in the background, so onCreate does not block
		// on the network.
		load_data();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tempFile", tempFile.getPath());
		outState.putInt("pic_type", pic_type);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery branch checks only for returned data. The camera branch checks only
		// resultCode, because its image lives in tempFile and the returned intent may carry
		// nothing.
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			// 从相册返回的数据
			if (data != null) {
				// 得到图片的Uri
				Uri uri = data.getData();
				startPhotoZoom(uri, 240);
			}
			break;

		case PHOTO_REQUEST_TAKEPHOTO:
			// 从相机返回的数据
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(tempFile), 240);
			break;

		case PHOTO_REQUEST_CUT:
			// 从剪切图片返回的数据
			if (data != null) {
				setPicToView(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a server file name to a local cache path, for example "a.jpg" to <external
	 * storage>/vpeizhen/a.jpg. A cached copy is decoded directly. Otherwise the slot shows
	 * default_head while imageTask downloads baseUrl + "a.jpg" and stores it at that path.
	 */
	private void loadHead(ImageView t_img, String headUrl) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/vpeizhen/" + headUrl;
		String myString = "";
		
		File f = new File(path);
		File picDir = new File(Environment.getExternalStorageDirectory(), "vpeizhen");
		// A name that resolves outside the vpeizhen folder, such as "../x.jpg", only gets the
		// default image and is neither read nor downloaded.
		if (!isInsideDir(picDir, f)) {
			t_img.setImageResource(R.drawable.default_head);
			return;
		}
		if(f.exists()) {
			
			FileInputStream fis;
			try {
				fis = new FileInputStream(path);
				Bitmap bit = BitmapFactory.decodeStream(fis);
				t_img.setImageBitmap(bit);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			 myString = baseUrl + headUrl;
			
			t_img.setImageResource(R.drawable.default_head);
			
			// The callback id is the slot this image is loaded for.
			imageTask.loadImage(t_img == img1 ? 1 : t_img == img2 ? 2 : 3,myString, path, new AsyncImageTask.ImageCallback() {
				// Finds the target view again by resource id from the slot number, rather than
				// using t_img. It also writes the downloaded drawable to mypath only if no file
				// exists there yet, so the next call takes the cached branch.
				public void imageLoaded(Drawable image, int id, String mypath) {
					ImageView mainBg = null;
					try {
						if(id==1) {
							mainBg = (ImageView) findViewById(R.id.b_img);
						} else if (id==2) {
							mainBg = (ImageView) findViewById(R.id.b_img2);
						} else if (id==3) {
							mainBg = (ImageView) findViewById(R.id.b_img3);
						}																		
						if (image != null) {
							if (mainBg != null) {
								mainBg.setImageDrawable(image);
								File f = new File(mypath);
								if(!f.exists()) {
									GlobalVar.Save_drawable_to_file(image,mypath);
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

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * makes a sibling such as /sd/vpeizhen2/a.jpg fail the prefix test against /sd/vpeizhen/. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	// 裁剪图片方法实现
	private void startPhotoZoom(Uri uri, int size) {
		// Asks the system crop activity for a 1:1 crop of the given size. "return-data" true sends
		// the bitmap back in the "data" extra that setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	// 保存裁剪之后的图片数据
	private void setPicToView(Intent picdata) {
		// Saves the crop as head_<userid>.jpg for every slot, so each upload overwrites the same
		// local file. The progress dialog is shown before the upload thread starts.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			savePhoto = photo;
			String fileName = "head_" + userid + ".jpg";
			// 调用函数保存Bitmap到SD卡
			GlobalVar appState = (GlobalVar) getApplicationContext();
			saveFile = appState.saveBitmap(photo, fileName);
			pd1.setMessage("正在证照信息.....");
			pd1.show();
			upload_head();
		}
	}

	// 使用系统当前日期加以调整作为照片的名称
	private String getPhotoFileName() {
		// Produces "IMG_" followed by the date and the time to the second, plus ".jpg". It runs
		// once per activity instance, when tempFile is initialised.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Runs the upload on a new thread that prepares a Looper for itself. It sends userid, an
	 * uploadType chosen by pic_type, the timestamp da and para (GlobalVar.MD5_url of userid and
	 * da) along with saveFile. Outside 1 to 3, pic_type adds no uploadType.
	 */
	public void upload_head() {
		new Thread() {
			public void run() {
				Looper.prepare();
				// 访问服务器
				GlobalVar appState = (GlobalVar) getApplicationContext();
				String uploadUrl = appState.getHost() + "uploader.php?";
				Map<String, String> m = new HashMap<String, String>();
				m.put("userid", userid);
				
				if(pic_type==1) {
					m.put("uploadType", "nurse_card_1");
				} else if (pic_type==2){
					m.put("uploadType", "nurse_card_2");
				} else if (pic_type==3){
					m.put("uploadType", "nurse_ext_1");
				}			
				String da = GlobalVar.get_date_time();
				String para = GlobalVar.MD5_url(userid, da);
				m.put("para", para);
				m.put("da", da);

				try {
					String response = appState.doPost(uploadUrl, m, saveFile);
					JSONObject jsonObject = new JSONObject(response);
					// Only a Tag of "20010" counts as success. Any other Tag posts code 2, and a
					// missing Tag or a non-JSON reply throws and posts code 3.
					if (jsonObject.getString("Tag").equals("20010")) {										
						headpic = jsonObject.getString("headpic");												
						// The returned name is stored in the slot field before message 1 is
						// posted, so load_pic on the main thread already sees the new value.
						if(pic_type==1) {
							pic_card_1 = headpic;
						} else if (pic_type==2){
							pic_card_2 = headpic;
						}  else if (pic_type==3){
							pic_ext_1 = headpic;
						}						
						myHandler.sendEmptyMessage(1);
					} else {
						myHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(3);
					e.printStackTrace();
					Log.i("cat", ">>>>>> 上传头像错误！");
				}
			}
		}.start();
	}

	/**
	 * Each slot is handled on its own: an empty name shows default_head, and any other name goes
	 * through loadHead's cache-or-download path.
	 */
	public void load_pic() {
		//更新头像		
		try {
			if("".equals(pic_card_1)) {
				img1.setImageResource(R.drawable.default_head);
			} else if (!pic_card_1.equals("")) {				
				loadHead(img1,pic_card_1);
			}
			if("".equals(pic_card_2)) {
				img2.setImageResource(R.drawable.default_head);
			} else if (!pic_card_2.equals("")) {				
				loadHead(img2,pic_card_2);
			}
			if("".equals(pic_ext_1)) {
				img3.setImageResource(R.drawable.default_head);
			} else if (!pic_ext_1.equals("")) {				
				loadHead(img3,pic_ext_1);
			}			
		} catch (Exception e) {
			
		}		
	}

	/**
	 * Blocking GET to nurse_bill.php with userid, type=get_nurse_detail, para and da, so it must
	 * run off the main thread, as load_data does. It waits up to 15 seconds to connect and 60
	 * seconds for data. It also overwrites the userid field.
	 */
	public Return_Type getJosn() {
		GlobalVar appState = (GlobalVar) getApplicationContext();
		BaseUrl = appState.getHost();
		userid = appState.getUserId_2();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid + ""));
		params.add(new BasicNameValuePair("type", "get_nurse_detail"));
		String da = GlobalVar.get_date_time();
		String para = GlobalVar.MD5_url(userid, da);
		params.add(new BasicNameValuePair("para", para));
		params.add(new BasicNameValuePair("da", da));
		Return_Type ret = new Return_Type();
		/* 2、执行GET方法，即提交请求，并得到反馈 */
		try {
			// Encodes the pairs in order, giving a query string like
			// userid=…&type=get_nurse_detail&para=…&da=….
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String httpUrl = BaseUrl + "nurse_bill.php?" + paramString;
			HttpGet httpRequest = new HttpGet(httpUrl);
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			/* 3、如果状态码为200，读取服务器返回的响应得到具体的返回内容 */
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 4、对返回的结果进行数据解析
				// 将服务器响应转换为字符串
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();

				// Lines are joined with no separator, so the "40024" test and the JSON parse see
				// the whole body as one string.
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				Log.i("cat", ">>>>>>" + builder.toString());
				// 判断是否访问成功
				if (!builder.toString().equals("40024")) {
					// A body that is not a JSON array throws here and ends in rec_type 4.
					JSONArray data = new JSONArray(builder.toString());
					ret.rec_type = 1;
					ret.rec_data = data;
				} else {
					ret.rec_type = 2;
					ret.rec_data = null;
				}
			} else {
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
	 * Fetches the slot names on a worker thread and reports through myHandler. Each array element
	 * overwrites all three fields, so with several rows the last row wins. An empty array leaves
	 * the fields unchanged but still posts code 0.
	 */
	public void load_data() {
		myThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					Return_Type result = getJosn();// 调用函数返回需要的数据
					if (!this.isInterrupted()) {
						if (result.rec_type == 1) {
							GlobalVar appState = (GlobalVar) getApplicationContext();
							for (int i = 0; i < result.rec_data.length(); i++) {
								JSONObject obj = result.rec_data
										.getJSONObject(i);
								// trimStr is applied to each name, and a missing key throws a
								// JSONException, which posts code 2.
								pic_card_1=appState.trimStr(obj.getString("card_pic1"));
								pic_card_2=appState.trimStr(obj.getString("card_pic2"));
								pic_ext_1=appState.trimStr(obj.getString("ext_pic"));
							}
							if (!this.isInterrupted()) {
								myHandler.sendEmptyMessage(0);
							}
						} else {
							// Forwards rec_type 2, 3 or 4 as the message code. Codes 2 and 3 show
							// the matching error dialog, and 4 matches no handler case.
							myHandler.sendEmptyMessage(result.rec_type);
						}
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(2);
				}
			}
		};
		myThread.start();
	}
}
