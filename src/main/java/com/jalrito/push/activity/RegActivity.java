/*
 * Collects an account, password, confirmation and optional friend code, checks them on the UI
 * thread, then sends them from a background RegThread whose outcome comes back through
 * userRegHandler. onCreate reads userId and userCode from the launching intent's extras and the
 * token from the "push" preferences, and RegThread combines all three with the field values into
 * the JSON request. The thread sends one message with what 2 from its finally block, carrying
 * status and message. The handler closes the wait dialog; on status 200 it saves userId, the
 * account and the hashed password to the same preferences, opens PushMainActivity and finishes.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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

public class RegActivity extends Activity{
	
	private ImageView back;//返回图片
	
	private EditText user_code;//账号
	private EditText user_password;//密码
	private EditText user_password_re;//验证密码
	private EditText friend_code;//好友邀请码
	private TextView soft_data;//协议
	private ScrollView scrollView1;
	
	private WorkingWaitDialog workingWaitDialog;
	private String userId = "";
	private String userName = "";
	private String token = "";
	/**
	 * Written by RegThread just before the request and read by the handler on success, so it holds
	 * the hash for the latest attempt.
	 */
	private String passwordmd = "";
	private TextView commit_push;//注册
	
	private SharedPreferences settings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reg);
        // Extras are used without a check, so the caller must supply them; an absent key leaves
        // userId or userName null.
        Bundle bundle = this.getIntent().getExtras();
        userId = bundle.getString("userId");
        userName = bundle.getString("userCode");
        
        settings = this.getSharedPreferences("push", MODE_PRIVATE);
        // An empty token is used when none has been saved yet.
        token = settings.getString("token", "");
        //返回
        back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				RegActivity.this.finish();
			}
        });
        user_code = (EditText)findViewById(R.id.user_code);
        
        scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
        
        user_password = (EditText)findViewById(R.id.user_password);
        // Moving focus to the password only warns about the account (empty, or under 6 trimmed
        // characters) and does not block focus.
        user_password.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(user_code.getText().toString().trim().equals("")){
						Toast.makeText(RegActivity.this, "请输入微宇宙号!", Toast.LENGTH_LONG).show();
					}else if(user_code.getText().toString().trim().length()<6){
						Toast.makeText(RegActivity.this, "输入微宇宙号不足6位!", Toast.LENGTH_LONG).show();
					}
				}
			}
        });
        
        user_password_re = (EditText)findViewById(R.id.user_password_re);
        user_password_re.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					int[] location = new int[2];
					user_password.getLocationInWindow(location);
                    int x = location[0];
                    // Only x comes from the password field; y is fixed at 150, so the scroll
                    // always lands at the same vertical offset.
                    int y = 150;
    				System.out.println("获的焦点");
    				System.out.println("x:"+x+";y:"+y);
                    scrollView1.scrollTo(x, y);
                	System.out.println("获的焦点");
					if(user_password.getText().toString().trim().equals("")){
						Toast.makeText(RegActivity.this, "请输入密码!", Toast.LENGTH_LONG).show();
					}else if(user_password.getText().toString().trim().length()<6){
						Toast.makeText(RegActivity.this, "输入密码不足6位!", Toast.LENGTH_LONG).show();
					}
				}
			}
        });
        friend_code = (EditText)findViewById(R.id.friend_code);
      //协议
        soft_data = (TextView)findViewById(R.id.soft_data);
        soft_data.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Intent mIntent = new Intent(RegActivity.this,AgreementActivity.class);
		        // REORDER_TO_FRONT brings an existing AgreementActivity forward instead of
		        // stacking a second one.
		        mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        startActivity(mIntent);
			}
        });
        //提交注册
        commit_push = (TextView)findViewById(R.id.commit_push);
        commit_push.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				//判断账号，密码；
				if(user_code.getText().toString().trim().equals("")){
					Toast.makeText(RegActivity.this, "请输入账号!", Toast.LENGTH_LONG).show();
				}else if(user_code.getText().toString().trim().length()<6){
					Toast.makeText(RegActivity.this, "输入账号不足6位", Toast.LENGTH_LONG).show();
				}else if(user_password.getText().toString().trim().equals("")){
					Toast.makeText(RegActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
				}else if(user_password.getText().toString().trim().length()<6){
					Toast.makeText(RegActivity.this, "输入密码不足6位!", Toast.LENGTH_LONG).show();
				}else if(user_password_re.getText().toString().trim().equals("")){
					Toast.makeText(RegActivity.this, "请输入确认密码", Toast.LENGTH_LONG).show();
				}else if(!user_password_re.getText().toString().trim().equals(user_password.getText().toString().trim())){
					Toast.makeText(RegActivity.this, "两次输入密码不一致", Toast.LENGTH_LONG).show();
				}else{
					//注册
					workingWaitDialog = new WorkingWaitDialog(RegActivity.this,R.style.musicFolderDialogstyle);
					workingWaitDialog.setWorkInfo("正在发送中...");
					workingWaitDialog.setCanceledOnTouchOutside(false);
					Window win = workingWaitDialog.getWindow();    
					win.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL); 
					win.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
					workingWaitDialog.show();
					// The network call runs off the UI thread, and its result returns only through
					// userRegHandler.
					new RegThread().start();
				}
			}
        });
        //弹出软键盘；
        user_code.setFocusable(true);
        user_code.setFocusableInTouchMode(true);
        user_code.requestFocus();
        final Timer timer = new Timer();
        // Runs once after 998 ms, shows the keyboard for user_code, then cancels the Timer so its
        // thread ends.
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                            (InputMethodManager)user_code.getContext().getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(user_code, 0);
                timer.cancel();
            }
    
        }, 998);
	}
	
	//处理注册请求结果
	@SuppressLint("HandlerLeak")
	private Handler userRegHandler = new Handler() {
        public void handleMessage(Message msg) {
        	Bundle data = msg.getData();
        	switch (msg.what) {
    		case 2:
    			// The dialog is closed first, so it disappears on every outcome, success or not.
    			if (workingWaitDialog != null) {
    				workingWaitDialog.cancel();
    				workingWaitDialog = null;
    			}
    			String message = data.getString("message");
    			// -1 is the same value RegThread reports for no response or a parse failure.
    			int status = data.getInt("status", -1);
    			System.out.println("message="+message+" status="+status);
    			if (status == 200) {
    				
    				// Each write is committed separately; the account saved is read again from the
    				// field, not taken from the request.
    				settings.edit().putString("userId", userId).commit();//用户ID
    				settings.edit().putString("userCode", user_code.getText().toString().trim()).commit();//账号
    				settings.edit().putString("userPassword", passwordmd).commit();//密码 md5
                    //跳转到主界面
                    Intent mIntent = new Intent(RegActivity.this,PushMainActivity.class);
                    mIntent.putExtra("source", "login");
        	        mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	        startActivity(mIntent);
        	        RegActivity.this.finish();
				}else if(!PushTools.isNetworkAvailable(RegActivity.this)){
					Toast.makeText(RegActivity.this, "网络不能用，请检查网络", Toast.LENGTH_LONG).show();
					break;
				}else{
					PushTools.showErrorMsg(RegActivity.this, status);
					break;
				}
    			break;
    		}
        }
    };
    
    //注册
	private class RegThread extends Thread
	{
		public void run()
		{
			// These defaults survive when HttpPost returns null, so the handler then sees status
			// -1 and an empty message.
			String message = "";
			int status = -1;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				param.put("account", user_code.getText().toString().trim());
				// The password is trimmed before hashing, matching the trimmed comparison done in
				// the click check.
				passwordmd = PushTools.md5(user_password.getText().toString().trim());
				param.put("password", passwordmd);
				param.put("name", userName);
				// An empty friend code is sent as an empty string, not left out.
				param.put("friendUserCode", friend_code.getText().toString().trim());
				JSONObject result = PushTools.HttpPost(PushTools.getRegUrl(token), param);
				if(null != result){
					status = result.getInt("status");
					message = result.getString("message");
				}
			}catch (JSONException e) {
				e.printStackTrace();
				status = -1;
			}finally{
				// The finally block sends the result whether the call succeeded, returned null or
				// failed to parse.
				Message m = new Message();
				Bundle b = new Bundle();
				m.what = 2;
				b.putString("message", message);
				b.putInt("status", status);
				m.setData(b);
				userRegHandler.sendMessage(m);
			}
		}
	}
}
