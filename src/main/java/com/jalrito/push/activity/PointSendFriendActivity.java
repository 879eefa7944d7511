/*
 * Lets the user give points to a friend: it loads the point balance in the background, takes a
 * recipient and an amount, shows the cost as the amount times 1.2 rounded up, and posts the
 * transfer after a confirmation dialog. The recipient comes from a friendId extra looked up
 * through UserUtils, or from SelectUserActivity returned under request code 18.
 * MyPushDataTotalThread fetches statistics and hands them to mHandler on the main thread. The
 * stored pointTotal is then read by the commit check, the live cost display and the maximum-amount
 * notice. A successful send returns RESULT_OK and closes the screen.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.SendPointNoticeDialog;

import java.io.UnsupportedEncodingException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PointSendFriendActivity extends Activity{

	private TextView send_total_point,my_point,commit,send_point_list;
	
	private LinearLayout my_point_layout;
	
	/**
	 * Stays 0 until the statistics arrive, so before then every amount fails the commit check:
	 * sending 1 costs ceil(1.2)=2, and 0-2 is below zero.
	 */
	private long pointTotal=0;//我的积分
	
	private String friendId="";
	private RelativeLayout add_send_friend_layout;
	
	private RelativeLayout send_friend_layout;
	private ImageView send_friend_img,back;
	private TextView send_friend_code,send_friend_name;
	
	private EditText send_point;
	
	/**
	 * Read from the push preferences, defaulting to empty; userId goes in both request bodies and
	 * token in both request URLs.
	 */
	private String userId,token;
	private SharedPreferences settings;
	
	private SendPointNoticeDialog sendPointDialog;
	private TextView sendPointNotice;
	
	/**
	 * Null until a friend is preselected or chosen, and commit refuses to go on while it is null.
	 */
	private User selectUser=null;
	
	private ImageLoader mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_point_send_friend);
		
		// The launching intent must carry a friendId extra; an empty value leaves selectUser null
		// so the user has to pick a friend.
		friendId=getIntent().getExtras().getString("friendId");
		if(!friendId.equals("")){
			selectUser=UserUtils.getUser(friendId);
		}
	
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId=settings.getString("userId", "");
		token=settings.getString("token","");
		
		send_total_point=(TextView)findViewById(R.id.send_total_point);
		
		my_point_layout=(LinearLayout)findViewById(R.id.my_point_layout);
		send_point_list=(TextView)findViewById(R.id.send_point_list);
		send_point_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PointSendFriendActivity.this,MeSendFriendPointListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		commit=(TextView)findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectUser==null){//没有选择需要转赠的好友
					Toast.makeText(PointSendFriendActivity.this, "请选择要转赠的对象！", Toast.LENGTH_LONG).show();
					return;
				}
				// Empty text or an amount below 1 is rejected before the balance check parses the
				// number again.
				if(send_point.getText().toString().equals("")||
						Long.parseLong(send_point.getText().toString())<1){//转赠的积分至少为1
					Toast.makeText(PointSendFriendActivity.this, "转赠积分至少1分！", Toast.LENGTH_LONG).show();
					return;
				}
				// The cost is the amount times 1.2 rounded up: sending 7 costs ceil(8.4)=9, so
				// this passes only when pointTotal is at least 9.
				if((pointTotal-((long)Math.ceil(Long.parseLong(send_point.getText().toString())*1.2)))<0){
					Toast.makeText(PointSendFriendActivity.this, "转赠积分不足，快去赚取积分吧！", Toast.LENGTH_LONG).show();
					return;
				}
				
				// The dialog is built once and reused on later taps; the friend and amount are set on each.
				if(sendPointDialog==null){
					sendPointDialog = new SendPointNoticeDialog(PointSendFriendActivity.this,R.style.musicFolderDialogstyle);
					sendPointDialog.setCanceledOnTouchOutside(false);
					sendPointDialog.setOnCloseClickListener(new SendPointNoticeDialog.OnCloseClickListener() {
		                @Override
		                public void onClose(int type) {
		                	// Only type 1, the confirm action, calls sendPoint; any other type
		                	// does nothing here.
		                	switch(type){
		                		case 1://确认转赠
		                			sendPoint();
		                			break;
		                	}
		                }
		            });
					Window window = sendPointDialog.getWindow();
					window.setGravity(Gravity.CENTER);
					window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				}
				sendPointDialog.setFriendName(selectUser.getUserName());
				// The dialog is given the typed amount, not the 1.2-times cost.
				sendPointDialog.setSendPoint((long)Math.ceil(Long.parseLong(send_point.getText().toString())));
				sendPointDialog.show();
			}
		});
		
		send_friend_img=(ImageView)findViewById(R.id.send_friend_img);
		send_friend_code=(TextView)findViewById(R.id.send_friend_code);
		send_friend_name=(TextView)findViewById(R.id.send_friend_name);
		send_friend_layout=(RelativeLayout)findViewById(R.id.send_friend_layout);
		send_friend_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PointSendFriendActivity.this,SelectUserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 18 is matched in onActivityResult; the add layout below uses the
				// same code.
				startActivityForResult(intent,18);
			}
		});
		
		sendPointNotice=(TextView)findViewById(R.id.sendPointNotice);
		send_point=(EditText)findViewById(R.id.send_point);
		send_point.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()>0){
					// Typing 10 shows a cost of 12 and a remaining balance of pointTotal-12, both
					// from the ceil(amount*1.2) rule.
					my_point.setText(String.format(getResources().getString(R.string.point),pointTotal-(long)Math.ceil(Long.parseLong(s.toString())*1.2)));
					send_total_point.setText(new StringBuilder(String.valueOf((long)Math.ceil(Long.parseLong(s.toString())*1.2))).append("分").toString());
					my_point_layout.setVisibility(View.VISIBLE);
				}else{
					send_total_point.setText("0分");
					my_point_layout.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The notice stays visible while the amount is empty, below 1, or above
				// pointTotal*10/12, the largest amount whose cost still fits: with 100 points the
				// limit is 83, since 83 costs ceil(99.6)=100 and 84 would cost 101.
				if(send_point.getText().toString().equals("")||
						Long.parseLong(send_point.getText().toString())<1||
						Long.parseLong(send_point.getText().toString())>(pointTotal*10/12)){
					sendPointNotice.setVisibility(View.VISIBLE);
				}else{
					sendPointNotice.setVisibility(View.GONE);
				}
			}
		});
		
		// The watcher registered above writes to my_point, but it only fires on later typing,
		// after this line has set the field.
		my_point=(TextView)findViewById(R.id.my_point);
		
		add_send_friend_layout=(RelativeLayout)findViewById(R.id.add_send_friend_layout);
		add_send_friend_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PointSendFriendActivity.this,SelectUserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent,18);
			}
		});
		
		// A preselected friend swaps the add prompt for the friend's card, the same display
		// onActivityResult builds for a chosen friend.
		if(selectUser!=null){
			add_send_friend_layout.setVisibility(View.GONE);
			send_friend_layout.setVisibility(View.VISIBLE);
			send_friend_name.setText(selectUser.getUserName());
			send_friend_code.setText(selectUser.getCode());
			mImageLoader.loadImage(selectUser.getUserImg(), send_friend_img,true);
		}
		
		back=(ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//获取用户的统计数据
		new MyPushDataTotalThread().start();
	}

	/**
	 * After the request, whether it succeeded or threw a JSONException, it posts one what=1
	 * message to mHandler, with status -1 when there was no result.
	 */
	private class MyPushDataTotalThread extends Thread{
		@Override
		public void run() {
			int status=-1;
			String message="";
			int todayPushTotal=0;
			int pushTotal=0;
			int friendTotal=0;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
	        	JSONObject result=PushTools.HttpPost(PushTools.userStatisticUrl(token),param);
	        	if(result!=null){
	        		status=result.getInt("status");
					message=result.getString("message");
					if(status==200){//成功
						friendTotal=result.getInt("friendTotal");
						// The balance is written here on the worker thread and again on the main
						// thread by the handler from the message.
						pointTotal=result.getLong("pointTotal");
					}
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
	        Bundle data = new Bundle();
	        msg.what=1;
	        data.putInt("status", status);
	        data.putString("message", message);
	        data.putInt("todayPushTotal", todayPushTotal);
	        data.putInt("pushTotal",pushTotal);
	        data.putInt("friendTotal", friendTotal);
	        data.putLong("pointTotal", pointTotal);
	        msg.setData(data);
	        mHandler.sendMessage(msg);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
				case 1:
					String message=data.getString("message");
					int status=data.getInt("status",-1);
					System.out.println("message="+message+" status="+status);
					if(status==200){//成功
						pointTotal=data.getLong("pointTotal");
						String.format(getResources().getString(R.string.point), pointTotal);
						SharedPreferences settings = PointSendFriendActivity.this.getSharedPreferences("push", Context.MODE_PRIVATE);
						settings.edit().putLong("pointTotal", pointTotal).commit();
						
						my_point.setText(String.format(getResources().getString(R.string.point), pointTotal));
						// The maximum-amount notice uses the same pointTotal*10/12 limit that
						// afterTextChanged checks.
						sendPointNotice.setText(String.format(getResources().getString(R.string.send_point_max_notice), pointTotal*10/12));
					}else{
						// Any other status, including -1 from a failed fetch, goes to
						// PushTools.showErrorMsg and leaves the balance unchanged.
						PushTools.showErrorMsg(PointSendFriendActivity.this, status);
					}
					break;
			}
		}
	};

	/**
	 * 赠送积分
	 */
	private void sendPoint() {
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("friendId", selectUser.getUserId());
			// The typed amount is sent as pointChange without the 1.2 multiplier, so typing 7
			// sends 7 while the screen showed a cost of 9.
			params.put("pointChange", (long)Math.ceil(Long.parseLong(send_point.getText().toString())));
			
			FinalHttp fh = new FinalHttp();
	        // The request gets up to 3 retries and a 15000 ms timeout.
	        fh.configRequestExecutionRetryCount(3);
	        fh.configTimeout(15000);
	        fh.post(PushTools.getSendPointUrl(token), new StringEntity(params.toString(), "UTF-8"),"application/json", new AjaxCallBack<Object>() {
	            @Override
	            public void onSuccess(Object t) {
	                // A null or empty body is ignored with no message to the user.
	                if(t!=null&&!t.toString().equals("")){
	                	System.out.println("JsonStr:" + t.toString());
	                    try {
	                    	JSONObject result=new JSONObject(t.toString());
	                    	int status=result.getInt("status");
	                        if(status==200){//返回获取成功的信息
	                        	Toast.makeText(PointSendFriendActivity.this, "转增成功(转增积分"+result.getLong("pointChange")+")", Toast.LENGTH_LONG).show();
	                        	Intent intent=new Intent();
	                    		// RESULT_OK tells the caller the transfer went through before the
	                    		// screen closes.
	                    		setResult(RESULT_OK,intent);
	                    		finish();
	                        }else{//返回获取错误的信息
	                        	PushTools.showErrorMsg(PointSendFriendActivity.this, status);
	                        }
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                        Toast.makeText(PointSendFriendActivity.this, "转增失败", Toast.LENGTH_LONG).show();
	                    }
	                }
	            }
	            
	            @Override
	            public void onFailure(Throwable t, int errorNo, String strMsg) {
	            	// The failure toast asks the user to retry when a network is available, and
	            	// otherwise reports a network problem.
	            	if(PushTools.isNetworkAvailable(PointSendFriendActivity.this)){
	    				Toast.makeText(PointSendFriendActivity.this, "转增失败,请重试!", Toast.LENGTH_LONG).show();
	    			}else{
	    				Toast.makeText(PointSendFriendActivity.this, "网络异常，请检查你的网络配置", Toast.LENGTH_LONG).show();
	    			}
	            }
	        });
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			// A failure to build the JSON body or its UTF-8 entity shows the same failure toast as
			// an unreadable response.
			Toast.makeText(this, "转增失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(this, "转增失败", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("--------------help push requestCode---------"+requestCode+" resultCode="+resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 18://选择转赠的好友返回
					User user=new User();
					// The chosen friend is rebuilt from the result extras; a missing userId
					// becomes -1.
					user.setUserId(data.getLongExtra("userId", -1));
					user.setUserName(data.getStringExtra("userName"));
					user.setUserImg(data.getStringExtra("userImg"));
					user.setCode(data.getStringExtra("code"));
					if(user!=null){
						add_send_friend_layout.setVisibility(View.GONE);
						send_friend_layout.setVisibility(View.VISIBLE);
						send_friend_name.setText(user.getUserName());
						send_friend_code.setText(user.getCode());
						mImageLoader.loadImage(user.getUserImg(), send_friend_img,true);
						// selectUser is replaced only after the card shows the new friend, so
						// later commits send to this one.
						selectUser=user;
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
