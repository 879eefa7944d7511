/*
 * Shows a paged, pull-to-refresh feed of shared posts in a fragment, with a banner above it that
 * can rotate on its own and a button that shares an invite through WeChat. Pages are fetched on
 * worker threads by doGetPushDataDayThread. It posts each parsed page to mHandler, so
 * pushDataDayList, the list given to the adapter, is changed on the handler's thread, and the
 * message's result code then resets or advances the page counter. Poster names and images come
 * from a small first-in-first-out cache filled by synchronous lookups. Other threads fetch points
 * and statistics and report through the same handler with other message codes. The banner loads
 * asynchronously and is advanced by a sleeping thread that onDestroyView interrupts.
 */
package com.jalrito.push.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.CategoryData;
import com.jalrito.push.CategoryManager;
import com.jalrito.push.R;
import com.jalrito.push.adapter.AdvertPagerAdapter;
import com.jalrito.push.adapter.CryOutDayAdapter;
import com.jalrito.push.model.AdvertImgInfo;
import com.jalrito.push.model.CryOutDataInfo;
import com.jalrito.push.model.PushPointInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.view.WorkingWaitDialog;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCryOutSquare extends FragmentBase {

	private CryOutDayAdapter cryOutDayAdapter;
	private SharedPreferences settings;
	private DisplayImageOptions options;
	private GetPushDataDayThread getPushDataDayThread;
	/**
	 * The list handed to the adapter in init. doGetPushDataDayThread changes it only inside a
	 * runnable posted to mHandler; the handler's what-3 branch and refreshPush edit it in place.
	 */
	private List<CryOutDataInfo> pushDataDayList = new ArrayList<CryOutDataInfo>();
	/**
	 * Last page number merged into pushDataDayList. Load-more asks for this plus one; result code
	 * 4 in the handler increments it and result code 3 resets it to 1.
	 */
	private int pushDataDayPage = 1;
	/**
	 * Page size sent with every list request.
	 */
	private int size = 10;
	/**
	 * Becomes true on the first onActivityCreated, so re-creating the view of the same fragment
	 * instance skips the automatic refresh.
	 */
	private boolean isLoad = false;
	private XListView pushDataDayListView;
	private String refreshDate = "";
	private LinearLayout  push_friend_notice;
	private TextView push_friend;
	private List<PushPointInfo> pushPointList = new ArrayList<PushPointInfo>();
	private String userCode = "";
	private String userId = "";
	private String token = "";
	/**
	 * Index into the category title array; -1 means list requests carry no category filter.
	 */
	private int categoryPosition = -1;
	/**
	 * Poster info kept by getSimpleUserInfo in insertion order, so index 0 is the oldest entry and
	 * the first one evicted.
	 */
	private ArrayList<SimpleUserInfo> cacheList = new ArrayList<FragmentCryOutSquare.SimpleUserInfo>();
	private IWXAPI wxApi;
	/**
	 * Eviction threshold, compared with the cache size as read before the lookup.
	 */
	private static final int CACHE_MAX_NUM = 50;
	private View rootView;
	private WorkingWaitDialog workingWaitDialog;
	private static final int CRYOUTFRIEND_REQUEST_CODE = 13;
	public RelativeLayout errorItem;
	public TextView errorText;
	
	@Override
	public void loadData() {
		// The list view is assigned only in initComponent, which starts these same three threads
		// once itself. This guard keeps loadData from starting them before that has happened.
		if(pushDataDayListView != null) {
			new GetMyPushedDataThread().start();
			new GetMyPushDataTotalThread().start();
			new GetPointThread().start();
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only logs whether a nested saved-state bundle is present; the returned flag is ignored
		// here.
		restoreStateFromArguments();

		// instance
		settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
		// These values feed init, where userId goes to the adapter, and every request below, so
		// they must be read before init and initComponent. Missing keys become empty strings.
		userCode = settings.getString("userCode", "");
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		// Uses a placeholder for empty or failed image URIs, rounds the corners of loaded images
		// with a 20-pixel radius, and caches images in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.logo_green)
				.showImageOnFail(R.drawable.logo_green)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		
		// The adapter must exist before initComponent attaches it to the list view.
		init();
		
		String[] cateArry = getActivity().getResources().getStringArray(R.array.category_title_array);
		if(cateArry != null) {
			// When a category was already chosen, the position moves to the last title in the
			// array; a position of -1 stays unfiltered.
			if(categoryPosition > -1) {
				categoryPosition = cateArry.length - 1;
			}
		}
		
		initComponent();
		// On first creation this stamps the refresh time, attaches an empty batch and starts the
		// list's pull-to-refresh. On a later re-creation of the view, the list is told not to
		// refresh at start.
		if (!isLoad) {
			isLoad = true;
			refreshDate = getDate();
			pushDataDayListView.setRefreshTime(refreshDate);

			List<CryOutDataInfo> list = new ArrayList<CryOutDataInfo>();
			cryOutDayAdapter.addData(list);
			cryOutDayAdapter.notifyDataSetChanged();

			pushDataDayListView.startRefresh();
		} else {
			pushDataDayListView.NotRefreshAtBegin();
		}
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept across view re-creations. A view can have only one parent, so
		// it is detached from any earlier container before it is returned; adding it again while
		// still attached would throw IllegalStateException.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_cry_out_square, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		return rootView;
	}
	
	
	private void init() {
		// Built with the activity's static context instead of getActivity(), and given
		// pushDataDayList and the image options prepared earlier.
		cryOutDayAdapter = new CryOutDayAdapter(PushMainActivity.context,
				pushDataDayList, options,userId);
	}

	private void initComponent() {
		// Needs getView(), so it can only run once onCreateView has returned the root view; that
		// is why onActivityCreated calls it.
		errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		
		pushDataDayListView = (XListView) getView().findViewById(R.id.cry_out_listview);
		pushDataDayListView.setAdapter(cryOutDayAdapter);
		pushDataDayListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		pushDataDayListView.setPullLoadEnable(new MyIXListViewLoadMore());

		pushDataDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PushMainActivity.context, CryOutDetailActivity.class);
				// List positions are one ahead of adapter indices, so position 1 opens adapter
				// item 0. Every extra comes from that same item, and the detail screen is started
				// under CRYOUTFRIEND_REQUEST_CODE.
				intent.putExtra("pushDataImgId",cryOutDayAdapter.getItem(position-1).getPushDataImgId());
				intent.putExtra("pushDataImgUrl",cryOutDayAdapter.getItem(position-1).getPushDataImg());
				intent.putExtra("pushData",cryOutDayAdapter.getItem(position-1).getPushData());
				intent.putExtra("pushDataId",cryOutDayAdapter.getItem(position-1).getPushDataId());
				intent.putExtra("pushUserName",cryOutDayAdapter.getItem(position-1).getUserName());
				intent.putExtra("pushUserImg",cryOutDayAdapter.getItem(position-1).getUserImg());
				intent.putExtra("pushUserPoint",cryOutDayAdapter.getItem(position-1).getPushUserPoint());
				intent.putExtra("pushUserId",cryOutDayAdapter.getItem(position-1).getPushUserId());
				intent.putExtra("friendStatus",cryOutDayAdapter.getItem(position-1).getFriendStatus());
				
				startActivityForResult(intent, CRYOUTFRIEND_REQUEST_CODE);
			}
		});
		push_friend_notice = (LinearLayout) getView().findViewById(R.id.push_friend_notice);
		push_friend = (TextView) getView().findViewById(R.id.push_friend);
		push_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				System.out.println("------push_friend------");
				// Builds a plain-text share message with the user's code and invite URL and sends
				// it through the WeChat SDK. A new API object is created on each click, and the
				// current time in milliseconds is the request's transaction id.
				wxApi = WXAPIFactory.createWXAPI(getActivity(),"YOUR_WECHAT_APP_ID");
				WXTextObject wXTextObject = new WXTextObject();
				wXTextObject.text = "微宇宙很不错，我的微宇宙号："+userCode+"，一键互推，我省事你也省事，效率提升太多了，记得邀请码填我的微宇宙号哦！（"+PushTools.inviteUrl(userCode)+"）";
				WXMediaMessage wXMediaMessage = new WXMediaMessage();
				wXMediaMessage.mediaObject = wXTextObject;
				wXMediaMessage.description = "微宇宙";
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = wXMediaMessage;
				
				wxApi.sendReq(req);
			}
		});
		// The banner starts hidden; only GetAdvertImg shows it, after a response with a positive
		// count.
		advertimg_layout=(RelativeLayout) getView().findViewById(R.id.advertimg_layout);
		advertimg_layout.setVisibility(View.GONE);
		group = (ViewGroup) getView().findViewById(R.id.viewGroup);
		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		GetAdvertImg();
		
		// These three requests also run from loadData. Their results reach mHandler as what codes
		// 6, 7 and 5.
		new GetMyPushedDataThread().start();
		new GetMyPushDataTotalThread().start();
		new GetPointThread().start();
	}

	/**
	 * Returns the cached entry when the id matches. Otherwise it posts userId and friendId and, on
	 * status 200, fills the entry and caches it. On a null response, another status or a JSON
	 * error, it returns a fresh object with null name and image and pushUserId 0, and caches
	 * nothing, so the next call for that id asks the server again.
	 */
	private SimpleUserInfo getSimpleUserInfo(long pushUserId) {
		SimpleUserInfo simpleInfo = new SimpleUserInfo();
		if (cacheList != null) {
			int size = cacheList.size();
			for (int i = 0; i < size; i++) {
				if (pushUserId == cacheList.get(i).pushUserId) {
					simpleInfo = cacheList.get(i);
					return simpleInfo;
				}
			}
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				param.put("friendId", pushUserId);
				JSONObject result = PushTools.HttpPost(PushTools.getSimpleUserInfoUrl(token), param);
				if (result != null && result.getInt("status") == 200) {
					String nickName = result.getString("name");
					simpleInfo.nickName = nickName;
					simpleInfo.pushUserId = pushUserId;
					simpleInfo.userImg = result.getString("imageUrl");
					// Because size is read before the lookup, the list grows to 51 entries. After
					// that, each new entry first drops the oldest at index 0. Example: with 51
					// entries, size 51 is above 50, so one entry is removed and one added, and the
					// count stays at 51.
					if (size <= CACHE_MAX_NUM) {
						cacheList.add(simpleInfo);
					} else {
						cacheList.remove(0);
						cacheList.add(simpleInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return simpleInfo;
	}

	/**
	 * Cache entry. It is a non-static inner class, so each instance also holds a reference to the
	 * fragment.
	 */
	private class SimpleUserInfo {
		public long pushUserId;
		public String nickName;
		public String userImg;
	}

	/**
	 * Static, so it holds no implicit fragment reference. It reaches the fragment through a
	 * WeakReference; if the fragment has already been garbage-collected, run only logs.
	 */
	private static class GetPushDataDayThread extends Thread {
		int page;
		int size;
        WeakReference<FragmentCryOutSquare> mThreadActivityRef;
        boolean bLoad = false;

        public GetPushDataDayThread(FragmentCryOutSquare activity,int page, int size,boolean bLoad) {
        	mThreadActivityRef = new WeakReference<FragmentCryOutSquare>(activity);
			this.page = page;
			this.size = size;
			this.bLoad = bLoad;
		}

		@Override
		public void run() {
			if(mThreadActivityRef == null){
				   System.out.println("--------mThreadActivityRef null----------");
				  }else if(mThreadActivityRef.get() != null){
					  mThreadActivityRef.get().doGetPushDataDayThread(page,size,bLoad);
				  }else {
						   System.out.println("--------mThreadActivityRef null   2----------");
						  }
		}
	}

	/**
	 * Runs on the worker thread started by GetPushDataDayThread. bLoad true appends the fetched
	 * page; false replaces the whole list.
	 */
	private void doGetPushDataDayThread(int page, int size,boolean bLoad) {
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			
			// add category
			CategoryManager cm = CategoryManager.getInstance();
			ArrayList<CategoryData> cateList = cm.getCategoryList();
			String[] cateArry = PushMainActivity.context.getResources().getStringArray(R.array.category_title_array);
			// The category filter is sent only when a category is chosen and its title differs
			// from the literal compared below. Titles are matched to CategoryManager entries by
			// name, ignoring case; when no name matches, no categoryCode is sent.
			if(categoryPosition > -1) {
				if(!"全部".equals(cateArry[categoryPosition])) {
					String categoryCode = "";
					for(int i = 0; i < cateList.size(); i++) {
						CategoryData temp = cateList.get(i);
						if(temp.categoryName.equalsIgnoreCase(cateArry[categoryPosition])) {
							categoryCode = temp.categoryCode;
							break;
						}
					}
					if(!TextUtils.isEmpty(categoryCode)) {
						param.put("categoryCode", categoryCode);
					}
				}
			}

			JSONObject result = PushTools.HttpPost(PushTools.getCryOutListUrl(token), param);
			if (result != null) {

				int status = result.getInt("status");
				if (status == 200) {

					long count = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					List<CryOutDataInfo> pushDataTempList = new ArrayList<CryOutDataInfo>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject pushDataJson = (JSONObject) list.get(i);
						CryOutDataInfo pushDataDayInfo = new CryOutDataInfo();
						pushDataDayInfo.setPushDataId(pushDataJson.getLong("id"));
						pushDataDayInfo.setPushData(pushDataJson.getString("pushContent"));
						pushDataDayInfo.setPushUserId(pushDataJson.getLong("pushUserId"));
						// Resolves the name and image for each item, which can cost one extra
						// request for each poster not yet cached.
						SimpleUserInfo simpleInfo = getSimpleUserInfo(pushDataDayInfo.getPushUserId());
						pushDataDayInfo.setUserName(simpleInfo.nickName);
						pushDataDayInfo.setUserImg(simpleInfo.userImg);
						pushDataDayInfo.setCreateTime(pushDataJson.getString("createTime"));
						pushDataDayInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
						pushDataDayInfo.setPushUserPoint(pushDataJson.getLong("pushUserPoint"));
						pushDataDayInfo.setFriendStatus(pushDataJson.getInt("friendStatus"));
						pushDataDayInfo.setCategoryName(pushDataJson.getString("categoryName"));
						pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+ pushDataDayInfo.getPushDataImgId()));
						pushDataTempList.add(pushDataDayInfo);
					}
					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();
				
					data.putLong("count", count);
					// setTotalValue runs here on the worker thread and again in the handler with
					// the same count.
					setTotalValue(count);
					// Result 4 marks a load-more page and 3 a refresh; the handler uses it to
					// advance or reset pushDataDayPage.
					if(bLoad){
						data.putInt("result", 4);
					}else{
						data.putInt("result", 3);
					}
					data.putInt("status", status);
					msg.setData(data);
					final Message listMsg = msg;
					final boolean append = bLoad;
					final List<CryOutDataInfo> pageList = pushDataTempList;
					// The list is changed inside this runnable, so the change happens on the
					// handler's thread. dispatchMessage then calls handleMessage directly in the
					// same step, so the adapter is re-bound right after the list changes, with no
					// second queued message.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(append){
								pushDataDayList.addAll(pageList);
							}else{
								pushDataDayList.clear();
								pushDataDayList.addAll(pageList);
							}
							mHandler.dispatchMessage(listMsg);
						}
					});
					// Returning here skips the failure message built below.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
		// Reached on a null response, a non-200 status or a JSON error. The bundle carries no
		// status, so handleMessage reads 0 for it and takes its else branch, which stops both the
		// refresh and load-more indicators.
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("result", 1);
		data.putLong("count", 0);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * Asynchronous variant of the list load, using FinalHttp with 3 retries and a 15-second
	 * timeout. Its callbacks update the list, page counter, empty-state notice and indicators
	 * themselves instead of going through mHandler. Poster info comes from UserUtils.getUser first
	 * and falls back to getSimpleUserInfo.
	 */
	private void GetCryOutList(int page, int size,final boolean bLoad) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(15000);
			fh.post(PushTools.getCryOutListUrl(token),new StringEntity(
					param.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(
											t.toString());
									int status = result.getInt("status");
									if (status == 200) {
										long count = result.getLong("count");
										JSONArray list = result.getJSONArray("list");
										List<CryOutDataInfo> pushDataTempList = new ArrayList<CryOutDataInfo>();
										for (int i = 0; i <list.length(); i++) {
											JSONObject pushDataJson = (JSONObject) list.get(i);
											CryOutDataInfo pushDataDayInfo = new CryOutDataInfo();
											pushDataDayInfo.setPushDataId(pushDataJson.getLong("id"));
											pushDataDayInfo.setPushData(pushDataJson.getString("pushContent"));
											pushDataDayInfo.setPushUserId(pushDataJson.getLong("pushUserId"));
											User user = UserUtils.getUser(String.valueOf(pushDataDayInfo.getPushUserId()));
											if(user == null) {
												SimpleUserInfo simpleInfo = getSimpleUserInfo(pushDataDayInfo.getPushUserId());
												pushDataDayInfo.setUserName(simpleInfo.nickName);
												pushDataDayInfo.setUserImg(simpleInfo.userImg);
											} else {
												pushDataDayInfo.setUserName(user.getUserName());
												pushDataDayInfo.setUserImg(user.getUserImg());
											}

											pushDataDayInfo.setCreateTime(pushDataJson.getString("createTime"));
											pushDataDayInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
											pushDataDayInfo.setPushUserPoint(pushDataJson.getLong("pushUserPoint"));
											pushDataDayInfo.setFriendStatus(pushDataJson.getInt("friendStatus"));
											pushDataDayInfo.setCategoryName(pushDataJson.getString("categoryName"));
											pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+ pushDataDayInfo
																.getPushDataImgId()));
											pushDataTempList.add(pushDataDayInfo);
										}
										// bLoad true appends the page and advances the counter;
										// false replaces the list and resets the counter to 1.
										if(bLoad){
											pushDataDayPage++;
											pushDataDayList.addAll(pushDataTempList);
										}else{
											pushDataDayPage = 1;
											pushDataDayList.clear();
											pushDataDayList.addAll(pushDataTempList);
										}
										// The invite notice shows only when the server reports a
										// total count of zero.
										if(count > 0)
											push_friend_notice.setVisibility(View.GONE);
										else
											push_friend_notice.setVisibility(View.VISIBLE);
										cryOutDayAdapter.refresh(pushDataDayList);
										cryOutDayAdapter.notifyDataSetChanged();
										setTotalValue(count);
									}
									// Runs for any parsed status, not only 200, so the indicators
									// stop either way.
									pushDataDayListView.stopRefresh(getDate());
									pushDataDayListView.stopLoadMore();
									pushDataDayListView.NotRefreshAtBegin();
									
								} catch (JSONException e) {
									e.printStackTrace();
									pushDataDayListView.stopRefresh(getDate());
									pushDataDayListView.stopLoadMore();
									pushDataDayListView.NotRefreshAtBegin();
									
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							pushDataDayListView.stopRefresh(getDate());
							pushDataDayListView.stopLoadMore();
							pushDataDayListView.NotRefreshAtBegin();
						}

					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			pushDataDayListView.stopRefresh(getDate());
			pushDataDayListView.stopLoadMore();
			pushDataDayListView.NotRefreshAtBegin();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			pushDataDayListView.stopRefresh(getDate());
			pushDataDayListView.stopLoadMore();
			pushDataDayListView.NotRefreshAtBegin();
		}
	}

	/**
	 * Formats the current time as month, day, hour and minute in the Chinese locale, for the
	 * list's last-refresh label.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		String date = sdf.format(new Date());
		return date;
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment. Worker threads report through it with what codes: 1 error toast, 2 list
	 * page, 3 handled post, 5 points, 6 own posts, 7 statistics.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			Bundle data = null;
			switch (msg.what) {
			case 1:// error
				String msgstr = msg.getData().getString("msgdata");
				if (msgstr != null) {
					Toast.makeText(PushMainActivity.context, msgstr, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:// GetPushDataDayThread
				data = msg.getData();
				int status = data.getInt("status");
				if (status == 200) {
					// The adapter is re-bound and the total set before the per-result indicator
					// handling below.
					int result = data.getInt("result", -1);
					cryOutDayAdapter.refresh(pushDataDayList);
					cryOutDayAdapter.notifyDataSetChanged();
					setTotalValue(data.getLong("count"));
					switch (result) {
					case 1:
						System.out.println("--------网络信号不佳------------");
						pushDataDayListView.stopRefresh(getDate());
						pushDataDayListView.stopLoadMore();
						pushDataDayListView.NotRefreshAtBegin();
						break;
					case 2:
						pushDataDayListView.stopLoadMore();
						break;
					case 3:
						if(data.getLong("count") > 0){
							push_friend_notice.setVisibility(View.GONE);
						}else{
							push_friend_notice.setVisibility(View.VISIBLE);
						}
						// A refresh loads page 1, so the counter restarts there.
						pushDataDayPage = 1;
						pushDataDayListView.stopRefresh(getDate());
						pushDataDayListView.NotRefreshAtBegin();
						break;
					case 4:
						pushDataDayListView.stopLoadMore();
						// Load-more fetched pushDataDayPage + 1, so the counter now matches it;
						// for example, after page 2 arrives the counter becomes 2.
						pushDataDayPage++;
						break;
					default:
						break;
					}
				} else {
					System.out.println("--------网络信号不佳------------");
					if(pushDataDayListView != null) {
						pushDataDayListView.stopRefresh(getDate());
						pushDataDayListView.stopLoadMore();
						pushDataDayListView.NotRefreshAtBegin();
						PushTools.showErrorMsg(PushMainActivity.context, status);
					}
				}
				break;
			case 3:
				// Closes and drops any wait dialog before reporting the outcome.
				if(workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				data = msg.getData();
				String message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);
				if (status == 200) {
					int handleCode = data.getInt("handleCode");
					// handleCode 1 picks one success toast; any other value picks the other.
					if(handleCode == 1) {
						Toast.makeText(PushMainActivity.context, "互推成功", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(PushMainActivity.context, "忽略成功", Toast.LENGTH_LONG).show();
					}
					// -1 is used when the bundle has no id. Only the first item with a matching id
					// is removed.
					long pushDataId = data.getLong("pushDataId", -1);
					settings.edit().putBoolean("hasPush", true).commit();
					for (int i = 0; i < pushDataDayList.size(); i++) {
						if (pushDataDayList.get(i).getPushDataId() == pushDataId) {
							pushDataDayList.remove(i);
							break;
						}
					}
					cryOutDayAdapter.refresh(pushDataDayList);
					cryOutDayAdapter.notifyDataSetChanged();
					// The remaining count goes to the callback, and is saved, only when a callback
					// is set.
					if(onUpdatePushDayCallback != null) {
						onUpdatePushDayCallback.onUpdatePushDay(pushDataDayList.size());
						settings.edit().putLong("pushDayCount", pushDataDayList.size()).commit();
					}
					
					// The shown total drops by one for each handled post, without asking the
					// server.
					setTotalValue(getTotalValue()-1);
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status);
				}
				break;
			case 5:
				data = msg.getData();
				message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);
				if (status == 200) {
					// Reads pushPointList, which GetPointThread replaced on its worker thread
					// before sending this message.
					int position = -1;
					for (int i = 0; i < pushPointList.size(); i++) {
						if (pushPointList.get(i).getPointType()
								.equals("PUBLISH_BE_PUSHED")) {
							position = i;
							break;
						}
					}
				}else{
					PushTools.showErrorMsg(PushMainActivity.context, status);
				}
				break;

			case 6:
				data = msg.getData();
				message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);
				if (status == 200) {
					int result = data.getInt("result");
				} else {
					PushTools.showErrorMsg(PushMainActivity.context, status);
				}

				break;
			case 7:
				data = msg.getData();
				message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println("-----------point-------------message=" + message + " status=" + status);
				if (status == 200) {
					long pointTotal = data.getLong("pointTotal");
					// pointTotal is saved only while the fragment is attached, because
					// getActivity() returns null otherwise.
					if(getActivity() != null) {
						SharedPreferences settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
						settings.edit().putLong("pointTotal", pointTotal).commit();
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
	  * Returns true when the arguments hold a nested bundle under the fixed key; nothing is read
	  * from that bundle.
	  */
	 private boolean restoreStateFromArguments() {
		    Bundle b = getArguments();
		    if (b != null) {
		    	Bundle savedState = b.getBundle("internalSavedViewState8954201239547");
		    	if (savedState != null) {
	    			Log.e("test", "restoreStateFromArguments");

		    		return true;
		    	}
		    }
		    return false;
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
			 // The interrupt ends the banner thread's sleep and its loop, so no more pager ticks
			 // reach the destroyed views.
			 if (advertThread != null) {
				 advertThread.interrupt();
				 advertThread = null;
			 }

	  }

	 
	/**
	 * Pull-to-refresh always asks for page 1 and replaces the list.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {
		@Override
		public void onRefresh() {
			getPushDataDayThread = new GetPushDataDayThread(FragmentCryOutSquare.this,1, size,false);
			getPushDataDayThread.start();
		}
	}

	class MyIXListViewLoadMore implements IXListViewLoadMore {
		@Override
		public void onLoadMore() {
			// Asks for the page after the last merged one; the counter itself advances only when
			// the handler receives result 4.
			getPushDataDayThread = new GetPushDataDayThread(FragmentCryOutSquare.this,pushDataDayPage + 1,size,true);
			getPushDataDayThread.start();
		}
	}

	/**
	 * On status 200 it replaces pushPointList with the parsed entries, unless the response list is
	 * empty, and sends what 5 with result 1 or 0. Any failure sends result -1 with the last status
	 * read, or -1 if no status was read.
	 */
	private class GetPointThread extends Thread {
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
							JSONObject friendRequestJson = (JSONObject) list.get(i);
							PushPointInfo pushPointInfo = new PushPointInfo();
							pushPointInfo.setPointType(friendRequestJson.getString("pointType"));
							pushPointInfo.setPointName(friendRequestJson.getString("pointName"));
							pushPointInfo.setPointSingle(friendRequestJson.getLong("pointSingle"));
							pushPointInfo.setPointTotal(friendRequestJson.getLong("pointTotal"));
							pushPointInfo.setPointCount(friendRequestJson.getLong("pointCount"));
							pointTempList.add(pushPointInfo);
						}
						Message msg = new Message();
						msg.what = 5;
						Bundle data = new Bundle();
						data.putInt("status", status);
						if (pointTempList.isEmpty()) {
							data.putInt("result", 0);
						} else {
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
	 * Sends exactly one what-7 message. friendTotal and pointTotal stay 0 unless a 200 response is
	 * parsed, status is -1 when none was read, and todayPushTotal and pushTotal are always sent as
	 * 0.
	 */
	private class GetMyPushDataTotalThread extends Thread {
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
			System.out.println("-------------------point status=" + status);
			data.putString("message", message);
			data.putInt("todayPushTotal", todayPushTotal);
			data.putInt("pushTotal", pushTotal);
			data.putInt("friendTotal", friendTotal);
			data.putLong("pointTotal", pointTotal);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends what 6 with result 1 and the first post's content when the list is non-empty, result 0
	 * when it is empty, and result -1 on any failure. The loop returns after its first item.
	 */
	private class GetMyPushedDataThread extends Thread {
		@Override
		public void run() {
			int status = -1;
			
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject result = PushTools.HttpPost(PushTools.mypushedDataUrl(), param);
				if (result != null) {
					status = result.getInt("status");
					if (status == 200) {
						JSONArray list = result.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject friendRequestJson = (JSONObject) list.get(i);
							Message msg = new Message();
							msg.what = 6;
							Bundle data = new Bundle();
							data.putInt("status", status);
							data.putInt("result", 1);
							data.putString("pushContent",friendRequestJson.getString("pushContent"));
							msg.setData(data);
							mHandler.sendMessage(msg);
							return;
						}
						Message msg = new Message();
						msg.what = 6;
						Bundle data = new Bundle();
						data.putInt("status", status);
						data.putInt("result", 0);
						msg.setData(data);
						mHandler.sendMessage(msg);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 6;
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putInt("result", -1);
			msg.setData(data);
			mHandler.sendMessage(msg);

		}
	}
	
	/**
	 * Stores the new category index and starts a page-1 load that replaces the current list;
	 * doGetPushDataDayThread reads categoryPosition from its worker thread.
	 */
	public void setCategory(int category) {
		categoryPosition = category;
		getPushDataDayThread = new GetPushDataDayThread(this,1, size,false);
		getPushDataDayThread.start();
	}
	
	
	//广告条
	
	private RelativeLayout advertimg_layout;
	private ViewPager viewPager;
	private ImageView[] tips;
	private List<AdvertImgInfo> advertImgList;
	private ViewGroup group;
	/**
	 * Set when a two-image response was doubled to four pages, so the indicator maps pages with
	 * modulo 2 instead of the list size.
	 */
	private boolean bTwopic = false;
	/**
	 * Current pager index, started far from 0 so the carousel can also scroll backwards. The
	 * auto-scroll handler increments it on the main thread.
	 */
	int position = 50000;
	/**
	 * Written by the pager's touch listener on the main thread and read by the auto-scroll thread,
	 * hence volatile. While it is true, the loop skips its ticks.
	 */
	private volatile boolean isTouched = false;
	/**
	 * The auto-scroll loop; starting a new one interrupts the previous one first.
	 */
	private Thread advertThread;
	/**
	 * Runs on the main thread. Each auto-scroll tick advances the index by one and moves the pager
	 * there.
	 */
	private Handler mPagerHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			position++;
			viewPager.setCurrentItem(position);
		}
	};
	/**
	 * 获取广告图片
	 */
	private void GetAdvertImg(){
		// Requests banner images asynchronously. The layout is hidden on a request or JSON failure
		// and on a zero count; on a non-200 status it stays as initComponent left it.
		try {
					JSONObject params = new JSONObject();
					params.put("userId", userId);
					
					FinalHttp fh = new FinalHttp(); 
					fh.configRequestExecutionRetryCount(3); 
					fh.configTimeout(15000); 
					System.out.println("---------------------get advert=" + PushTools.getAdvertImgUrl(token));
					 fh.post(PushTools.getAdvertImgUrl(token),new StringEntity(params.toString(), "UTF-8"),"application/json", new AjaxCallBack<Object>() {
						 @Override
						public void onSuccess(Object t) {
							System.out.println("---------------------get advert onSuccess");
							if (t != null && !t.toString().equals("")) {
								System.out.println("---------------------get advert onSuccess=" + t.toString());
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									int status = result.getInt("status");
									if (status == 200) {
										long count = result.getLong("count");
										JSONArray list = result.getJSONArray("list");
										// Only a positive count builds and shows the banner; a
										// zero count hides it.
										if(count>0){
										advertImgList = new ArrayList<AdvertImgInfo>();
										for(int i = 0; i < list.length(); i++){
											JSONObject json = (JSONObject) list.get(i);
											AdvertImgInfo advertImgInfo = new AdvertImgInfo(
													json.getString("adImageUrl"), 
													json.getString("adRedirectUrl"));
											advertImgList.add(advertImgInfo);
										}
										group.removeAllViews();
										// One indicator dot per image, built before any
										// duplication, so tips keeps two entries when a pair is
										// later doubled.
										tips = new ImageView[advertImgList.size()];
										for (int i = 0; i < tips.length; i++) {
											ImageView imageView = new ImageView(getActivity());
											imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
											tips[i] = imageView;
											// The first dot gets the drawable used for the
											// selected page and the rest get the other one,
											// matching the starting page chosen below.
											if (i == 0) {
												tips[i].setBackgroundResource(R.drawable.icon_jw_face_index_nor);
											} else {
												tips[i].setBackgroundResource(R.drawable.icon_jw_face_index_prs);
											}
											LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
													ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
											layoutParams.leftMargin = 5;
											layoutParams.rightMargin = 5;
											group.addView(imageView, layoutParams);
										}
										// 只有两张图时各复制一份
										if(advertImgList.size()==2){
											bTwopic=true;
											AdvertImgInfo advertImgInfo3 = new AdvertImgInfo(advertImgList.get(0).imgUrl,advertImgList.get(0).detailUrl);
											advertImgList.add(advertImgInfo3);
											AdvertImgInfo advertImgInfo4 = new AdvertImgInfo(advertImgList.get(1).imgUrl,advertImgList.get(1).detailUrl);
											advertImgList.add(advertImgInfo4);
										}
										AdvertPagerAdapter adapter = new AdvertPagerAdapter(getActivity(),advertImgList);
										viewPager.setAdapter(adapter);
										// 少于2张时不滑动，特殊处理
										if(advertImgList.size()<2){
											viewPager.setCurrentItem(position);
										}else{
											position = 100 * advertImgList.size();
											viewPager.setCurrentItem(position);
										}
										
										viewPager.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View arg0, MotionEvent event) {
												// Down and move pause auto-scroll and up resumes it.
												// Returning false still lets the pager handle the
												// swipe.
												switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
												case MotionEvent.ACTION_MOVE:
													isTouched = true;
													break;
												case MotionEvent.ACTION_UP:
													isTouched = false;
												}
												return false;
											}
										});
										viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
											@Override
											public void onPageSelected(int arg0) {
												// With a doubled pair, page 401 maps to dot 401 % 2
												// = 1, the second image. With three images, page 301
												// maps to dot 1 in the same way.
												if (advertImgList.size() > 1) {
													/** 设置图片滚动指示记录 */
													position = arg0;
													/* 取当前的位置求模来实现滚动 */
													int selectItems = position % advertImgList.size();
													if (bTwopic) {
														selectItems = position % 2;
													}
													for (int i = 0; i < tips.length; i++) {
														if (i == selectItems) {
															tips[i].setBackgroundResource(R.drawable.icon_jw_face_index_nor);
														} else {
															tips[i].setBackgroundResource(R.drawable.icon_jw_face_index_prs);
														}
													}
												}
											}

											@Override
											public void onPageScrolled(int arg0, float arg1,int arg2) {
											}

											@Override
											public void onPageScrollStateChanged(int arg0) {
											}
										});
										if(advertImgList.size()>1){
										// Started only when there are at least two pages to
										// rotate. The loop ends when the thread is interrupted,
										// which happens when the view is destroyed.
										if (advertThread != null) {
											advertThread.interrupt();
										}
										// Every 3500 ms, unless the pager is being touched, this
										// posts a tick that mPagerHandler turns into a one-page
										// advance.
										advertThread = new Thread(new Runnable() {
											@Override
											public void run() {
												// 在run中执行耗时操作，然后在在UI主线程中进行更新
												while (true) {
													if (!isTouched) {// 如果用户不是一直触摸着就更新
														/**发消息通知主线刷新UI*/
														mPagerHandler.sendEmptyMessage(0);
													}
													try {
														Thread.sleep(3500);
													} catch (InterruptedException e) {
														return;
													}
												}
											}
										});
										advertThread.start();
										}
										// Shown for any positive count, including a single image
										// that never rotates.
										advertimg_layout.setVisibility(View.VISIBLE);
										}else{
											advertimg_layout.setVisibility(View.GONE);
										}
									}
								}catch (JSONException e) {
									e.printStackTrace();
									advertimg_layout.setVisibility(View.GONE);
								}
								
							}
						}
						 @Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							advertimg_layout.setVisibility(View.GONE);
						}
					 });
		} catch (JSONException e1) {
			e1.printStackTrace();
			advertimg_layout.setVisibility(View.GONE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			advertimg_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks every post by that user as befriended with status 1, not only one post, then re-binds
	 * the adapter.
	 */
	public void refreshPush(long friendId) {
		System.out.println("-----添加好友后更新列表数据-------");
		for(int i = 0; i < pushDataDayList.size(); i++) {
			if(pushDataDayList.get(i).getPushUserId() == friendId) {
				pushDataDayList.get(i).setFriendStatus(1);
			}
		}
		cryOutDayAdapter.refresh(pushDataDayList);
		cryOutDayAdapter.notifyDataSetChanged();
	}

	
}
