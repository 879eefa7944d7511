/*
 * Lets the user submit a written report either against a friend or against a push. onCreate picks
 * the report kind from the friendId extra and reads handleCode and pushDataId from the intent,
 * plus the user id and token from the "push" shared preferences. Tapping send with non-blank text
 * shows a waiting dialog and starts FeedBackThread, which runs doFeedBackThread off the main
 * thread. That method posts the JSON request and sends a what = 2 message carrying the status to
 * mHandler. mHandler closes the dialog, then finishes on status 200 or shows the error.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 举报帮助/提供人的类
 */
@SuppressLint("HandlerLeak")
public class InformAgainstActivity extends Activity{
	
	/**
	 * These are the two report kinds: friend (sends friendId) and push (sends handleCode and
	 * pushDataId). The kind picks both the JSON fields and the URL.
	 */
	private static final int INFORMAGAINST_FRIEND = 0;
	private static final int INFORMAGAINST_PUSH = 1;
	
	private ImageView back;
	private EditText feed_back;
	
	private TextView send;
	
	private String userId = "";
	private String token = "";
	private String friendId = "";
	
	private int informagainst_what = INFORMAGAINST_FRIEND;
	
	private long pushDataId;
	private int handleCode;
	
	private WorkingWaitDialog workingWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_inform_against);
		//获取Activity传值
		Bundle bundle = new Bundle();
		bundle = getIntent().getExtras();
		friendId = bundle.getString("friendId");
		// A missing or empty friendId means the report targets a push.
		if (friendId != null && !friendId.isEmpty()) {
			informagainst_what = INFORMAGAINST_FRIEND;
		}else{
			informagainst_what = INFORMAGAINST_PUSH;
		}
		// Bundle.getInt and getLong return 0 for an absent key, so a push report without these
		// extras is sent with 0 values.
		handleCode = bundle.getInt("handleCode");
		pushDataId = bundle.getLong("pushDataId");
		
		SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		//获取UserId
		userId = settings.getString("userId","");
		//获取Token
		token = settings.getString("token","");
		
		feed_back = (EditText)findViewById(R.id.feed_back);//输入你的意见
		
		//客服微信号码
		TextView comment = (TextView)findViewById(R.id.comment);
		//客服微信号码的高亮颜色
		int loading_textcolor = this.getResources().getColor(R.color.pushmaincolor);
		String str_getSmallPhoneNumberNote1 = "    为了营造良好互推氛围，请大家共同监督违规行为，小微客服微号是“";
		String smallPhoneCode = "18100000000";
		String str_getSmallPhoneNumberNote2 = "” 哦";
		String str_total = str_getSmallPhoneNumberNote1+smallPhoneCode+str_getSmallPhoneNumberNote2;
        SpannableString msp = new SpannableString(str_total);
        //客服微信号码换颜色
        msp.setSpan(new ForegroundColorSpan(loading_textcolor), str_getSmallPhoneNumberNote1.length(), str_getSmallPhoneNumberNote1.length()+smallPhoneCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        comment.setText(msp);

		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		send = (TextView) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input is rejected with a toast, and nothing is sent.
				if (feed_back.getText().toString().trim().equals("")){
					Toast.makeText(InformAgainstActivity.this, "请输入意见信息", Toast.LENGTH_LONG).show();
				}else{
					// An outside tap cannot dismiss this dialog; it stays until mHandler cancels
					// it when the result arrives.
					workingWaitDialog = new WorkingWaitDialog(InformAgainstActivity.this,R.style.musicFolderDialogstyle);
					workingWaitDialog.setWorkInfo("正在提交数据...");
					workingWaitDialog.setCanceledOnTouchOutside(false);
					Window window = workingWaitDialog.getWindow();
					window.setGravity(Gravity.CENTER);
					window.setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					workingWaitDialog.show();
					FeedBackThread feedBackThread = new FeedBackThread(InformAgainstActivity.this);
					feedBackThread.start();
				}
			}
		});
	}
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so the worker's
	 * message is handled on the UI thread, where toasts and finish() are allowed.
	 */
	Handler mHandler =new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String message = data.getString("message");
			int status = data.getInt("status",-1);
			System.out.println("message="+message+" status="+status);
			switch (msg.what) {
			case 2:
				if(workingWaitDialog != null){
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				// Only status 200 counts as success. Any other value, including -1 for no
				// response, goes to PushTools.showErrorMsg.
				if (status == 200) {
				    Toast.makeText(InformAgainstActivity.this, "举报成功",Toast.LENGTH_LONG).show();
                    finish();
				} else {
					PushTools.showErrorMsg(InformAgainstActivity.this,status);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void doFeedBackThread(){
		// status stays -1 if HttpPost returns null, or if the reply lacks an int "status" and
		// getInt throws JSONException.
		int status=-1;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("content", feed_back.getText().toString().trim());
			JSONObject json = null;
			if (informagainst_what == INFORMAGAINST_FRIEND) {
				jsonObject.put("friendId", friendId);
				json = PushTools.HttpPost(
						PushTools.reportUserUrl(token),
						jsonObject);
			}else{
				jsonObject.put("handleCode", handleCode);
				jsonObject.put("pushDataId", pushDataId);
				json = PushTools.HttpPost(
						PushTools.reportUrl(token),
						jsonObject);
			}
			if (json !=null) {
				status = json.getInt("status");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The result message is built after the try block, so it is also sent after a
		// JSONException, and the waiting dialog still gets closed.
		Message msg = new Message();
		msg.what = 2;
		Bundle bd = new Bundle();
		bd.putInt("status", status);
		msg.setData(bd);
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * The thread is static and holds only a weak reference, so a running request does not keep a
	 * finished activity from being collected. If the activity is already gone, no request is made.
	 */
	private static class FeedBackThread  extends Thread{
		WeakReference<InformAgainstActivity> mThreadActivityRef;
		
		public FeedBackThread(InformAgainstActivity activity){
			mThreadActivityRef = new WeakReference<InformAgainstActivity>(activity);
		}
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
				return ;
			}
			if (mThreadActivityRef.get() != null) {
			    mThreadActivityRef.get().doFeedBackThread();
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
}
