/*
 * Lets a user set and confirm a password for an account whose userId, userCode and token arrive as
 * extras on the launching intent. The submit handler checks the two fields, then shows a wait
 * dialog and starts PasswordSetThread. That thread MD5-hashes the password and posts it with the
 * userId to a URL built from the token. It reports back through loginHandler as a what=2 message.
 * On status 200 the id, code and hashed password go into the "push" preferences and
 * PushMainActivity opens; otherwise an error toast is shown.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码设置
 */
public class PasswordSetActivity extends Activity {

	/**
	 * The "push" preferences file, which is written only after the server answers with status 200.
	 */
	private SharedPreferences settings;

	//密码输入框
	private EditText user_password;
	
	//密码确认框
	private EditText user_password_re;

	//提交注册信息
	private TextView commit_push;
	//返回
	private ImageView back;
	//用户ID
	private String userId = "";
	//用户CODE
	private String userCode = "";
	//加密后密码
	private String passwordmd="";
	//注册获取的token
	private String token = "";
	
	//输入用户CODE框
	private EditText user_code;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_password_set);

		// The launching intent must carry extras holding userId, userCode and token; a key that is
		// absent leaves the matching field null.
		Intent intent = getIntent();
		Bundle config = intent.getExtras();
		userId = config.getString("userId");
		userCode = config.getString("userCode");
		
		token = config.getString("token");
	
		settings = getSharedPreferences("push", MODE_PRIVATE);
		
		user_code= (EditText) findViewById(R.id.user_code);
		user_code.setText(userCode);
		user_code.setTextColor(getResources().getColor(R.color.gainsboro));
		// A null key listener keeps the code visible but not editable, and the grey colour signals
		// that. The handler later saves this field's text as userCode.
		user_code.setKeyListener(null);
		
		user_password= (EditText) findViewById(R.id.user_password);
		user_password_re= (EditText) findViewById(R.id.user_password_re);
		//密码确认框获取焦点确认密码框密码长度限制
		user_password_re.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// This check runs only when the confirm box gains focus and only warns without
				// blocking; a trimmed "12345" gets the under-6 toast.
				if (hasFocus) {
					if(user_password.getText().toString().trim().equals("")){
						Toast.makeText(PasswordSetActivity.this, "请输入密码!", Toast.LENGTH_LONG).show();
					}else{
						if(user_password.getText().toString().trim().length()<6){
							Toast.makeText(PasswordSetActivity.this, "请输入密码不足6位!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		commit_push = (TextView) findViewById(R.id.commit_push);
		commit_push.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The checks run in a fixed order: empty password, empty confirmation, mismatch,
				// then length. The first one that fails shows its toast and stops. Both fields are
				// trimmed before comparing, so " abc123 " matches "abc123".
				if(user_password.getText().toString().trim().equals("")){
					Toast.makeText(PasswordSetActivity.this, "请输入微宇宙密码!", Toast.LENGTH_LONG).show();
				}else{
					if(user_password_re.getText().toString().trim().equals("")){
						Toast.makeText(PasswordSetActivity.this, "请输入微宇宙确认密码!", Toast.LENGTH_LONG).show();
					}else{
						if(!user_password.getText().toString().trim().equals(user_password_re.getText().toString().trim())){
							Toast.makeText(PasswordSetActivity.this, "前后输入密码不一致!", Toast.LENGTH_LONG).show();
						}else if(user_password.getText().toString().trim().length()<6){
							Toast.makeText(PasswordSetActivity.this, "请输入密码不足6位!", Toast.LENGTH_LONG).show();
						}else{
							// The dialog is kept in a field so loginHandler can cancel it. Because
							// it cannot be dismissed by an outside touch, the user cannot submit
							// again while the request is running.
							workingWaitDialog = new WorkingWaitDialog(
									PasswordSetActivity.this,
									R.style.musicFolderDialogstyle);
							workingWaitDialog.setWorkInfo("正在登录中...");
							workingWaitDialog
							.setCanceledOnTouchOutside(false); // 点击屏幕不可取消
							Window window = workingWaitDialog.getWindow();
					        // 设置显示位置
					        window.setGravity(Gravity.CENTER);
					        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					                WindowManager.LayoutParams.WRAP_CONTENT);
							workingWaitDialog.show();
							new PasswordSetThread().start();
						}
					}
				}
			}
		});
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Going back brings LoginActivity to the front and finishes this screen without
				// submitting anything.
				Intent intent = new Intent(PasswordSetActivity.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		});
	
	}

	// 进度条
	private WorkingWaitDialog workingWaitDialog;

	private class PasswordSetThread extends Thread {

		public void run() {
			// Status starts at -1, so a null response or a JSON error reaches the handler as -1.
			int status = -1;
			String message = "";

			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				// passwordmd is set here on the worker thread and read by the handler once the
				// message arrives, so that the stored value is the hash.
				passwordmd = PushTools.md5(user_password.getText().toString().trim());
				param.put("password", passwordmd);
				JSONObject jsonObject = PushTools.HttpPost(
						PushTools.passwordSetUrl(token), param);
				if (jsonObject != null) {
					status = jsonObject.getInt("status");
					message = jsonObject.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				status = -1;
			} finally {
				// The finally block posts the result on both the success path and the
				// JSONException path, so the wait dialog gets dismissed either way.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 2;
				data.putString("message", message);
				data.putInt("status", status);
				msg.setData(data);
				loginHandler.sendMessage(msg);
			}
		}
	}

	Handler loginHandler = new Handler() {
		@SuppressLint("UseValueOf")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed before the message is inspected, whatever the outcome.
			if (workingWaitDialog != null) {
				workingWaitDialog.cancel();
				workingWaitDialog = null;
			}

			switch (msg.what) {
			case 2:
				Bundle data = msg.getData();
				String message = data.getString("message");
				int status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);

				if (status == 200) {// 提交登录注册
					// Each value is committed separately under the "push" file;
					// PointManagerActivity reads userId from the same file.
					settings.edit().putString("userId", userId).commit();
					settings.edit().putString("userCode", user_code.getText().toString().trim()).commit();
					settings.edit().putString("userPassword", passwordmd).commit();
					Intent intent = new Intent(PasswordSetActivity.this, PushMainActivity.class);
					intent.putExtra("source", "login");
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					finish();
				} else {

					// For a non-200 status, a missing network gets its own toast. Otherwise
					// PushTools.showErrorMsg turns the status into a message.
					if (!PushTools.isNetworkAvailable(PasswordSetActivity.this)) {
						System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~");
						Toast.makeText(PasswordSetActivity.this,
								"网络不能用，请检查网络", Toast.LENGTH_LONG).show();
					} else {
						PushTools.showErrorMsg(PasswordSetActivity.this, status);
					}

					break;
				}

			}
		}
	};

}
