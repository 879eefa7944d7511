/*
 * Shows the friend-push feed: a paged, pull-to-refresh list of other users' posts and tasks, plus
 * the current user's own post, received-push counts and point total. Network calls run off the
 * main thread in short-lived Thread subclasses or in a FinalHttp callback. Their results come back
 * to mHandler as Messages, and the what value selects the update: 2 is a list page, 3 a
 * push/ignore answer, 5 point details and 7 statistics. Each list page is split into task rows and
 * normal rows, and the two lists are swapped in by a Runnable posted to the same handler just
 * before the message that hands them to the adapter. onActivityCreated must run first, because it
 * reads credentials from the "push" preferences and finds the views that the handlers later write
 * to.
 */
package com.jalrito.push.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.CategoryManager;
import com.jalrito.push.R;
import com.jalrito.push.adapter.PushDataDayAdapter;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.model.PushPointInfo;
import com.jalrito.push.model.PushTaskInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.thread.PushDayDealThread;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.view.WorkingWaitDialog;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFriendPush extends FragmentBase {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * URIs already shown once; AnimateFirstDisplayListener fades an image in only while its URI is
	 * absent here, so a reloaded avatar appears without animation. It is wrapped as a synchronized
	 * list because every display call shares it.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private TextView push_friend, user_name,
			  pushed_count, pushed_point,push_data,category_text,
			 this_pushed_count,this_pushed_point,user_point;
	private CircleImageView user_img;
	private WorkingWaitDialog workingWaitDialog;
	// 互推列表
	public RelativeLayout errorItem;
	private RelativeLayout my_push_data;
	public TextView errorText;
	private XListView pushDataDayListView;
	private LinearLayout  push_friend_notice;
	/**
	 * Normal rows (type 0) of the feed, kept apart from task rows so the adapter can be rebuilt
	 * from both after any change; replaced on refresh, appended on load-more.
	 */
	private List<PushTaskInfo> pushDataDayList = new ArrayList<PushTaskInfo>();
	/**
	 * Task rows (types 1 and 2); given to the adapter with refresh before the normal rows are
	 * appended with addData.
	 */
	private List<PushTaskInfo> pushTaskList = new ArrayList<PushTaskInfo>();
	
	/**
	 * pushDataDayPage is the last page loaded successfully: load-more asks for the next one, only
	 * a type-4 result advances it, and a refresh resets it to 1. size is the page length sent with
	 * every list request.
	 */
	private int pushDataDayPage = 1,size = 10; 
	/**
	 * Set once the first automatic refresh has been started, so a later onActivityCreated on the
	 * same instance skips it.
	 */
	private boolean isLoad = false;
	private String refreshDate="";
	// 积分列表
	private List<PushPointInfo> pushPointList = new ArrayList<PushPointInfo>();
	
	/**
	 * Credentials and profile of the signed-in user, read from the push preferences in
	 * onActivityCreated; requests send userId in the body and token in the URL.
	 */
	private String userName = "",userImg = "",userCode = "",userId = "",
			token = "";
	// 我的互推总数
	private long pushDayNum = 0;
	
	private IWXAPI wxApi;
	// 用于缓存普通用户头像和昵称
	private class SimpleUserInfo{
		public String userImg;
		public String nickName;
		public long pushUserId;
	}
	/**
	 * Scanned linearly by pushUserId; when it grows past the limit the oldest entry, at index 0,
	 * is dropped.
	 */
	private ArrayList<SimpleUserInfo> cacheList = new ArrayList<SimpleUserInfo>();
	/**
	 * An entry is appended while the size is at most 50, so the list reaches 51 and then stays
	 * there, each new entry evicting the first.
	 */
	private static final int CACHE_MAX_NUM = 50;
	
	@Override
	public void loadData() {
		if (null != pushDataDayListView) {
			GetMyPushedData();
			new GetMyPushDataTotalThread().start();
			new GetPointThread().start();
		}
	}
	
	private View rootView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only checks the arguments for a saved bundle and logs it; no view state is applied from
		// it.
		restoreStateFromArguments();
		init();
		
		// Must come before initComponent, which shows userImg and userName.
		settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
		userCode = settings.getString("userCode", "");
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		userImg = settings.getString("userImg", "");
		userName = settings.getString("userName", "");
		
		System.out.println("-----------------onCreate-----------------");
		// Avatar options: a fallback drawable for empty or failed URIs, memory and disk caching,
		// and corners rounded by 20 pixels.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.logo_green)
		.showImageOnFail(R.drawable.logo_green)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		
		initComponent();
		
		// On first creation: set the refresh-time label, give the adapter an empty list and start
		// the list's refresh. A re-created view calls NotRefreshAtBegin instead and keeps the rows
		// already held.
		if (!isLoad) {
			isLoad = true;
			refreshDate = getDate();
			pushDataDayListView.setRefreshTime(refreshDate);
			List<PushTaskInfo> list = new ArrayList<PushTaskInfo>();
			pushDataDayAdapter.addData(list);
			pushDataDayAdapter.notifyDataSetChanged();
			pushDataDayListView.startRefresh();
		}
		else {
			pushDataDayListView.NotRefreshAtBegin();
		}
		// These three fetches run on every activity creation, separately from the feed refresh.
		GetMyPushedData();
		new GetMyPushDataTotalThread().start();
		new GetPointThread().start();
		super.onActivityCreated(savedInstanceState);
	}
	
	// 刷新上来
	class MyIXListViewRefreshListener implements IXListViewRefreshListener{
		@Override
		public void onRefresh() {
			// A pull-down always reloads page 1 with bLoad false, so the handler replaces both
			// lists and gets result 3.
			getPushDataDayThread = new GetPushDataDayThread(FragmentFriendPush.this,1,size,false);
			getPushDataDayThread.start();		
		}
	}
	// 加载更多
	class MyIXListViewLoadMore implements IXListViewLoadMore{
		
		@Override
		public void onLoadMore() {
			// Asks for the page after the last one loaded; if the request fails, pushDataDayPage
			// is unchanged and the same page is requested next time.
			getPushDataDayThread = new GetPushDataDayThread(FragmentFriendPush.this,
					pushDataDayPage + 1, size, true);
			getPushDataDayThread.start();
		}
		
	}

	private PushDataDayAdapter pushDataDayAdapter;
	private DisplayImageOptions options;
	private GetPushDataDayThread getPushDataDayThread;
	private SharedPreferences settings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept when the view is re-created, so the list, the header and the
		// loaded rows survive.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_friend_push, null);
		}

		// remove rootView from it's parent
		ViewGroup protentRoot = (ViewGroup) rootView.getParent();
		if (protentRoot != null) {
			protentRoot.removeView(rootView);
		}
		return rootView;
	}
	
	/** 初始化 */
	private void init() {
		// Built over the two shared row lists, with options as it stands at this moment, since
		// onActivityCreated calls init before building options.
		pushDataDayAdapter = new PushDataDayAdapter(PushMainActivity.context,pushDataDayList,options);
		pushDataDayAdapter.setOnBadEvaluateClickListener(new PushDataDayAdapter.OnBadEvaluateClickListener() {
			
			@Override
			public void onBadEvaluateClick(long userId,long userBadEvaluateCount,long userGoodEvaluateCount) {
				Intent intent = new Intent(getActivity(), UserBadEvaluateListActivity.class);
				User user = UserUtils.getUserInfo(String.valueOf(userId));
				intent.putExtra("userId", userId);
				intent.putExtra("token", token);
				intent.putExtra("userCode", user.getCode());
				intent.putExtra("userImg", user.getUserImg());
				intent.putExtra("userName", user.getUserName());
				intent.putExtra("userBadEvaluateCount",userBadEvaluateCount);
				intent.putExtra("userGoodEvaluateCount",userGoodEvaluateCount);
				
				startActivity(intent);
			}
		});
		// A row's push (1) / ignore (-1) button: PushDayDealThread answers with what=3 (mHandler case 3).
		pushDataDayAdapter.setOnPushOpCallback(new PushDataDayAdapter.OnPushOpCallback() {
			@Override
			public void onPushOp(PushDataDayInfo item, int handleCode) {
				// Any handle code other than 1 is sent as 0.
				new PushDayDealThread(item.getPushDataId(), handleCode == 1 ? 1 : 0, userId, token, mHandler).start();
			}
		});
	}
	
	/** 初始化组件 */
	private void initComponent() {
		// getView is non-null here because onActivityCreated runs after onCreateView has returned
		// rootView.
		errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		// 互推
		pushDataDayListView = (XListView) getView().findViewById(R.id.pushDataDayListView);
		// The refresh and load-more listeners each start a GetPushDataDayThread, whose result
		// comes back as a what=2 message.
		pushDataDayListView.setAdapter(pushDataDayAdapter);
		pushDataDayListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		pushDataDayListView.setPullLoadEnable(new MyIXListViewLoadMore());
		pushDataDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is reduced by one before the adapter is indexed, so the first
				// row is reached at position 1.
				PushTaskInfo item = (PushTaskInfo)pushDataDayAdapter.getItem(position-1);
				// Type 0 posts open the detail screen with their fields as extras, and types 1 and
				// 2 pass the whole PushTaskInfo as a Parcelable. Both use request code 13, whose
				// result onActivityResult hands on to the parent fragment.
				switch(item.getType()) {
				case 0:
					Intent intent= new Intent(PushMainActivity.context,PushDayDetailActivity.class);
					intent.putExtra("pushDataImgId", item.getPushDataImgId());
					intent.putExtra("pushDataImgUrl", item.getPushDataImg());
					intent.putExtra("pushData", item.getPushData());
					intent.putExtra("pushDataId", item.getPushDataId());
					intent.putExtra("pushUserName", item.getUserName());
					intent.putExtra("pushUserImg", item.getUserImg());
					intent.putExtra("pushUserPoint", item.getPushUserPoint());
					// The current pushDayNum goes with the post, so the detail screen gets the
					// count as it stood at the moment of the click.
					intent.putExtra("pushDayNum", pushDayNum);
					intent.putExtra("pushUserId", item.getPushUserId());
					startActivityForResult(intent,13);
					break;
				case 1:
				case 2:
					Intent intent1 = new Intent(PushMainActivity.context,PushTaskActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("PushTaskInfo", item);
					intent1.putExtras(bundle);
					// REORDER_TO_FRONT brings an existing task screen forward instead of stacking
					// a second one.
					intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent1,13);					
					break;
				default:
					break;
				}
			}
		});
		
		// 分享到微信
		push_friend_notice = (LinearLayout) getView().findViewById(R.id.push_friend_notice);
		push_friend = (TextView) getView().findViewById(R.id.push_friend);
		push_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				System.out.println("------push_friend------");
				// A WeChat API handle is created on each tap.
				wxApi = WXAPIFactory.createWXAPI(getActivity(), 
						"YOUR_WECHAT_APP_ID");

				WXTextObject wXTextObject = new WXTextObject();
				// The shared text carries the user's code and the invite link built from it by
				// PushTools.inviteUrl.
				wXTextObject.text = "微宇宙很不错，我的微宇宙号："+userCode+"，一键互推，我省事你也省事，效率提升太多了，记得邀请码填我的微宇宙号哦！（"
						+PushTools.inviteUrl(userCode)+"）";

		        WXMediaMessage wXMediaMessage = new WXMediaMessage();
		        wXMediaMessage.mediaObject = wXTextObject;
		        wXMediaMessage.description = "微宇宙";
		        SendMessageToWX.Req req = new SendMessageToWX.Req();
		        // The current time in milliseconds gives each share request its own transaction
		        // id.
		        req.transaction = String.valueOf(System.currentTimeMillis());
		        req.message = wXMediaMessage;
				wxApi.sendReq(req);
			}
		});
		// 我的互推
		my_push_data = (RelativeLayout) getView().findViewById(R.id.my_push_data);
		// Hidden until GetMyPushedData finds the user's own post.
		my_push_data.setVisibility(View.GONE);
		user_img = (CircleImageView) getView().findViewById(R.id.user_img);
		// The listener fades the avatar in on its first display only.
		imageLoader.displayImage(userImg, user_img, options, 
				animateFirstListener);
				
		user_name = (TextView) getView().findViewById(R.id.user_name);
		user_point = (TextView) getView().findViewById(R.id.user_point);
		user_name.setText(userName);
		push_data = (TextView) getView().findViewById(R.id.push_data);
		pushed_count = (TextView) getView().findViewById(R.id.pushed_count);
		pushed_point = (TextView) getView().findViewById(R.id.pushed_point);
		category_text = (TextView) getView().findViewById(R.id.category_text);
		this_pushed_count = (TextView) getView().findViewById(R.id.this_pushed_count);
		this_pushed_point = (TextView) getView().findViewById(R.id.this_pushed_point);
	}
	
	/** 
	 * 获取互推列表中的普通用户头像和昵称，带缓存
	 */
	private SimpleUserInfo getSimpleUserInfo(long pushUserId) {
		// On a hit, returns the cached object itself. On a network or JSON failure, the returned
		// object has a null name and image and is not cached, so the next call for that id asks
		// the server again.
		SimpleUserInfo simpleInfo = new SimpleUserInfo();
		
		// If the cache field is null, the else branch returns the empty object without a request.
		if (cacheList != null) {
			int size = cacheList.size();
			for(int i=0;i<size;++i) {
				if (pushUserId == cacheList.get(i).pushUserId) {
					simpleInfo = cacheList.get(i);
					return simpleInfo;
				}
			}
		}
		else {
			return simpleInfo;
		}
		
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("friendId", pushUserId);
			// Blocking HTTP call, made on the GetPushDataDayThread worker that builds the feed.
			JSONObject result = PushTools.HttpPost(PushTools.getSimpleUserInfoUrl(token),param);
			
			if (result != null && result.getInt("status") == 200) {
				String nickName = result.getString("name");
				simpleInfo.nickName = nickName;
				simpleInfo.pushUserId = pushUserId;
				simpleInfo.userImg = result.getString("imageUrl");
			
				 if (cacheList != null) {
					 int size = cacheList.size();
					 // Example: at 50 entries the new one is appended, giving 51; at 51 the first
					 // is removed before appending, keeping 51.
					 if (size <= CACHE_MAX_NUM) {
						cacheList.add(simpleInfo);
					 }
					 else {
						 cacheList.remove(0);
						 cacheList.add(simpleInfo);
					 }
				 }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return simpleInfo;
	}
	
	/**
	 * True until the first successful list message, which alone copies the count into pushDayNum
	 * and broadcasts it.
	 */
	private boolean bFirst = true;
	/**
	 * Runs on a worker thread. Posts one page request and sorts each row into the task or normal
	 * list. The outcome goes to mHandler as what=2: result 3 for a refresh or 4 for a load-more on
	 * success, 2 for a non-200 status, and 1 from the code after the try block.
	 */
	private void doGetPushDataDayThread(int page,int size,boolean bLoad) {
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			JSONObject result = PushTools.HttpPost(PushTools.getFriendPublishListUrl(token), param);
			if (null != result) {
				System.out.println("result="+result.toString());
				int status = result.getInt("status");
				if (status == 200) {
					long count = result.getLong("count");
					// pushDayNum is written here, on the worker thread, with the server count for
					// every page loaded.
					pushDayNum = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					List<PushTaskInfo> pushDataTempList = new ArrayList<PushTaskInfo>();
					List<PushTaskInfo> pushTaskTempList = new ArrayList<PushTaskInfo>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject pushDataJson = (JSONObject) list.get(i);
						PushTaskInfo pushDataDayInfo = new PushTaskInfo();
						pushDataDayInfo.setPushDataId(pushDataJson.getLong("id"));
						pushDataDayInfo.setPushData(pushDataJson.getString("pushContent"));
						pushDataDayInfo.setPushUserId(pushDataJson.getLong("friendId"));
						// 获取用户头像和昵称
						User user = UserUtils.getUser(String.valueOf(pushDataDayInfo.getPushUserId()));
						if (user == null) {
							pushDataDayInfo.setFriendStatus(0);
							// 普通用户单独获取头像和昵称
							SimpleUserInfo simpleInfo = getSimpleUserInfo(pushDataDayInfo.getPushUserId());
							pushDataDayInfo.setUserName(simpleInfo.nickName);
							pushDataDayInfo.setUserImg(simpleInfo.userImg);			
						}
						else {
							pushDataDayInfo.setFriendStatus(1);
							pushDataDayInfo.setUserName(user.getUserName());
							pushDataDayInfo.setUserImg(user.getUserImg());							
						}
						
						pushDataDayInfo.setBadEvaluateCount(pushDataJson.getLong("badCommentCount"));
						pushDataDayInfo.setGoodEvaluateCount(pushDataJson.getLong("goodCommentCount"));
						pushDataDayInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
						pushDataDayInfo.setPushUserPoint(pushDataJson.getLong("pushUserPoint"));
						pushDataDayInfo.setCategoryName(pushDataJson.getString("categoryName"));
						// The image URL is built from the image id alone.
						pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl(pushDataDayInfo.getPushDataImgId()+""));
						int type=0;
						// This poster id is checked before isTask, so its rows always become type
						// 1 tasks with a pointChange, even when isTask is 0.
						if ("1000000003".equals(pushDataDayInfo.getPushUserId()+"")) {//指定用户id
							type=1;
							pushDataDayInfo.setType(type);
							pushDataDayInfo.setPointChange(pushDataJson.getInt("pointChange"));
							pushTaskTempList.add(pushDataDayInfo);
						}
						else if (pushDataJson.getInt("isTask")==1) {
							type=2;
							pushDataDayInfo.setType(type);
							pushDataDayInfo.setPointChange(pushDataJson.getInt("pointChange"));
							pushTaskTempList.add(pushDataDayInfo);
						}
						else {
							pushDataDayInfo.setType(type);
							pushDataTempList.add(pushDataDayInfo);
						}
					}
					
					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();
					data.putLong("count", count);
					// Called here on the worker thread; the handler sets the same value again when
					// it gets the message.
					setTotalValue(count);
					// Both lists are changed on the main thread, just before the handler copies
					// them into the adapter. A load-more appends; a refresh replaces both lists.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (bLoad) {
								pushTaskList.addAll(pushTaskTempList);
								pushDataDayList.addAll(pushDataTempList);
							}
							else {
								pushTaskList.clear();
								pushTaskList.addAll(pushTaskTempList);
								pushDataDayList.clear();
								pushDataDayList.addAll(pushDataTempList);
							}
						}
					});
					// Result 3 makes the handler reset paging and the empty notice; result 4 makes
					// it advance the page.
					data.putInt("result", bLoad ? 4 : 3);
					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}
				else {
					// A non-200 status empties both lists, and this message carries no status key.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pushTaskList.clear();
							pushDataDayList.clear();
						}
					});
					
					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();
					data.putLong("count", 0);
					setTotalValue(0);
					data.putInt("result", 2);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached after a null reply, a JSON exception, or the non-200 branch above, which has no
		// return; status is absent, so the handler reads 0.
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("result", 1);
		data.putLong("count", 0);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Label for the list's last refresh, in a Chinese-locale month, day, hour and minute pattern.
	 */
	public String getDate() {
		  SimpleDateFormat   sdf   =   new   SimpleDateFormat("MM月dd日 HH:mm",Locale.CHINA);    
		  return sdf.format(new Date());
	}
	
	/**
	 * Maps a category code to its display name through the CategoryManager singleton.
	 */
	private String getCategoryName(String categoryCode) {
		CategoryManager cm = CategoryManager.getInstance();
		return cm.getCategoryName(categoryCode);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.e("test", "onSaveInstanceState");
	}

	/**
	 * Returns true when the arguments hold a bundle under the fixed key; nothing is read out of
	 * it.
	 */
	private boolean restoreStateFromArguments() {
		boolean restored = false;
		Bundle b = getArguments();

		if (b != null) {
			Bundle savedState = b.getBundle("internalSavedViewState8954201239547");
			if (savedState != null) {
				Log.e("test", "restoreStateFromArguments");
				restored = true;
			}
		}

		return restored;

	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e("test", "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("test", "onDestroyView");
	}
	
	/**
	 * Asynchronous FinalHttp POST with up to 10 retries and a 15-second timeout. On success it
	 * shows only the first post in the reply, stores myHasPush in preferences and broadcasts the
	 * change; an empty list hides the panel and stores false. Failures and non-200 statuses leave
	 * the panel as it was.
	 */
	private void GetMyPushedData() {
		try {		
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(10);
			fh.configTimeout(15000);			
			
			String applicationurl = PushTools.mypushedDataUrl();
			// The callback writes to the views and to settings, so initComponent and
			// onActivityCreated must have run before it fires.
			fh.post(applicationurl, new StringEntity(params.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<Object>() {
				@Override  
				public void onSuccess(Object t) {  //加载成功
					 if (t != null && !(t.toString().equals(""))) {
						  System.out.println("JsonStr:"+t.toString());
						  JSONObject result;
						try {
							result = new JSONObject(t.toString());
							 int status = result.getInt("status");	
							 if (status == 200) {
								JSONArray list = result.getJSONArray("list");
								if (list.length()>0) {
									// 只显示第一条
									JSONObject friendRequestJson = (JSONObject) list.get(0);
									my_push_data.setVisibility(View.VISIBLE);
									push_data.setText(friendRequestJson.getString("pushContent"));
									this_pushed_count.setText(friendRequestJson.getInt("pushedCount")+"次");
									// A non-zero count sets the deduction text, but the view ends
									// up GONE in both branches.
									if (friendRequestJson.getInt("pushedCount")!=0) {
										this_pushed_point.setVisibility(View.VISIBLE);
										this_pushed_point.setText("-"+friendRequestJson.getInt("pushedCount")+"分");
										this_pushed_point.setVisibility(View.GONE);
									}
									else {
										this_pushed_point.setVisibility(View.GONE);
									}
									category_text.setText(getCategoryName(friendRequestJson.getString("categoryCode")));
									// commit writes the flag synchronously before the broadcast
									// goes out.
									settings.edit().putBoolean("myHasPush", true).commit();
									sendBroadCastMyHasPush();										
								}	
								else {
									my_push_data.setVisibility(View.GONE);
									settings.edit().putBoolean("myHasPush", false).commit();
									sendBroadCastMyHasPush();
								}
							 }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					 }
				}
				@Override  
				public void onFailure(Throwable t, int errorNo,String strMsg) {  //加载失败
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcasts pushDayNum under the PUSHDAYNUM_TYPE code; skipped when the fragment has no
	 * activity.
	 */
	public void sendBroadCastPushDayNum(){
        Intent intent = new Intent("com.jalrito.push.pushbroadcast");
        intent.putExtra("PUSH_TYPE",PushConst.PUSH_TYPE_CODE.PUSHDAYNUM_TYPE);
        intent.putExtra("pushDayNum",pushDayNum);
        if (getActivity() != null)
        	getActivity().sendBroadcast(intent);
	}
	
	/**
	 * Announces that the own-post flag changed, with refresh set to false; the flag itself goes
	 * only into preferences, not into the intent.
	 */
	public void sendBroadCastMyHasPush(){
        Intent intent = new Intent("com.jalrito.push.pushbroadcast");
        intent.putExtra("PUSH_TYPE",PushConst.PUSH_TYPE_CODE.MYPUSHUPDATE_TYPE);

        intent.putExtra("refresh",false);
        if (getActivity() != null)
        	getActivity().sendBroadcast(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void refreshFriendPush() {
		System.out.println("--------refreshFriendPush--------");
		GetMyPushedData();
		new GetMyPushDataTotalThread().start();
		new GetPointThread().start();
	}
	
	/**
	 * Removes the item with this id from each list that holds it, lowering pushDayNum once per
	 * match. It then saves the count, rebuilds the adapter and reloads the header data. It ends by
	 * casting getActivity to PushMainActivity, so the host must be that activity.
	 */
	public void refreshPush(long pushDataId) {
		System.out.println("-------------已互推做更新互推记录 1--------------pushDayNum="+pushDayNum);
		int i;
		for(i=0;i<pushDataDayList.size();++i) {
			if (pushDataDayList.get(i).getPushDataId() == pushDataId) {
				pushDataDayList.remove(i);
				
				pushDayNum--;
				break;
			}
		}
		
		for(i=0;i<pushTaskList.size();++i) {
			if (pushTaskList.get(i).getPushDataId() == pushDataId) {
				pushDayNum--;
				pushTaskList.remove(i);
				break;
			}
		}
		settings.edit().putLong("pushDayNum", pushDayNum).commit();	
		// The adapter is rebuilt with refresh for task rows and then addData for normal rows, the
		// same pairing the handler uses.
		pushDataDayAdapter.refresh(pushTaskList);
		pushDataDayAdapter.addData(pushDataDayList);
		pushDataDayAdapter.notifyDataSetChanged();
		GetMyPushedData();
		new GetMyPushDataTotalThread().start();
		new GetPointThread().start();

		System.out.println("-------------已互推做更新互推记录 2--------------pushDayNum="+pushDayNum);
		PushMainActivity activity = (PushMainActivity) getActivity();
		activity.updatePushDayNum(pushDayNum);
	}
	
	/**
	 * 详情页的结果(请求13)由微空间处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result, request code 13 included, to the parent fragment.
		getParentFragment().onActivityResult(requestCode, resultCode, data);
	}

	public void refreshPush() {
		// Starts the list's refresh from code.
		pushDataDayListView.startRefresh();
	}
	
	// 互推统计
	private class GetMyPushDataTotalThread extends Thread {
		/**
		 * Posts userId to the statistics service and always sends what=7. Only friendTotal and
		 * pointTotal come from the reply; todayPushTotal and pushTotal stay 0. status stays -1
		 * when the reply is missing or parsing fails, and the handler treats that as an error.
		 */
		@Override
		public void run() {
			int status = -1;
			String message = "";
			int todayPushTotal = 0;
			int pushTotal = 0;
			int friendTotal = 0;
			long pointTotal = 0;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject result = PushTools.HttpPost(PushTools.userStatisticUrl(token), param);
				if (result != null) {
					status = result.getInt("status");
					message = result.getString("message");
					if (status == 200) {
						friendTotal = result.getInt("friendTotal");
						pointTotal = result.getLong("pointTotal");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.what = 7;
			data.putInt("status", status);
			System.out.println("-------------------point status="+status);
			data.putString("message", message);
			data.putInt("todayPushTotal", todayPushTotal);
			data.putInt("pushTotal", pushTotal);
			data.putInt("friendTotal", friendTotal);
			data.putLong("pointTotal", pointTotal);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	/** 获得个人的积分明细 */
	private class GetPointThread extends Thread {
		/**
		 * Fetches the point details and sends what=5: result 1 when rows arrived, 0 when the list
		 * was empty, and -1 with the last status on failure.
		 */
		@Override
		public void run() {
			int status = -1;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				param.put("token", token);
				JSONObject result = PushTools.HttpPost(PushTools.getUserPointUrl(token), param);
				if (result != null) {
					status = result.getInt("status");
					if (status == 200) {
						JSONArray list = result.getJSONArray("list");
						List<PushPointInfo> pointTempList = new ArrayList<PushPointInfo>();
						for (int i = 0; i < list.length(); i++) {
							JSONObject friendRequestJson = (JSONObject) list
									.get(i);
							PushPointInfo pushPointInfo = new PushPointInfo();
							pushPointInfo.setPointType(friendRequestJson
									.getString("pointType"));
							pushPointInfo.setPointName(friendRequestJson.getString("pointName"));
							pushPointInfo.setPointSingle(friendRequestJson
									.getLong("pointSingle"));
							pushPointInfo.setPointTotal(friendRequestJson
									.getLong("pointTotal"));
							pushPointInfo.setPointCount(friendRequestJson
									.getLong("pointCount"));
							pointTempList.add(pushPointInfo);
						}
						Message msg = new Message();
						msg.what = 5;
						Bundle data = new Bundle();
						data.putInt("status", status);
						if (pointTempList.isEmpty()) {
							data.putInt("result", 0);
						} else {
							// pushPointList is replaced here on the worker thread before the
							// message is sent; an empty reply keeps the previous contents, which
							// case 5 then reads again.
							pushPointList.clear();
							pushPointList.addAll(pointTempList);
							data.putInt("result", 1);
						}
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
			data.putInt("result", -1);
			data.putInt("status", status);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Fades an image in over 500 ms on its first successful load only; a null bitmap is ignored.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Created with the fragment, so it handles messages on that thread's looper; all view updates
	 * and changes to the row lists happen here. Worker results arrive keyed by what.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			switch (msg.what) {
			// Shows msgdata as a toast when it is present.
			case 1:
				data = msg.getData();
				String msgstr = data.getString("msgdata");
				if (msgstr != null) {
					Toast.makeText(PushMainActivity.context, msgstr, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				data = msg.getData();
				// Only the success path puts a status, so the other result codes read 0 here and
				// take the else branch.
				int status = data.getInt("status");
				int result = data.getInt("result", -1);
				if (status == 200) {
					// The two lists were already updated by the Runnable posted ahead of this
					// message.
					pushDataDayAdapter.refresh(pushTaskList);
					pushDataDayAdapter.addData(pushDataDayList);
					pushDataDayAdapter.notifyDataSetChanged();

					setTotalValue(data.getLong("count"));
					// The server count is stored under pushDayNum in preferences on every
					// successful page.
					settings.edit().putLong("pushDayNum", data.getLong("count")).commit();	
					
					if (bFirst) {
						pushDayNum = data.getLong("count");
						bFirst = false;
						sendBroadCastPushDayNum();
					}
					switch (result) {
					case 1:
						System.out.println("--------网络信号不佳------------");
						pushDataDayListView.stopRefresh(getDate());
						pushDataDayListView.stopLoadMore();
						pushDataDayListView.NotRefreshAtBegin();
						break;
					case 2:
						pushDataDayListView.stopRefresh(getDate());
						pushDataDayListView.stopLoadMore();
						pushDataDayListView.NotRefreshAtBegin();
						break;
					case 3:
						// After a refresh, the invite notice is shown only when the server reports
						// zero items.
						if (data.getLong("count")>0) {
							push_friend_notice.setVisibility(View.GONE);
						}
						else {
							push_friend_notice.setVisibility(View.VISIBLE);
						}
						pushDataDayPage = 1;
						pushDataDayListView.stopRefresh(getDate());
						pushDataDayListView.NotRefreshAtBegin();
						break;
					case 4:
						pushDataDayListView.stopLoadMore();
						// The requested page has loaded, so it becomes the current page.
						pushDataDayPage++;
						break;
					}
				} else {
					System.out.println("--------网络信号不佳------------");
					pushDataDayListView.stopRefresh(getDate());
					pushDataDayListView.stopLoadMore();
					pushDataDayListView.NotRefreshAtBegin();
					PushTools.showErrorMsg(PushMainActivity.context, status);
				}
				break;
			case 3:
				// Answer from PushDayDealThread: closes any wait dialog. On status 200 it shows a
				// push or ignore toast, sets hasPush, removes the item by pushDataId from both
				// lists and rebuilds the adapter. It then reports the remaining row count and
				// lowers the shown total by one.
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				data = msg.getData();
				String message = data.getString("message");
				int status3 = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status3);
				if (status3 == 200) {
					int handleCode = data.getInt("handleCode");
					if (handleCode == 1) {
						Toast.makeText(PushMainActivity.context, "互推成功",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(PushMainActivity.context, "忽略成功",
								Toast.LENGTH_LONG).show();
					}
					// -1 is used when the message carries no pushDataId.
					long pushDataId = data.getLong("pushDataId", -1);
					settings.edit().putBoolean("hasPush", true).commit();
					int i;
					for (i = 0; i < pushTaskList.size(); ++i) {
						if (pushTaskList.get(i).getPushDataId() == pushDataId) {
							pushTaskList.remove(i);
							break;
						}
					}

					for (i = 0; i < pushDataDayList.size(); ++i) {
						if (pushDataDayList.get(i).getPushDataId() == pushDataId) {
							pushDataDayList.remove(i);
							break;
						}
					}
					pushDataDayAdapter.refresh(pushTaskList);
					pushDataDayAdapter.addData(pushDataDayList);
					pushDataDayAdapter.notifyDataSetChanged();
					
					// The callback and pushDayCount get the number of rows left in the two lists,
					// not the server count.
					if (null != onUpdatePushDayCallback) {
						onUpdatePushDayCallback
								.onUpdatePushDay(pushDataDayList.size() + pushTaskList.size());
						settings.edit().putLong("pushDayCount", pushDataDayList.size() + pushTaskList.size()).commit();	
					}
					
					setTotalValue(getTotalValue()-1);
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status3);
				}
				break;
			case 5:
				// Shows the received-push count and points from the PUBLISH_BE_PUSHED entry in
				// pushPointList; without that entry both show zero.
				data = msg.getData();
				String message5 = data.getString("message");
				int status5 = data.getInt("status", -1);
				System.out.println("message=" + message5 + " status=" + status5);
				if (status5 == 200) {
					boolean bexsit = false;
					for(int j=0;j<pushPointList.size();j++) {
						if (pushPointList.get(j).getPointType().equals("PUBLISH_BE_PUSHED")) {
							pushed_count.setText(pushPointList.get(j).getPointCount()+"次");
							pushed_point.setText(pushPointList.get(j).getPointTotal()+"分");
							bexsit = true;
							break;
						}
					}	
					if (!bexsit) {
						pushed_count.setText("0次");
						pushed_point.setText("0分");
					}
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status5);
				}
				break;
			case 6:
				// Fills the own-post panel from bundle fields, as GetMyPushedData does from its
				// reply; any result other than 1 hides the panel.
				data = msg.getData();
				String message6 = data.getString("message");
				int status6 = data.getInt("status", -1);
				int pushedCountToday = data.getInt("pushedCountToday", 0);
				String categoryCode = data.getString("categoryCode");
				System.out.println("message=" + message6 + " status=" + status6);
				if (status6 == 200) {
					if (data.getInt("result")==1) {
						my_push_data.setVisibility(View.VISIBLE);
						push_data.setText(data.getString("pushContent"));
						this_pushed_count.setText(pushedCountToday+"次");
						if (pushedCountToday!=0) {
							this_pushed_point.setVisibility(View.VISIBLE);
							this_pushed_point.setText("-"+pushedCountToday+"分");
							this_pushed_point.setVisibility(View.GONE);
						}
						else {
							this_pushed_point.setVisibility(View.GONE);
						}
						category_text.setText(getCategoryName(categoryCode));
					}	
					else {
						my_push_data.setVisibility(View.GONE);
					}
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status6);
				}
				break;
			case 7:
				// Stores pointTotal in the push preferences and shows it: a total of 120 gets the
				// main colour, while 0 or a negative total gets red. The activity check keeps
				// getResources from being called on a detached fragment.
				data = msg.getData();
				String message7 = data.getString("message");
				int status7 = data.getInt("status", -1);
				System.out.println("-----------point-------------message=" + message7 + " status=" + status7);
				if (status7 == 200) {
					long pointTotal = data.getLong("pointTotal");
					if (null != getActivity()) {
						SharedPreferences sp = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
						sp.edit().putLong("pointTotal", pointTotal).commit();
						
						user_point.setText(pointTotal+"分");
						if (pointTotal>0) {
							user_point.setTextColor(getResources().getColor(R.color.pushmaincolor));
						}
						else {
							user_point.setTextColor(getResources().getColor(R.color.red));
						}
					}
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status7);
				}
				break;
			}
		}
	};
	
	/** 静态内部线程类,持有Fragment弱引用 */
	private static class GetPushDataDayThread extends java.lang.Thread {
		/**
		 * A weak reference, so a thread still waiting on the network does not keep a closed
		 * fragment alive; once the fragment is collected, run only logs.
		 */
		WeakReference<FragmentFriendPush> mThreadActivityRef;
		int page,size;
		boolean bLoad = false;

		public GetPushDataDayThread(FragmentFriendPush activity,int page,int size,boolean bLoad) {
			mThreadActivityRef = new WeakReference<FragmentFriendPush>(activity);
			this.page = page;
			this.size = size;
			this.bLoad = bLoad;
		}

		@Override
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
			}
			else if (mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doGetPushDataDayThread(page,size,bLoad);
			}
			else {
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}

}
