/*
 * Lets the signed-in user set a new password, reading the token, user code, user id and the
 * weixinLogin flag from the "push" preferences. The flag hides the old-password row, and it picks
 * the worker: WxChangePasswordThread posts only the hashed new password to the set-password URL,
 * while ChangePasswordThread also sends the hashed old password to the reset-password URL. The
 * commit button checks the fields, shows a wait dialog and starts one worker. That worker always
 * posts a what=2 message to passwordSetHandler. The handler closes the dialog and, on status 200,
 * saves userId and passwordmd before finishing.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

	private SharedPreferences settings;
	private EditText old_password,user_password,user_password_re;
	private TextView commit,user_code;
	/**
	 * passwordmd is written by whichever worker thread runs and read by the handler on success, so
	 * the stored password is the hashed, trimmed new password.
	 */
	private String userId="",userCode="",token="",passwordmd="";
	private WorkingWaitDialog workingWaitDialog;
	private ImageView back;
	private ScrollView scrollView1;
	/**
	 * Read once in onCreate; true means there is no old password to check, which hides the
	 * old-password row, skips that check on commit and routes to WxChangePasswordThread.
	 */
	private boolean bWeixinLogin=false;
	private RelativeLayout old_password_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_password);
		
		settings=this.getSharedPreferences("push", Context.MODE_PRIVATE);
		token=settings.getString("token", "");
		userCode=settings.getString("userCode", "");
		userId = settings.getString("userId", "");
		bWeixinLogin=settings.getBoolean("weixinLogin", false);
		
		back=(ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ChangePasswordActivity.this.finish();
			}
			
		});
		
		user_code=(TextView)this.findViewById(R.id.user_code);
		// The user_code string resource is a format pattern whose placeholder receives userCode,
		// which is empty when the preference is missing.
		user_code.setText(String.format(getResources().getString(R.string.user_code), userCode));
		
		old_password_layout=(RelativeLayout)this.findViewById(R.id.old_password_layout);
		if(bWeixinLogin){
			old_password_layout.setVisibility(View.GONE);
		}else{
			old_password_layout.setVisibility(View.VISIBLE);
		}
		
		scrollView1=(ScrollView) findViewById(R.id.scrollView1);
		
		old_password = (EditText) this.findViewById(R.id.old_password);
		user_password = (EditText) this.findViewById(R.id.user_password);
		// Only a hint: gaining focus on the new-password field with an empty old password shows a
		// toast but does not move focus or block input.
		user_password.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 此处为得到焦点时的处理内容
					if(!bWeixinLogin&&old_password.getText().toString().trim().equals("")){
						Toast.makeText(ChangePasswordActivity.this,"请输入旧密码!",Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		user_password_re= (EditText) this.findViewById(R.id.user_password_re);
		// When the confirm field gains focus, the form scrolls and the new password is checked
		// early; the same checks run again on commit, so these toasts never stop anything.
		user_password_re.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 此处为得到焦点时的处理内容
					int x = 0;  
			        int y = 0;  
			  
			        int[] location = new int[2];  
			        user_password.getLocationInWindow(location); // 开始位置  
			  
			        x = location[0];              
			        // The x offset comes from the new-password field's window position, but y is
			        // fixed at 150 whatever that field's position is.
			        y = 150;
			        System.out.println("获的焦点");
			        System.out.println("x:" + x + ";y:" + y);  
			        scrollView1.scrollTo(x,y);
			         
			        System.out.println("获的焦点");
			        
					if(user_password.getText().toString().trim().equals("")){
						Toast.makeText(ChangePasswordActivity.this,"请输入新密码!",Toast.LENGTH_LONG).show();
					}else if(user_password.getText().toString().trim().length()<6){
						Toast.makeText(ChangePasswordActivity.this,"输入新密码不足6位!",Toast.LENGTH_LONG).show();
					}
					
				}
			}
		});
		
		commit = (TextView) this.findViewById(R.id.commit);
		commit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Checks run in this order and stop at the first failure: old password (unless
				// weixinLogin), new password present, at least 6 characters, confirmation present,
				// confirmation equal. Every value is trimmed first, so " 12345 " counts as 5
				// characters and is rejected, while " 123456" matches "123456".
				if(bWeixinLogin||!old_password.getText().toString().trim().equals("")){
					if(user_password.getText().toString().trim().equals("")){
						Toast.makeText(ChangePasswordActivity.this,"请输入 新密码",Toast.LENGTH_LONG).show();
					}else if(user_password.getText().toString().trim().length()<6){
						Toast.makeText(ChangePasswordActivity.this,"输入新密码不足6位!",Toast.LENGTH_LONG).show();
					}else{
						if(user_password_re.getText().toString().trim().equals("")){
							Toast.makeText(ChangePasswordActivity.this,"请输入确认密码",Toast.LENGTH_LONG).show();
						}else{
							if(!user_password_re.getText().toString().trim().equals(user_password.getText().toString().trim())){
								Toast.makeText(ChangePasswordActivity.this,"两次输入密码不一致",Toast.LENGTH_LONG).show();
							}else{
								// The dialog cannot be dismissed by touching outside it;
								// passwordSetHandler cancels it when the worker's message arrives.
								workingWaitDialog=new WorkingWaitDialog(ChangePasswordActivity.this,R.style.musicFolderDialogstyle);
								workingWaitDialog.setWorkInfo("正在发送中...");
								workingWaitDialog.setCanceledOnTouchOutside(false);
								Window dialogWindow = workingWaitDialog.getWindow();
						        dialogWindow.setGravity(Gravity.CENTER);
						        dialogWindow.setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT,
						                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
								workingWaitDialog.show();
								
								if(bWeixinLogin){
									new WxChangePasswordThread().start();
								}else{
									new ChangePasswordThread().start();
								}
							}
							
						}
					}
				}else{
					Toast.makeText(ChangePasswordActivity.this,"请输入旧密码!",Toast.LENGTH_LONG).show();
				}
			}
			
		});
		
		// The first field the user must fill gets focus, and the soft keyboard is requested 998 ms
		// later from a one-shot Timer that cancels itself after running.
		if(!bWeixinLogin){
			old_password.setFocusable(true);
			old_password.setFocusableInTouchMode(true);
			old_password.requestFocus();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) old_password.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(old_password, 0);
					timer.cancel();
				}
			}, 998);
		}else{
			user_password.setFocusable(true);
			user_password.setFocusableInTouchMode(true);
			user_password.requestFocus();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) user_password.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(user_password, 0);
					timer.cancel();
				}
			}, 998);
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler passwordSetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String message = "";
			int status = -1;
			switch (msg.what) {
			case 2:
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				
				message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println ("message="+message+" status="+status);
				// Only status 200 counts as success; any other value, including -1 for no response
				// or a parse failure, shows either the offline toast or the PushTools error for
				// that status.
				if (status==200){
					//保存数据
					settings.edit().putString("userId", userId).commit();
				    settings.edit().putString("userPassword", passwordmd).commit();
				    Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
				    ChangePasswordActivity.this.finish();
				}else {
					if (!PushTools.isNetworkAvailable(ChangePasswordActivity.this)) {
						Toast.makeText(ChangePasswordActivity.this,
								"网络不能用，请检查网络", Toast.LENGTH_LONG).show();
					} else {
						PushTools.showErrorMsg(ChangePasswordActivity.this, status);
					}
				}
				break;
			}
		}
	};

	
	private class ChangePasswordThread extends Thread {
		public void run() {
			String message="";
			// status starts at -1 and stays there if HttpPost returns null or the JSON handling
			// throws; the finally block sends the message in every case, so the wait dialog is
			// always closed.
			int status=-1; 
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				passwordmd=PushTools.md5(user_password.getText().toString().trim());
				param.put("password", passwordmd);
				// The old password is trimmed and hashed the same way as the new one, so the
				// server compares hash with hash.
				param.put("oldPassword", PushTools.md5(old_password.getText().toString().trim()));
				JSONObject result = PushTools.HttpPost(PushTools.getResetPasswordUrl(token), param);
				if(result!=null){
			    	status=result.getInt("status");
					message=result.getString("message");
			    }
				
			} catch (JSONException e) {
				e.printStackTrace();
				status=-1;
			}finally{
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 2;
				data.putString("message", message);
				data.putInt("status", status);
				msg.setData(data);
				passwordSetHandler.sendMessage(msg);
			}

		}
	}
	
	private class WxChangePasswordThread extends Thread {
		public void run() {
			String message="";
			int status=-1; 
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				passwordmd=PushTools.md5(user_password.getText().toString().trim());
				param.put("password", passwordmd);
				// Accounts with weixinLogin have no old password, so this request sends only
				// userId and the hashed new password to the set-password URL.
				JSONObject result = PushTools.HttpPost(PushTools.getSetPasswordUrl(token), param);
				if(result!=null){
			    	status=result.getInt("status");
					message=result.getString("message");
			    }
				
			} catch (JSONException e) {
				e.printStackTrace();
				status=-1;
			}finally{
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 2;
				data.putString("message", message);
				data.putInt("status", status);
				msg.setData(data);
				passwordSetHandler.sendMessage(msg);
			}

		}
	}

	
}
