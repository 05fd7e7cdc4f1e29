/*
 * Single edit screen shared by the name, sex and phone rows of user_info_activity. The "type"
 * extra picks the editor: "1" (name) and "3" (phone) show a text box, and "2" (sex) shows a
 * spinner filled from R.array.sexarray. "para" carries the current value in and the new value out.
 * The finish button returns RESULT_OK, while the top button closes the screen without a result.
 */
package com.valtetia.vpeizhen.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtetia.vpeizhen.nurse.R;

public class user_name extends Activity{
	private ImageButton mImageButton;
	private TextView mTextView;
	private EditText edt1;
	private Button b_finish;
	private Spinner spin;
	private String ty;
	private TextView lab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_name_edit);
		mTextView = (TextView) findViewById(R.id.tvTop);
		lab = (TextView) findViewById(R.id.LabelName);
		spin = (Spinner) findViewById(R.id.h_type);
		edt1 = (EditText) findViewById(R.id.userName);
		Intent intent = getIntent();
		// Holds whatever "para" carries, so for sex it is the code "0" or "1", not a name.
		String username = intent.getStringExtra("para");
		ty =  intent.getStringExtra("type");
		if (ty.equals("1")){
			mTextView.setText("修改姓名");
			lab.setText("请输入真实姓名");
			spin.setVisibility(View.GONE);
			edt1.setVisibility(View.VISIBLE);
			edt1.setText(username);
		}
		else if (ty.equals("2")){
			mTextView.setText("修改性别");
			lab.setText("请输入选择性别");
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.sexarray,
							android.R.layout.simple_spinner_item);
			spin = (Spinner) findViewById(R.id.h_type);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			// Code "0" selects item 0. Any other value, including empty, selects item 1.
			if (username.equals("0"))
				spin.setSelection(0);
			else
				spin.setSelection(1);
			edt1.setVisibility(View.GONE);
			spin.setVisibility(View.VISIBLE);
		}
		else if (ty.equals("3")){
			mTextView.setText("修改电话");
			lab.setText("请输电话，多个号码用,号分开");
			edt1.setText(username);
			edt1.setVisibility(View.VISIBLE);
			spin.setVisibility(View.GONE);
		}
		mImageButton = (ImageButton) findViewById(R.id.ib_top);

		mImageButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				user_name.this.finish();
			}
		});
		b_finish = (Button) findViewById(R.id.b_finish);
		b_finish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// For sex, the selected item's text is returned rather than a code; the caller
				// converts the label back to its code.
				if (ty.equals("2"))
					intent.putExtra("para", spin.getSelectedItem().toString());// 选择性别时
				else
					intent.putExtra("para", edt1.getText().toString());
				setResult(RESULT_OK, intent);
				user_name.this.finish();
			}
		});
	}
}
