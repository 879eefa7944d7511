/*
 * Entry screen that signs the user in through WeChat authorization and then sends them on.
 * onCreate routes first-time users to the guide screen and auto-login users straight to the main
 * screen; everyone else sees the login button, which sends an auth request. The returned code
 * arrives as a broadcast. LoginThread posts it to the login URL off the main thread, and
 * loginHandler handles the reply on the main thread. It saves the account to the "push"
 * preferences, signs in to chat, and opens registration, password setup or the main screen.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：微信授权登录，新账号转注册或设置密码
 */
public class LoginActivity extends Activity {
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	private SharedPreferences settings;
	private TextView weixin_login;
	private CheckBox auto_login;
	private IWXAPI api;
	private WorkingWaitDialog workingWaitDialog;
	private LoginBroadcast loginBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		settings = getSharedPreferences("push", MODE_PRIVATE);
		// 第一次运行先看引导页
		if (settings.getInt("firstflag", 1) != 0) {
			startActivity(new Intent(this, DescriptionActivity.class));
			finish();
			return;
		}
		// Auto-login needs both the saved flag and a non-empty token; SettingActivity removes the
		// token on logout, which disables this branch.
		if (settings.getBoolean("autoLogin", false) && !settings.getString("token", "").equals("")) {
			// The chat login runs in the background while the main screen opens; its result is not
			// awaited.
			loginChat(settings.getString("userId", ""), settings.getString("token", ""));
			openMain();
			return;
		}
		setContentView(R.layout.activity_login);
		PushApplication.getInstance().addActivity(this);

		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		api.registerApp(WX_APP_ID);

		auto_login = (CheckBox) findViewById(R.id.auto_login);
		auto_login.setChecked(settings.getBoolean("autoLogin", false));
		weixin_login = (TextView) findViewById(R.id.weixin_login);
		weixin_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "push_login";
				api.sendReq(req);
			}
		});

		loginBroadcast = new LoginBroadcast();
		// Only senders that hold BROADCAST_PERMISSION can reach this receiver.
		registerReceiver(loginBroadcast, new IntentFilter("com.jalrito.push.pushbroadcast"),
				PushConst.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is null when onCreate returned early on the first-run or auto-login path,
		// which skip registering it.
		if (loginBroadcast != null) {
			unregisterReceiver(loginBroadcast);
		}
	}

	/**
	 * WXEntryActivity广播微信返回的code，"-1"为拒绝或取消
	 */
	private class LoginBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other screens' broadcasts share this action, so any type other than the WeChat login
			// type is ignored.
			if (intent.getSerializableExtra("PUSH_TYPE") != PushConst.PUSH_TYPE_CODE.WXLOGIN_TYPE) {
				return;
			}
			String wxCode = intent.getStringExtra("wxCode");
			if ("-1".equals(wxCode)) {
				Toast.makeText(LoginActivity.this, "微信登录失败，请重新登录", Toast.LENGTH_LONG).show();
				return;
			}
			// The dialog cannot be dismissed by an outside touch; loginHandler cancels it when the
			// reply arrives.
			workingWaitDialog = new WorkingWaitDialog(LoginActivity.this, R.style.musicFolderDialogstyle);
			workingWaitDialog.setWorkInfo("正在登录中...");
			workingWaitDialog.setCanceledOnTouchOutside(false);
			Window window = workingWaitDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			workingWaitDialog.show();
			new LoginThread(wxCode).start();
		}
	}

	private class LoginThread extends Thread {
		private String code;

		LoginThread(String code) {
			this.code = code;
		}

		public void run() {
			JSONObject result = null;
			try {
				JSONObject param = new JSONObject();
				param.put("code", code);
				result = PushTools.HttpPost(PushTools.weixinLoginUrl(), param);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				Message msg = new Message();
				msg.obj = result;
				loginHandler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (workingWaitDialog != null) {
				workingWaitDialog.cancel();
				workingWaitDialog = null;
			}
			JSONObject result = (JSONObject) msg.obj;
			// A null result or a missing status becomes -1. Any status other than 200 shows the
			// offline message when there is no network, otherwise the error text for that status.
			int status = result == null ? -1 : result.optInt("status", -1);
			if (status != 200) {
				if (!PushTools.isNetworkAvailable(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, "网络不能用，请检查网络", Toast.LENGTH_LONG).show();
				} else {
					PushTools.showErrorMsg(LoginActivity.this, status);
				}
				return;
			}
			String userId = result.optString("userId");
			String userCode = result.optString("userCode");
			String token = result.optString("token");
			// commit() writes before returning, so the next screen reads the new user and token.
			// autoLogin takes the checkbox state at this moment.
			settings.edit().putString("userId", userId).putString("token", token)
					.putString("userCode", userCode).putString("userName", result.optString("userName"))
					.putString("userImg", result.optString("userImg"))
					.putBoolean("hasFinishProfile", result.optBoolean("hasFinishProfile"))
					.putBoolean("weixinLogin", true).putBoolean("autoLogin", auto_login.isChecked()).commit();
			loginChat(userId, token);
			Intent intent;
			// New accounts go to registration first and existing accounts without a password go to
			// password setup; only existing accounts that have a password go straight to the main
			// screen.
			if (result.optBoolean("isNew")) {
				intent = new Intent(LoginActivity.this, RegActivity.class);
			} else if (!result.optBoolean("hasPassword")) {
				intent = new Intent(LoginActivity.this, PasswordSetActivity.class);
			} else {
				openMain();
				return;
			}
			intent.putExtra("userId", userId);
			// RegActivity takes the WeChat name in this extra, PasswordSetActivity the user's code.
			intent.putExtra("userCode", result.optBoolean("isNew") ? result.optString("userName") : userCode);
			intent.putExtra("token", token);
			startActivity(intent);
		}
	};

	/**
	 * 登录聊天服务器，聊天账号为用户ID
	 */
	private void loginChat(String userId, String token) {
		// The chat user name is the app user id, and the token is sent as the chat password.
		PushApplication.getInstance().setUserName(userId);
		EMChatManager.getInstance().login(userId, token, new EMCallBack() {
			public void onSuccess() {
				// Stored conversations are loaded only after a successful chat sign-in.
				EMChatManager.getInstance().loadAllConversations();
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
	}

	private void openMain() {
		Intent intent = new Intent(this, PushMainActivity.class);
		intent.putExtra("source", "login");
		// Brings an existing main screen to the front instead of starting a second one; finish
		// then removes the login screen from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
