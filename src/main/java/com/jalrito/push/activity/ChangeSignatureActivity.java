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
 * 修改个性签名
 * <p>
 * Opened by MyInfomationActivity with the extra signature (the current value). Saving sends the broadcast
 * SIGNATUREUPDATE_TYPE with signature (the trimmed text); MyInfomationActivity shows it and uploads it.
 */
public class ChangeSignatureActivity extends Activity {

	private ImageView back;
	private TextView save;
	private EditText signature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_signature);

		String value = getIntent().getStringExtra("signature");

		signature = (EditText) findViewById(R.id.signature);
		if (value != null) {
			signature.setText(value);
			signature.setSelection(value.length());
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
				sendBroadCast(signature.getText().toString().trim());
				finish();
			}
		});
	}

	// 发送修改广播
	private void sendBroadCast(String value) {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.setPackage(getPackageName());
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.SIGNATUREUPDATE_TYPE);
		intent.putExtra("signature", value);
		sendBroadcast(intent);
	}
}
