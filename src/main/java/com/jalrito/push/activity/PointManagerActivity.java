/*
 * Shows the user's point total and opens the point detail, send-to-friend and help-push screens.
 * userId and token come from the "push" preferences. Each onCreate and onResume starts
 * MyPushDataTotalThread, which posts the userId to the statistics URL and sends a what=1 message
 * to mHandler. On status 200 the handler shows pointTotal and stores it back in the same
 * preferences; other statuses go to PushTools.showErrorMsg.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分管理
 */
public class PointManagerActivity extends Activity {

	private SharedPreferences settings;
	//用户ID
	private String userId;
	/**
	 * The token is read from the "push" preferences in onCreate and is used to build the
	 * statistics URL.
	 */
	private String token;
	
	//积分明细
	private RelativeLayout point_detail;
	
	//积分赠送朋友
	private RelativeLayout point_send_friend;
	
	//帮助推送
	private RelativeLayout help_push;
	
	//我的积分总数
	private TextView my_point;
	//返回
	private ImageView back;

	//获取用户分享推送及相关数据
	private class MyPushDataTotalThread extends Thread {

		public void run() {
			// Every value starts at a default, so a null response or a parse error still produces
			// a complete message with status -1 and zero counts.
			int status = -1;
			String message = "";
			int todayPushTotal = 0;
			int pushTotal = 0;
			int friendTotal = 0;
			long pointTotal = 0;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject jsonObject = PushTools.HttpPost(
						PushTools.userStatisticUrl(token), param);
				if (jsonObject != null) {
					status = jsonObject.getInt("status");
					message = jsonObject.getString("message");
					// friendTotal and pointTotal are read only when status is 200; todayPushTotal
					// and pushTotal are always sent as 0.
					if(status==200)  //信息获取正确
					{
						friendTotal  = jsonObject.getInt("friendTotal");
						pointTotal  = jsonObject.getLong("pointTotal");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Posting from finally guarantees that the handler gets a message even after a
				// JSONException.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 1;
				data.putInt("status", status);
				data.putString("message", message);
				data.putInt("todayPushTotal", todayPushTotal);
				data.putInt("pushTotal", pushTotal);
				data.putInt("friendTotal", friendTotal);
				data.putLong("pointTotal", pointTotal);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}
	

	/**
	 * Binding to the main looper makes the TextView update run on the UI thread, even though the
	 * message is sent from the worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				String message = data.getString("message");
				int status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);
				// For example, a pointTotal of 1500 shows "1500" and is saved as a long under
				// "pointTotal". The local settings refers to the same "push" file as the field.
				if (status == 200) {
					long pointTotal = data.getLong("pointTotal");
					my_point.setText(""+pointTotal);
					SharedPreferences settings = getSharedPreferences(
							"push", MODE_PRIVATE);
					settings.edit().putLong("pointTotal", pointTotal).commit();
					
				} else {
					PushTools.showErrorMsg(PointManagerActivity.this, status);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_point_manager);

		settings = getSharedPreferences("push", MODE_PRIVATE);
		// If no user is stored, userId defaults to "" and that empty id is still posted.
		userId = settings.getString("userId", "");
		
		token = settings.getString("token", "");
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					finish();
			}
		});
		
		point_detail = (RelativeLayout) findViewById(R.id.point_detail);
		point_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PointManagerActivity.this, PushPointActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				
			}
		});
		
		point_send_friend = (RelativeLayout) findViewById(R.id.point_send_friend);
		point_send_friend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PointManagerActivity.this, PointSendFriendActivity.class);
				// An empty friendId extra is passed to the send screen.
				intent.putExtra("friendId", "");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		help_push = (RelativeLayout) findViewById(R.id.help_push);
		help_push.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PointManagerActivity.this, HelpPushIndexActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}


		});
	
		my_point = (TextView) findViewById(R.id.my_point);
		// Because onResume follows onCreate, a fresh launch starts two fetches, and the last one
		// to finish sets the label.
		new MyPushDataTotalThread().start();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume picks up point changes made on the screens opened from here.
		new MyPushDataTotalThread().start();
	}

}
