/*
 * Shows a paged, pull-to-refresh list of the users who pushed one help-push task, which is passed
 * in as a parcelable extra. Refresh and load-more each start a worker thread that posts the task
 * id, page and page size, and builds HelpPushUserInfo rows from the reply. Names and images come
 * from UserUtils when it knows the user; otherwise a small cache backed by a second request
 * supplies them. The worker first posts a Runnable that updates the shared row list on the main
 * thread, then sends a message with code 2. That message refreshes the adapter, stops the list's
 * refresh or load indicators and advances or resets the page counter.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import com.jalrito.push.R;
import com.jalrito.push.adapter.HelpPushUserAdapter;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.model.HelpPushUserInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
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

public class HelpPushListActivity extends Activity {

	private ImageView back;
	private HelpPushInfo helpPushInfo;
	private HelpPushListThread helpPushListThread;
	private XListView help_push_listview;

	private HelpPushUserAdapter helpPushUserAdapter;
	private List<HelpPushUserInfo> helpPushUserList = new ArrayList<HelpPushUserInfo>();

	/**
	 * Last page successfully loaded; load-more requests helpPushUserPage + 1 and only a successful
	 * reply advances it, e.g. 1 → request 2 → 2.
	 */
	private int helpPushUserPage = 1;
	private int size = 50;
	private boolean isLoad = false;
	private String refreshDate = "";
	private SharedPreferences settings;
	private String userId = "";
	private String token = "";

	/**
	 * Runs on the main thread; every message carries a status, and a result whose value picks how
	 * the list indicators are stopped.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 获取推动详情列表
			case 2:
				Bundle data = msg.getData();
				int status = data.getInt("status");
				if (status == 200) {
					int result = data.getInt("result", -1);
					// The adapter is refreshed for every status-200 message, including result 1.
					helpPushUserAdapter.refresh(helpPushUserList);
					helpPushUserAdapter.notifyDataSetChanged();
					switch (result) {
					case 1:
						System.out.println("--------网络信号不佳------------");
						help_push_listview.stopRefresh(getDate());
						help_push_listview.stopLoadMore();
						help_push_listview.NotRefreshAtBegin();
						break;
					case 2:
						help_push_listview.stopLoadMore();

						break;
					case 3:
						// A successful refresh fetched page 1, so paging restarts from there.
						helpPushUserPage = 1;
						help_push_listview.stopRefresh(getDate());
						help_push_listview.NotRefreshAtBegin();
						break;
					case 4:
						help_push_listview.stopLoadMore();
						// Only a successful load-more advances the page, so a failed one retries
						// the same page next time.
						helpPushUserPage = helpPushUserPage + 1;
						break;
					}
				} else {
					// Status is -1 when there was no reply or the JSON could not be read;
					// otherwise it is the server's status code.
					help_push_listview.stopRefresh(getDate());
					help_push_listview.stopLoadMore();
					help_push_listview.NotRefreshAtBegin();
					PushTools.showErrorMsg(HelpPushListActivity.this, status);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_push_list);
		Bundle bundle = new Bundle();
		// Requires the launching Intent to carry extras holding a "HelpPushInfo" parcelable.
		helpPushInfo = getIntent().getExtras().getParcelable("HelpPushInfo");
		settings = getSharedPreferences("push", Context.MODE_PRIVATE); // 实例化SharedPreferences对象
		// Both values default to empty strings when nothing has been saved under the "push"
		// preferences.
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		helpPushUserAdapter = new HelpPushUserAdapter(
				HelpPushListActivity.this, helpPushUserList);
		help_push_listview = (XListView) findViewById(R.id.help_push_listview);
		help_push_listview.setAdapter(helpPushUserAdapter);
		help_push_listview.setPullRefreshEnable(new MyIXListViewRefreshListener());
		help_push_listview.setPullLoadEnable(new MyIXListViewLoadMore());

		help_push_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});

		// isLoad is false for every new instance, so creation always takes this branch and starts
		// a refresh labelled with the current time.
		if (!isLoad) {
			isLoad = true;
			refreshDate = getDate();
			help_push_listview.setRefreshTime(refreshDate);
			help_push_listview.startRefresh();
		} else {
			help_push_listview.NotRefreshAtBegin();
		}

	}

	public String getDate() {
		// Formats the current time as month, day, hour and minute for the list's refresh label.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		return sdf.format(new java.util.Date());
	}

	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			// A refresh always asks for page 1 and replaces the rows.
			helpPushListThread = new HelpPushListThread(
					HelpPushListActivity.this, 1, size, false);
			helpPushListThread.start();

		}
	}

	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {

			// A load-more asks for the page after the last loaded one and appends the rows.
			helpPushListThread = new HelpPushListThread(
					HelpPushListActivity.this, (helpPushUserPage + 1), size,
					true);
			helpPushListThread.start();

		}

	}

	/**
	 * Static with a weak reference, so a pending request does not keep a finished activity from
	 * being collected.
	 */
	private static class HelpPushListThread extends Thread {

		WeakReference<HelpPushListActivity> mThreadActivityRef;
		boolean bLoad = false;
		int page;
		int size;

		public HelpPushListThread(HelpPushListActivity activity, int page,
				int size, boolean bLoad) {
			mThreadActivityRef = new WeakReference<HelpPushListActivity>(
					activity);
			this.bLoad = bLoad;
			this.page = page;
			this.size = size;
		}

		@Override
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			// If the activity has already been collected, the request is skipped and nothing is
			// posted.
			if (mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doGetHelpPushList(page, size, bLoad);
			} else {
				System.out
						.println("--------mThreadActivityRef null   2----------");
			}
		}
	}

	private class SimpleUserInfo {
		public long pushUserId;
		public String userImg;
		public String nickName;
	}

	/**
	 * Per-activity cache of names and images for users that UserUtils does not know, filled by
	 * getSimpleUserInfo on the worker thread.
	 */
	private ArrayList<SimpleUserInfo> cacheList = new ArrayList<SimpleUserInfo>();
	private static final int CACHE_MAX_NUM = 50;

	/**
	 * Searches the cache linearly by user id and returns a hit without any request. On a miss, it
	 * posts to the simple-user-info endpoint, and only a status-200 reply fills in the fields and
	 * adds the entry to the cache.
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
				JSONObject result = PushTools.HttpPost(
						PushTools.getSimpleUserInfoUrl(token), param);
				if (result != null) {
					int status = result.getInt("status");
					if (status == 200) {
						String nickName = result.getString("name");
						simpleInfo.nickName = nickName;
						simpleInfo.pushUserId = pushUserId;
						simpleInfo.userImg = result.getString("imageUrl");
						// size was read before the search; once it is past CACHE_MAX_NUM, each new
						// entry first drops the oldest one at index 0.
						if (size <= CACHE_MAX_NUM) {
							cacheList.add(simpleInfo);
						} else {
							cacheList.remove(0);
							cacheList.add(simpleInfo);
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// On a miss with no reply, a non-200 status or a JSON error, the returned object has null
		// name and image and is not cached, so the next call retries.
		return simpleInfo;
	}

	/**
	 * Runs on the worker thread and performs blocking HTTP calls, one for the page plus one per
	 * uncached unknown user. It builds rows into a private list so the shared list is only touched
	 * on the main thread.
	 */
	private void doGetHelpPushList(int page, int size, boolean bLoad) {

		int status = -1;
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("taskId", helpPushInfo.getPushDataId());
			param.put("page", page);
			param.put("size", size);
			JSONObject result = PushTools.HttpPost(
					PushTools.getHelpPushDetailListUrl(), param);
			if (result != null) {
				status = result.getInt("status");
				if (status == 200) {
					JSONArray list = result.getJSONArray("list");
					List<HelpPushUserInfo> helpPushUserTempList = new ArrayList<HelpPushUserInfo>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject pushDataJson = (JSONObject) list.get(i);
						HelpPushUserInfo helpPushUserInfo = new HelpPushUserInfo();

						helpPushUserInfo.setUserId(pushDataJson
								.getLong("pushUserId"));
						helpPushUserInfo.setPushCreateTime(pushDataJson
								.getString("createTime"));
						// Only users known to UserUtils also get a user code; the others get only
						// the name and image from the simple-info lookup.
						User user = UserUtils.getUser(String
								.valueOf(helpPushUserInfo.getUserId()));
						if (user == null) {
							SimpleUserInfo simpleInfo = getSimpleUserInfo(helpPushUserInfo
									.getUserId());
							helpPushUserInfo.setUserName(simpleInfo.nickName);
							helpPushUserInfo.setUserImg(simpleInfo.userImg);
						} else {
							helpPushUserInfo.setUserName(user.getUserName());
							helpPushUserInfo.setUserImg(user.getUserImg());
							helpPushUserInfo.setUserCode(user.getCode());
						}
						helpPushUserTempList.add(helpPushUserInfo);
					}

					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();

					// The shared list is changed on the main thread, just before the handler
					// hands it to the adapter.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (bLoad) {
								helpPushUserList.addAll(helpPushUserTempList);
							} else {
								helpPushUserList.clear();
								helpPushUserList.addAll(helpPushUserTempList);
							}
						}
					});
					// Result 4 means an appended page and 3 means a replaced list, which decides
					// whether the handler advances or resets the page.
					data.putInt("result", bLoad ? 4 : 3);

					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any other outcome, including a JSON error partway through, reports result 1 with the
		// last status seen and leaves the shared list unchanged.
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);

	}

}
