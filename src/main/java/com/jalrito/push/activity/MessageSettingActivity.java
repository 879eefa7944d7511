/*
 * Shows the message settings layout and does nothing else.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.os.Bundle;

import com.jalrito.push.R;

public class MessageSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_setting);
	}
}
