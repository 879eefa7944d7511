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
 * 设置好友备注名
 * <p>
 * Opened by FriendInfoActivity with the extra friendNick (the current remark name). Saving sends
 * the broadcast NICKUPDATE_TYPE with friendNick (the trimmed text, "" clears the remark);
 * FriendInfoActivity uploads it.
 */
public class FriendNickSetActivity extends Activity {

	private ImageView back;
	private TextView save;
	private EditText nick_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_nick_set);

		String friendNick = getIntent().getStringExtra("friendNick");

		nick_name = (EditText) findViewById(R.id.nick_name);
		if (friendNick != null) {
			nick_name.setText(friendNick);
			nick_name.setSelection(friendNick.length());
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
				sendBroadCast(nick_name.getText().toString().trim());
				finish();
			}
		});
	}

	// 发送备注名修改广播
	private void sendBroadCast(String friendNick) {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.NICKUPDATE_TYPE);
		intent.putExtra("friendNick", friendNick);
		sendBroadcast(intent);
	}
}
