/*
 * Shows the user help page: it sets the header title, makes the header button close the screen,
 * and loads a web page into the WebView.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtetia.vpeizhen.base.GlobalVar;
import com.valtetia.vpeizhen.nurse.R;

public class Help extends Activity {

	private ImageButton mImageButton;//标题的返回键
	private TextView mTextView;
	private WebView myweb;

	private ProgressDialog pd1;
	private String str;
	private String BaseUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		mTextView = (TextView) findViewById(R.id.tvTop);
		mTextView.setText("用户帮助");
		mImageButton = (ImageButton) findViewById(R.id.ib_top);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// The application context must be the app's GlobalVar class, or this cast throws
		// ClassCastException.
		GlobalVar appState = ((GlobalVar) getApplicationContext());
		BaseUrl = appState.getHost();
		myweb = (WebView) findViewById(R.id.t_help);
		WebSettings ws = myweb.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("utf-8");
		String helpfile = this.getString(R.string.help_file);
		// Only the help_file string resource is passed as the URL, with no host in front, so that
		// resource must hold a complete address.
		myweb.loadUrl(helpfile);
	}

}
