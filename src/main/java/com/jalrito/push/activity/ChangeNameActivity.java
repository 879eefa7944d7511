package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

/**
 * 修改名字
 * <p>
 * Opened by MyInfomationActivity with the extra userName (the current value). Saving sends the broadcast
 * USERNAMEUPDATE_TYPE with userName (the trimmed text); MyInfomationActivity shows it and uploads it.
 */
public class ChangeNameActivity extends Activity {

	private ImageView back;
	private TextView save;
	private EditText user_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_name);

		String value = getIntent().getStringExtra("userName");

		user_name = (EditText) findViewById(R.id.user_name);
		if (value != null) {
			user_name.setText(value);
			user_name.setSelection(value.length());
		}

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadCast(user_name.getText().toString().trim());
				finish();
			}
		});
	}

	// 发送修改广播
	private void sendBroadCast(String value) {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.setPackage(getPackageName());
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.USERNAMEUPDATE_TYPE);
		intent.putExtra("userName", value);
		sendBroadcast(intent);
	}
}
