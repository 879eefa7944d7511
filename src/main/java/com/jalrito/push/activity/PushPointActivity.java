/*
 * Shows the user's point total, the latest point change and a list of point categories, and opens
 * a detail screen for the category whose row is tapped. A pull-refresh on the list starts four
 * worker threads. Each one posts a JSON request with the stored userId and token, then sends one
 * message to mHandler: what 2 for the summary and rows, 3 for invited friends, 4 for friends
 * pushed and 5 for friends who pushed. The workers write the shared fields and lists before
 * sending, and they also hand the friend lists to PointDataManager. The handler runs on the main
 * thread, updates the header texts, the adapter and the three friend counts, and ends the refresh
 * when the code 2 message arrives.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.PointDataManager;
import com.jalrito.push.R;
import com.jalrito.push.adapter.PushPointAdapter;
import com.jalrito.push.model.PushPointInfo;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPointActivity extends Activity{
	/**
	 * Filled from the "push" preferences in onCreate, empty when unset; both are sent with every
	 * request and forwarded to each detail screen.
	 */
	private String userId = "";
	private String token = "";
	private TextView pointTotal_txt;
	private TextView pointChange_txt;
	private ImageView back;
	private XListView pushPointListView;
	private PushPointAdapter pushPointAdapter;
	/**
	 * Backs the adapter; doGetPoint replaces its contents only when the server returns at least
	 * one row, so an empty reply keeps the rows already shown.
	 */
	private List<PushPointInfo> pushPointList = new ArrayList<PushPointInfo>();
	private String refreshDate = "";
	/**
	 * Starts false on each new instance, so onCreate takes the refresh branch when the activity is
	 * created.
	 */
	private boolean isLoad = false;
	/**
	 * Written on the GetPointThread worker and copied into the message bundle; the handler reads
	 * the bundle copies, not these fields.
	 */
	private long pointTotal = 0;
	private long pointChange = 0;
	
	/**
	 * These lists are cleared and refilled on worker threads only when a reply has entries, then
	 * handed to PointDataManager.
	 */
	List<Long> mInviteFriendIds = new ArrayList<Long>(); // 邀请的朋友id列表
	List<PushData> mPushFriendsList = new ArrayList<PushData>(); // 推的朋友列表
	List<PushData> mBePushFriendsList = new ArrayList<PushData>(); // 被推的朋友列表
	
	/**
	 * Set from the server's "count" on worker threads and read directly by the handler when the
	 * matching message (3, 4 or 5) arrives with status 200.
	 */
	private long inviteFriendCount = 0; // 邀请的朋友数
	private long pushFriendCount = 0; // 推的朋友数
	private long bePushedFriendCount = 0; // 被推的朋友数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_point);
		
		// Missing keys yield empty strings, which are still sent as-is in every request.
		SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		
		pointTotal_txt = (TextView)findViewById(R.id.pointTotal_txt);
		pointChange_txt = (TextView)findViewById(R.id.pointChange_txt);
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// The adapter keeps the activity's own list object, so filling pushPointList and then
		// calling refresh and notifyDataSetChanged updates the rows.
		pushPointAdapter = new PushPointAdapter(this,pushPointList);
		pushPointListView = (XListView)findViewById(R.id.pushPointListView);
		pushPointListView.setAdapter(pushPointAdapter);
		// Only pull-to-refresh is wired; load-more is switched off, so the refresh listener is the
		// only thing that starts the fetch threads.
		pushPointListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		pushPointListView.disablePullLoad();
		pushPointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The click position is reduced by one before indexing the adapter, so list
				// position 1 maps to adapter item 0.
				PushPointInfo pushPointInfo = (PushPointInfo) pushPointAdapter.getItem(position-1);
				String pointType = pushPointInfo.getPointType();
				// Each known pointType string opens its own detail activity; the comparison is
				// exact and case-sensitive, so any other value falls through to the generic screen
				// at the end.
				if("INVITE_FRIEND".equals(pointType)){ // 邀请好友
					Intent intent = new Intent(PushPointActivity.this,PushPointListFriendActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					// With this flag, an instance of the target activity already in the task is
					// brought to the front instead of a new one being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("PUBLISH_BE_PUSHED".equals(pointType)){
					Intent intent = new Intent(PushPointActivity.this,PushPointListFriendPushActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("PUSH_FRIEND_PUBLISH".equals(pointType)){
					Intent intent = new Intent(PushPointActivity.this,PushPointListMePushActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("TASK".equals(pointType)){ // 推忙人
					Intent intent = new Intent(PushPointActivity.this,PushPointListPushHelpPushActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("TASK_PUBLISH".equals(pointType)){
					Intent intent = new Intent(PushPointActivity.this,PushPointListPublishHelpPushActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("TASK_REVOKE".equals(pointType)){ // 撤销忙人
					Intent intent = new Intent(PushPointActivity.this,PushPointListRevokeHelpPushActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("GIVE_POINT".equals(pointType)){ // 给别人转账
					Intent intent = new Intent(PushPointActivity.this,PushPointListMeSendPointActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("GET_POINT".equals(pointType)){ // 别人给我转账
					Intent intent = new Intent(PushPointActivity.this,PushPointListFriendSendPointActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("BAD_COMMENT".equals(pointType)){ // 差评
					Intent intent = new Intent(PushPointActivity.this,PushPointListBadEvaluateActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else if("BAD_TO_GOOD_COMMENT".equals(pointType)){ // 改好评
					Intent intent = new Intent(PushPointActivity.this,PushPointListChangeGoodActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}else{
					// The generic screen is the only one that also gets pointType, so it can tell
					// which category to load.
					Intent intent = new Intent(PushPointActivity.this,PushPointListActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.putExtra("pointType", pointType);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		
		// Stamps the header with the current time and starts the list's refresh; the listener set
		// above is what launches the four fetch threads.
		if(!isLoad){
			isLoad = true;
			// 获取积分总数和积分变化
			refreshDate = getDate();
			pushPointListView.setRefreshTime(refreshDate);
			pushPointListView.startRefresh();
		}else{
			pushPointListView.NotRefreshAtBegin();
		}
	}
	// 获取积分总数和积分变化
	private void doGetPoint(){
		// Status stays -1 unless a reply arrives and its "status" is read, so a null reply leads
		// to the fallback message with status -1 and result 1.
		int status = -1; 
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("token", token);
			JSONObject result = PushTools.HttpPost(PushTools.getUserPointUrl(token), param);
			if(result != null){
				// Status is assigned before any other field is parsed, so a later JSONException
				// still reports 200 with result 1.
				status = result.getInt("status");
				if(status == 200){
					pointTotal = result.getLong("pointTotal");
					pointChange = result.getLong("pointChange");
					JSONArray list = result.getJSONArray("list");
					List<PushPointInfo> pointTempList = new ArrayList<PushPointInfo>();
					// A row missing any of the six keys throws and skips the rest: for example,
					// with status 200 and one row lacking "pointName", the catch falls through,
					// the message carries status 200 and result 1, and the handler stops the
					// refresh and keeps the old rows without showing an error.
					for (int i = 0; i < list.length(); i++) {
						JSONObject friendRequestJson = (JSONObject) list.get(i);
						PushPointInfo pushPointInfo = new PushPointInfo();
						pushPointInfo.setPointType(friendRequestJson.getString("pointType"));
						pushPointInfo.setPointName(friendRequestJson.getString("pointName"));
						pushPointInfo.setPointSingle(friendRequestJson.getLong("pointSingle"));
						pushPointInfo.setPointTotal(friendRequestJson.getLong("pointTotal"));
						pushPointInfo.setPointCount(friendRequestJson.getLong("pointCount"));
						pushPointInfo.setPointVariable(friendRequestJson.getInt("pointVariable"));
						pointTempList.add(pushPointInfo);
					}	
					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();
					data.putLong("pointTotal", pointTotal);
					data.putLong("pointChange", pointChange);
					// Result 2 means an empty reply, which leaves pushPointList untouched; result
					// 3 means the shared list was replaced with the new rows before the message is
					// sent.
					if(pointTempList.isEmpty()){
						data.putInt("result", 2);
					}else{
						pushPointList.clear();
						pushPointList.addAll(pointTempList);
						data.putInt("result", 3);
					}
					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					// Returning here keeps the fallback message below from being sent as well, so
					// each call sends exactly one message.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
		// This fallback is reached on a null reply, a non-200 status or a JSON parse failure.
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Starts the four fetches in parallel; their messages can reach the handler in any order, and
	 * only the code 2 message stops the refresh indicator.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener{
		@Override
		public void onRefresh() {
			System.out.println("-------------begin---------");
			new PushPointActivity.GetPointThread(PushPointActivity.this).start();
			new PushPointActivity.GetInviteFriendThread(PushPointActivity.this).start();
			new PushPointActivity.GetPushFriendThread(PushPointActivity.this).start();
			new PushPointActivity.GetBePushedThread(PushPointActivity.this).start();
		}
	}
	/**
	 * Starts the same four fetches as a pull-refresh.
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore{
		@Override
		public void onLoadMore() {
			new PushPointActivity.GetPointThread(PushPointActivity.this).start();
			new PushPointActivity.GetInviteFriendThread(PushPointActivity.this).start();
			new PushPointActivity.GetPushFriendThread(PushPointActivity.this).start();
			new PushPointActivity.GetBePushedThread(PushPointActivity.this).start();
		}
	}
	
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and can touch the views the worker threads must not touch.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2: // 更新积分列表
				Bundle data = msg.getData();
				int status = data.getInt("status");
				// For code 2 with status 200, the adapter is refreshed from pushPointList in every
				// case, before the result code picks how to update the header.
				if (status == 200) {
					pushPointAdapter.refresh(pushPointList);
					pushPointAdapter.notifyDataSetChanged();
					// Result 2 and result 3 update the header in the same way; they differ only in
					// whether the list rows were replaced beforehand.
					switch(data.getInt("result", -1)){
					case 1:
						System.out.println("--------网络信号不佳------------");
						pushPointListView.stopRefresh(getDate());
						pushPointListView.NotRefreshAtBegin();
						break;
					case 2:
						pointTotal_txt.setText(data.getLong("pointTotal")+"");
						// The sign picks the indicator: for example, -15 shows the down drawable
						// in pushRed, while 0 or 12 shows the up drawable in pushmaincolor.
						if(data.getLong("pointChange") < 0){
							System.out.println("--------------------down---------");
							Drawable nav_up=getResources().getDrawable(R.drawable.rowdown);
							// setCompoundDrawables draws using the drawable's own bounds, so the
							// bounds are set to its minimum size first or nothing would be drawn.
							nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
							pointChange_txt.setCompoundDrawables(nav_up, null, null, null);
							pointChange_txt.setTextColor(getResources().getColor(R.color.pushRed));
						}else{
							Drawable nav_up=getResources().getDrawable(R.drawable.rowup);
							nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
							pointChange_txt.setCompoundDrawables(nav_up, null, null, null);
							pointChange_txt.setTextColor(getResources().getColor(R.color.pushmaincolor));
						}
						pointChange_txt.setText(data.getLong("pointChange")+"");
						pushPointListView.stopRefresh(getDate());
						pushPointListView.NotRefreshAtBegin();
						break;
					case 3:
						pointTotal_txt.setText(data.getLong("pointTotal")+"");
						if(data.getLong("pointChange") < 0){
							System.out.println("--------------------down---------");
							Drawable nav_up=getResources().getDrawable(R.drawable.rowdown);
							nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
							pointChange_txt.setCompoundDrawables(nav_up, null, null, null);
							pointChange_txt.setTextColor(getResources().getColor(R.color.pushRed));
						}else{
							Drawable nav_up=getResources().getDrawable(R.drawable.rowup);
							nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
							pointChange_txt.setCompoundDrawables(nav_up, null, null, null);
							pointChange_txt.setTextColor(getResources().getColor(R.color.pushmaincolor));
						}
						pointChange_txt.setText(data.getLong("pointChange")+"");
						pushPointListView.stopRefresh(getDate());
						pushPointListView.NotRefreshAtBegin();
						break;
					}
				}else{
					pushPointListView.stopRefresh(getDate());
					pushPointListView.NotRefreshAtBegin();
					PushTools.showErrorMsg(PushPointActivity.this, status);
				}
				break;
			// Codes 3 to 5 only push one count into the adapter, and only on status 200; a failed
			// friend fetch leaves the previous count shown.
			case 3:
				int status3 = msg.getData().getInt("status");
				if (status3 == 200) {
					pushPointAdapter.setInviteFriendCount(inviteFriendCount);
					pushPointAdapter.notifyDataSetChanged();
				}
				break;
			case 4:
				int status4 = msg.getData().getInt("status");
				if (status4 == 200) {
					pushPointAdapter.setPushFriendCount(pushFriendCount);
					pushPointAdapter.notifyDataSetChanged();
				}
				break;
			case 5:
				int status5 = msg.getData().getInt("status");
				if (status5 == 200) {
					pushPointAdapter.setBePushedFriendCount(bePushedFriendCount);
					pushPointAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	// 获取当前刷新时间
	public String getDate(){
		// Produces month and day followed by 24-hour time, used for the refresh timestamp on the
		// list header.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		return sdf.format(new Date());
	}
	
	// 获取邀请的好友
	private void doGetInviteFriend(){
		// Asks for page 1 with a size of 10000, so all invited friends up to that many come back
		// in one reply; the token goes into the URL, not the body.
		int status = -1; 
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", 1);
			param.put("size", 10000);
			JSONObject result = PushTools.HttpPost(PushTools.getInviteFriendUrl(token), param);
			if(result != null){
				status = result.getInt("status");
				if(status == 200){
					List<Long> inviteFriendIds = new ArrayList<Long>();
					// The count comes from the server's "count" field, not from the list length,
					// so the two can differ.
					inviteFriendCount = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						// Each entry is turned into its string form and parsed, so both 42 and
						// "42" give 42L.
						Long id = Long.parseLong(list.get(i).toString());
						inviteFriendIds.add(id);
					}	
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					// An empty id list leaves mInviteFriendIds and the PointDataManager copy
					// unchanged.
					if(inviteFriendIds.isEmpty()){
						data.putInt("result", 2);
					}else{
						mInviteFriendIds.clear();
						mInviteFriendIds.addAll(inviteFriendIds);
						// PointDataManager is handed the activity's own list rather than the
						// temporary one.
						PointDataManager.getInstance().setInviteFriendIds(mInviteFriendIds);
						data.putInt("result", 3);
					}
					
					data.putInt("status", status);
					data.putLong("inviteFriendCount", inviteFriendCount);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
		Message msg = new Message();
		msg.what = 3;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	// 获取推的好友
	private void doPushFriend(){
		// Same request shape as doGetInviteFriend, but each list entry is an object holding
		// friendId and pushCount, turned into a PushData.
		int status = -1; 
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", 1);
			param.put("size", 10000);
			JSONObject result = PushTools.HttpPost(PushTools.getPushedFriendUrl(token), param);
			if(result != null){
				status = result.getInt("status");
				if(status == 200){
					
					// Stored before the list is parsed, so a parse failure later on still leaves
					// the new count in the field, but the message then has result 1 with status
					// 200.
					pushFriendCount = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					List<PushData> tempList = new ArrayList<PushData>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject Json = (JSONObject) list.get(i);
						PushData pushData = new PushData();
						pushData.setFriendId(Json.getLong("friendId"));
						pushData.setPushCount(Json.getLong("pushCount"));
						tempList.add(pushData);
					}
					
					Message msg = new Message();
					msg.what = 4;
					Bundle data = new Bundle();
					if(tempList.isEmpty()){
						data.putInt("result", 2);
					}else{
						mPushFriendsList.clear();
						mPushFriendsList.addAll(tempList);
						// Only a non-empty reply reaches PointDataManager; an empty list keeps the
						// previous friends there.
						PointDataManager.getInstance().setPushFriendsList(mPushFriendsList);
						data.putInt("result", 3);
					}
					
					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
		Message msg = new Message();
		msg.what = 4;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	// 获取被推的
	private void doBePushed(){
		// Mirrors doPushFriend against the be-pushed URL, filling bePushedFriendCount and
		// mBePushFriendsList and sending code 5.
		int status = -1; 
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", 1);
			param.put("size", 10000);
			JSONObject result = PushTools.HttpPost(PushTools.getBePushedUrl(token), param);
			if(result != null){
				status = result.getInt("status");
				if(status == 200){
					
					bePushedFriendCount = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					List<PushData> tempList = new ArrayList<PushData>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject Json = (JSONObject) list.get(i);
						PushData pushData = new PushData();
						pushData.setFriendId(Json.getLong("friendId"));
						pushData.setPushCount(Json.getLong("pushCount"));
						tempList.add(pushData);
					}
					
					Message msg = new Message();
					msg.what = 5;
					Bundle data = new Bundle();
					if(tempList.isEmpty()){
						data.putInt("result", 2);
					}else{
						mBePushFriendsList.clear();
						mBePushFriendsList.addAll(tempList);
						// As with the other lists, PointDataManager gets the activity's own list
						// object after it is refilled.
						PointDataManager.getInstance().setBePushFriendsList(mBePushFriendsList);
						data.putInt("result", 3);
					}
					
					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
		Message msg = new Message();
		msg.what = 5;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * A non-static inner class, so each instance is created through a PushPointActivity instance;
	 * it pairs a friend id with that friend's push count.
	 */
	public class PushData{
		long friendId;
		long pushCount;
		public long getFriendId() {
			return friendId;
		}
		public void setFriendId(long friendId) {
			this.friendId = friendId;
		}
		public long getPushCount() {
			return pushCount;
		}
		public void setPushCount(long pushCount) {
			this.pushCount = pushCount;
		}
	}
	
	// 获取积分信息
	private static class GetPointThread extends Thread{
		/**
		 * Holds the activity only weakly, so a running thread does not keep a finished activity in
		 * memory.
		 */
		WeakReference<PushPointActivity> mThreadActivityRef;
		public GetPointThread(PushPointActivity activity){
			mThreadActivityRef = new WeakReference<PushPointActivity>(activity);
		}
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
		        return;
			}
			// If the activity has already been collected, the fetch is skipped and no message is
			// sent.
			if(mThreadActivityRef.get() != null){
				mThreadActivityRef.get().doGetPoint();
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
	
	// 获取邀请的好友
	private static class GetInviteFriendThread extends Thread{
		/**
		 * Same weak-reference pattern as GetPointThread, running doGetInviteFriend off the main
		 * thread.
		 */
		WeakReference<PushPointActivity> mThreadActivityRef;
		public GetInviteFriendThread(PushPointActivity activity){
			mThreadActivityRef = new WeakReference<PushPointActivity>(activity);
		}
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
		        return;
			}
			if(mThreadActivityRef.get() != null){
				mThreadActivityRef.get().doGetInviteFriend();
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
	
	// 获取推的好友
	private static class GetPushFriendThread extends Thread{
		/**
		 * Same pattern, running doPushFriend off the main thread.
		 */
		WeakReference<PushPointActivity> mThreadActivityRef;
		public GetPushFriendThread(PushPointActivity activity){
			mThreadActivityRef = new WeakReference<PushPointActivity>(activity);
		}
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
		        return;
			}
			if(mThreadActivityRef.get() != null){
				mThreadActivityRef.get().doPushFriend();
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
	
	// 获取被推的
	private static class GetBePushedThread extends Thread{
		/**
		 * Same pattern, running doBePushed off the main thread.
		 */
		WeakReference<PushPointActivity> mThreadActivityRef;
		public GetBePushedThread(PushPointActivity activity){
			mThreadActivityRef = new WeakReference<PushPointActivity>(activity);
		}
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
		        return;
			}
			if(mThreadActivityRef.get() != null){
				mThreadActivityRef.get().doBePushed();
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
}
