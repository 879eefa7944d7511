/*
 * Shows the user's friend count and pending friend-request count, opens the friend-request and
 * friend-list screens, and shares an invite text through the WX SDK. onCreateView inflates one
 * cached root view, and onActivityCreated reads userId, token and userCode from the "push"
 * preferences before initComponent binds the views and starts GetMyFriendTotalThread. That worker
 * thread posts the server's counts as a message to mHandler, which updates the badges on the main
 * thread. A receiver registered in onActivityCreated starts the same thread again on new-friend
 * pushes, and onDestroy unregisters it.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友页面
 */
public class FragmentFriend extends FragmentBase {

	private RelativeLayout my_friend;
	private RelativeLayout friend_request;
	private RelativeLayout add_friend;
	private View rootView;
	private String userId = "";
	private String token = "";
	private IWXAPI wxApi;
	private String userCode = "";
	private TextView friendRequestTotal;
	private TextView friendTotal;
	private TextView topFriendTotal;
	private PushBroadcast mPushBroadcast = null;

	@Override
	public void loadData() {
		// The add_friend check means counts are refreshed only after initComponent has bound the
		// views that mHandler later writes to.
		Log.e("test", "onDestroy FriendFragment");
		if (add_friend != null) {
			new GetMyFriendTotalThread().start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			init();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Preferences are read before initComponent because the thread it starts posts userId and
		// token; missing keys leave empty strings.
		if(getActivity()!=null){
			SharedPreferences settings = getActivity().getSharedPreferences(
					"push", Context.MODE_PRIVATE);
			userId = settings.getString("userId", "");
			token = settings.getString("token", "");
			userCode = settings.getString("userCode", userCode);
		}
		// getView() inside initComponent is non-null here because onCreateView has already
		// returned rootView.
		initComponent();
		// 注册广播
		if (mPushBroadcast == null) {
			// The null check keeps one registration per fragment, and only senders holding
			// PushConst.BROADCAST_PERMISSION can reach this receiver.
			mPushBroadcast = new PushBroadcast();
			IntentFilter filter = new IntentFilter("com.jalrito.push.pushbroadcast");
			getActivity().registerReceiver(mPushBroadcast, filter, PushConst.BROADCAST_PERMISSION, null);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across view recreation, so it must be detached from its old parent,
		// because a view that still has a parent cannot be added to a new one.
		if (rootView == null) {
			Log.e("NewsFrag", "FriendFragment        onCreateView");
			rootView = inflater.inflate(R.layout.fragment_friend, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * 初始化
	 */
	private void init() {
		
	}

	/**
	 * Binds the click handlers and count badges, then starts the first count request, so it must
	 * run after the view exists.
	 */
	private void initComponent() {
		add_friend = (RelativeLayout) getView().findViewById(R.id.add_friend);
		add_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new API object is created on each click, and the shared text embeds userCode
				// twice.
				wxApi = WXAPIFactory.createWXAPI(getActivity(),
						"YOUR_WX_APP_ID");

				WXTextObject textObj = new WXTextObject();
				textObj.text = "微宇宙很不错，我的微宇宙号："
						+ userCode
						+ "，一键互推，我省事你也省事，效率提升太多了，记得邀请码填我的微宇宙号哦！【来自微宇宙号："
						+ userCode + "（ http://app.example/d.html）】";
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = "微宇宙";
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the request's transaction id.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				wxApi.sendReq(req);

			}
		});

		friend_request = (RelativeLayout) getView().findViewById(
				R.id.friend_request);
		friend_request.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				System.out.println("-------------------cl-------------");
				Intent itnt = new Intent(PushMainActivity.context,
						FriendRequestActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the screen forward instead of
				// stacking a second copy.
				itnt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(itnt);
			}

		});
		my_friend = (RelativeLayout) getView().findViewById(R.id.my_friend);
		my_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				System.out.println("-------------------cl-------------");
				Intent itnt = new Intent(PushMainActivity.context,
						MyFriendActivity.class);
				itnt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(itnt);
			}

		});

		topFriendTotal = (TextView) getView().findViewById(R.id.topFriendTotal);
		friendTotal = (TextView) getView().findViewById(R.id.friendTotal);
		// Both badges stay hidden until the first count result arrives through mHandler.
		friendTotal.setVisibility(View.GONE);
		friendRequestTotal = (TextView) getView().findViewById(
				R.id.friendRequestTotal);
		friendRequestTotal.setVisibility(View.GONE);
		
		new GetMyFriendTotalThread().start();
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String message = data.getString("message");
			int status = data.getInt("status", -1);
			System.out.println("message=" + message + " status=" + status);
			switch (msg.what) {
			case 1:
				if (status == 200) {
					Toast.makeText(PushMainActivity.context, "邀请成功",
							Toast.LENGTH_LONG).show();
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status);
				}
				break;
			case 2:
				if (status == 200) {
					long friendTC = data.getLong("friendTotal");
					// The top label always shows the count, but the badge appears only when it is
					// positive: 3 shows "3" in both, while 0 shows "0" on top and hides the badge.
					topFriendTotal.setText(friendTC + "");
					if (friendTC > 0) {
						friendTotal.setVisibility(View.VISIBLE);
						friendTotal.setText(friendTC + "");
					} else {
						friendTotal.setVisibility(View.GONE);
					}
					long requestFriendCount = data
							.getLong("requestFriendCount");
					// The request count is stored in the "push" preferences only while the
					// fragment is attached.
					if (getActivity() != null) {
						SharedPreferences settings = getActivity()
								.getSharedPreferences("push", Context.MODE_PRIVATE);
						settings.edit()
								.putLong("requestFriendCount",
										requestFriendCount).commit();
					}
					if (requestFriendCount > 0) {
						friendRequestTotal.setVisibility(View.VISIBLE);
						friendRequestTotal.setText(requestFriendCount + "");
					} else {
						friendRequestTotal.setVisibility(View.GONE);
					}
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 推送广播
	 */
	private class PushBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 验证收到的消息action是否是自己定义的actionString
			if (intent.getAction().equals("com.jalrito.push.pushbroadcast")) {
				// The extra is cast to the enum, and only PUSHFRIENDNEW_TYPE triggers a refresh.
				PushConst.PUSH_TYPE_CODE pushType = (PushConst.PUSH_TYPE_CODE) intent
						.getSerializableExtra("PUSH_TYPE");
				switch (pushType) {
				case PUSHFRIENDNEW_TYPE:
					// 新增朋友数推送
					new GetMyFriendTotalThread().start();
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * 获得好友及请求总数
	 */
	private class GetMyFriendTotalThread extends Thread {
		public void run() {
			// These defaults reach the handler unchanged when the response is null, not 200, or
			// fails to parse; status -1 then leads to PushTools.showErrorMsg.
			long requestFriendCount = 0;
			long friendTotal = 0;
			int status = -1;
			String message = "";
			JSONObject o = new JSONObject();
			try {
				o.put("userId", userId);
				JSONObject result = PushTools.HttpPost(
						PushTools.todayFriendStatisticUrl(token), o);
				if (result != null) {
					status = result.getInt("status");
					message = result.getString("message");
					if (status == 200) {
						requestFriendCount = result
								.getLong("requestFriendCount");
						friendTotal = result.getLong("friendTotal");
						// setTotalValue receives only the request count, and only on a 200 status,
						// still on this worker thread.
						setTotalValue(requestFriendCount);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// The finally block posts a message even after a JSONException, so the handler
				// always gets a result for each run.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 2;
				data.putInt("status", status);
				data.putString("message", message);
				data.putLong("requestFriendCount", requestFriendCount);
				data.putLong("friendTotal", friendTotal);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered only if an activity is still attached, and the field is
		// then cleared so a later onActivityCreated registers a fresh one.
		if (mPushBroadcast != null && getActivity() != null) {
			getActivity().unregisterReceiver(mPushBroadcast);
		}
		mPushBroadcast = null;
		super.onDestroy();
	}

}
