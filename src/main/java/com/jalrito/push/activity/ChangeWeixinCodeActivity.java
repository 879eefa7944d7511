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
 * 修改微信号
 * <p>
 * Opened by MyInfomationActivity with the extra weixinCode (the current value). Saving sends the broadcast
 * WEIXINCODEUPDATE_TYPE with weixinCode (the trimmed text); MyInfomationActivity shows it and uploads it.
 */
public class ChangeWeixinCodeActivity extends Activity {

	private ImageView back;
	private TextView save;
	private EditText weixin_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_weixin_code);

		String value = getIntent().getStringExtra("weixinCode");

		weixin_code = (EditText) findViewById(R.id.weixin_code);
		if (value != null) {
			weixin_code.setText(value);
			weixin_code.setSelection(value.length());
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
				sendBroadCast(weixin_code.getText().toString().trim());
				finish();
			}
		});
	}

	// 发送修改广播
	private void sendBroadCast(String value) {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.setPackage(getPackageName());
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.WEIXINCODEUPDATE_TYPE);
		intent.putExtra("weixinCode", value);
		sendBroadcast(intent);
	}
}
