/*
 * Base for one-field edit screens; each subclass passes its layout, EditText id, extra key and
 * broadcast type. The field is filled from the intent extra with that key. Save sends the trimmed
 * value back under the same key in a broadcast scoped to this package, then closes the screen.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

/**
 * 修改一项资料：打开时带当前值(extra)，保存时把去掉首尾空格的新值用广播发给打开它的界面
 */
public abstract class EditFieldActivity extends Activity {
	private final int layoutId;
	private final int editId;
	private final String extra;
	private final PushConst.PUSH_TYPE_CODE pushType;

	private EditText field;

	protected EditFieldActivity(int layoutId, int editId, String extra, PushConst.PUSH_TYPE_CODE pushType) {
		this.layoutId = layoutId;
		this.editId = editId;
		this.extra = extra;
		this.pushType = pushType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);

		String value = getIntent().getStringExtra(extra);
		field = (EditText) findViewById(editId);
		if (value != null) {
			field.setText(value);
			// Puts the cursor after the existing text.
			field.setSelection(value.length());
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is trimmed, so text of only spaces is sent as an empty string.
				sendBroadCast(field.getText().toString().trim());
				finish();
			}
		});
	}

	// 发送修改广播
	private void sendBroadCast(String value) {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		// Delivery is limited to receivers in this app's package, such as the receivers
		// PushMainActivity and LoginActivity register for this action.
		intent.setPackage(getPackageName());
		intent.putExtra("PUSH_TYPE", pushType);
		intent.putExtra(extra, value);
		sendBroadcast(intent);
	}
}
