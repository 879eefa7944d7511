/*
 * Each settings row opens its screen through open, which brings an existing instance of that
 * screen to the front instead of starting another. Cache clearing runs on the UI thread before the
 * toast. Logout waits for the chat sign-out callback, then moves back to the UI thread. On success
 * it goes to the login screen; on failure it shows a toast and keeps the screen and the saved
 * token.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.util.DataCleanManager;

/**
 * 设置
 * <p>
 * Opened by FragmentMy. Rows: message settings, change password, feedback, about (with the update
 * check), clear the cache; log out signs out of the chat (PushApplication.logout), clears the token
 * in the "push" preferences and opens LoginActivity in a new task.
 */
public class SettingActivity extends Activity {

	private ImageView back;
	private RelativeLayout rl_switch_notification;
	private RelativeLayout change_password;
	private RelativeLayout push_feedback;
	private RelativeLayout aboutpush;
	private RelativeLayout push_clearmsg;
	private TextView push_exit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 消息设置
		rl_switch_notification = (RelativeLayout) findViewById(R.id.rl_switch_notification);
		rl_switch_notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(MessageSettingActivity.class);
			}
		});

		// 修改密码
		change_password = (RelativeLayout) findViewById(R.id.change_password);
		change_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(ChangePasswordActivity.class);
			}
		});

		// 意见反馈
		push_feedback = (RelativeLayout) findViewById(R.id.push_feedback);
		push_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(FeedBackActivity.class);
			}
		});

		// 关于、检查更新
		aboutpush = (RelativeLayout) findViewById(R.id.aboutpush);
		aboutpush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(AboutPushSettingActivity.class);
			}
		});

		// 清除缓存
		push_clearmsg = (RelativeLayout) findViewById(R.id.push_clearmsg);
		push_clearmsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataCleanManager.cleanInternalCache(SettingActivity.this);
				DataCleanManager.cleanExternalCache(SettingActivity.this);
				Toast.makeText(SettingActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show();
			}
		});

		// 退出登录
		push_exit = (TextView) findViewById(R.id.push_exit);
		push_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The token is removed only after chat logout succeeds, so after a failed logout
				// auto-login can still sign in.
				PushApplication.getInstance().logout(new EMCallBack() {
					@Override
					public void onSuccess() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toLogin();
							}
						});
					}

					@Override
					public void onError(int code, String message) {
						// Errors also arrive on the SDK's callback thread, so the toast is posted
						// to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SettingActivity.this, "退出登录失败", Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onProgress(int progress, String status) {
					}
				});
			}
		});

		PushApplication.getInstance().addActivity(this);
	}

	private void open(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	// 清除登录信息，回到登录界面 (新的任务，之前的界面都关掉)
	private void toLogin() {
		SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		// Removing the token is enough to stop LoginActivity's auto-login, which needs a non-empty
		// token; the other saved fields remain.
		settings.edit().remove("token").commit();
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK takes effect only together with NEW_TASK; with both, LoginActivity is left as
		// the only screen in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
