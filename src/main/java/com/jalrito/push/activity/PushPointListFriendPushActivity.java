/*
 * Shows the friends who have pushed the current user, each with a push count, in a paged list with
 * pull-to-refresh and load-more. onCreate reads userId and token from the intent extras, sets up
 * the list and calls startRefresh. The refresh and load-more listeners both call GetFriendPush,
 * which posts a page request. Each returned entry takes its profile from UserUtils when it is
 * there, or else from a second request per friend. A refresh replaces mBePushFriendsList and a
 * load-more appends to it. PointListAdapter draws rows straight from that shared list.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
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

//点赞列表
public class PushPointListFriendPushActivity extends Activity {

	/**
	 * Both come from the starting intent. userId goes into every request body and token into every
	 * request URL through PushTools.
	 */
	private String userId = "";
	private String token = "";

	private ImageView back; 

	// 点赞列表
	private XListView listView;
	private PointListAdapter mListAdapter;
	private DisplayImageOptions options;

	/**
	 * Holds a getDate() string that the list shows as its last refresh time.
	 */
	private String refreshDate = "";

	/**
	 * Stores a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {

		CircleImageView point_list_img;
		TextView point_list_name;
		TextView point_list_account_num;
		TextView push_count_one;
		TextView push_count_two;
		LinearLayout point_list_right_layout;
		ImageView push_count_arrow;

	}

	/**
	 * Reads directly from the activity's mBePushFriendsList, so a change to that list reaches the
	 * screen only after notifyDataSetChanged.
	 */
	class PointListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = (LayoutInflater) PushPointListFriendPushActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		private DisplayImageOptions options;

		private Context mContext;

		public PointListAdapter(Context context, DisplayImageOptions options) {
			this.options = options;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mBePushFriendsList == null ? 0 : mBePushFriendsList.size();
		}

		@Override
		public FriendPushDataInfo getItem(int position) {
			return mBePushFriendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A null convertView means a new row, which is inflated and gets a fresh holder.
			// Otherwise the holder cached in the tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.push_point_list_item, null);
				holder = new ViewHolder();
				holder.point_list_img = (CircleImageView) convertView.findViewById(R.id.point_list_img);
				holder.push_count_arrow = (ImageView)convertView.findViewById(R.id.push_count_arrow);
				holder.point_list_name = (TextView) convertView.findViewById(R.id.point_list_name);
				holder.point_list_account_num = (TextView) convertView.findViewById(R.id.point_list_account_num);
				holder.push_count_one = (TextView) convertView.findViewById(R.id.push_count_one);
				holder.push_count_two = (TextView) convertView.findViewById(R.id.push_count_two);
				holder.point_list_right_layout=(LinearLayout)convertView.findViewById(R.id.point_list_right_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FriendPushDataInfo item = mBePushFriendsList.get(position);

			// Loads the image asynchronously with the activity's options. A row still waiting for
			// its friend-info response has no image URL, so it shows the empty-URI drawable.
			imageLoader.displayImage(item.getUserImg(), holder.point_list_img, options, animateFirstListener);
			holder.point_list_name.setText(item.getUserName());
			holder.point_list_account_num.setText(item.getCode());
			// Builds the count label; for example, a push count of 3 gives "推我3次".
			holder.push_count_two.setText("推我"+item.getPushCount()+"次");

			return convertView;
		}
	}

	/**
	 * Last page loaded successfully. A refresh sets it to 1 and each successful load-more adds
	 * one.
	 */
	private int friendPushPage = 1;
	/**
	 * Page size sent as "size" in every list request.
	 */
	private int size = 50;
	
	// 图片加载
	// 图片加载第一次显示监听器
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * URIs that have already faded in once, wrapped as a synchronized list.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Fades in only the first successful load of each URI. Later displays, such as cache
			// hits or recycled rows, show at once, so an avatar shared by two rows fades only
			// once.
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
	 * Filled only by GetFriendPush and read by the adapter. Friend-info callbacks also edit its
	 * items in place after they are added.
	 */
	List<FriendPushDataInfo> mBePushFriendsList = new ArrayList<FriendPushDataInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry extras with userId and token. getExtras() returns null when there
		// are none, and the next line would then throw.
		Bundle bundle = getIntent().getExtras();

		userId = bundle.getString("userId");
		token = bundle.getString("token");

		setContentView(R.layout.activity_push_point_list_friend_push);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// An empty URI or a failed load shows logo_green. Images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.logo_green)
				.showImageOnFail(R.drawable.logo_green).cacheInMemory(true).cacheOnDisc(true).build();

		listView = (XListView) findViewById(R.id.push_point_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

				Intent intent = new Intent(PushPointListFriendPushActivity.this, FriendInfoActivity.class);
				// The clicked position is shifted down by one before the lookup, so row 1 maps to
				// item 0. The id is passed as a string.
				intent.putExtra("userId", mListAdapter.getItem(position - 1).getUserId() + "");  
				intent.putExtra("friendStatus", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		});

		mListAdapter = new PointListAdapter(getApplicationContext(), options);
		listView.setAdapter(mListAdapter);
		
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		// Starts the first load right away, so the screen opens on a refresh.
		listView.startRefresh();

	}

	/**
	 * page and size go into the JSON body. bLoad chooses between appending (load-more) and
	 * replacing (refresh), and which indicator stops. Each request retries up to 3 times with a
	 * 5-second timeout.
	 */
	private void GetFriendPush(final int page, final int size, final boolean bLoad) {
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("page", page);
			params.put("size", size);

			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5 * 1000);

			String str = PushTools.getBePushedUrl(token);

			fh.post(str, new StringEntity(params.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					// An empty body leaves the list as it was and stops the indicator.
					if (t == null || t.toString().equals("")) {
						stopLoading(bLoad);
						return;
					}

					System.out.println("JsonStr:" + t.toString());

					try {

						JSONObject json = new JSONObject(t.toString());
						// A missing "status" or "list" key throws JSONException. That is caught
						// below, which stops the indicator and shows a toast without changing the
						// list.
						int status = json.getInt("status");

						if (status == 200) {
							JSONArray friendsListJson = json.getJSONArray("list");

							List<FriendPushDataInfo> friendInfoList = new ArrayList<FriendPushDataInfo>();

							for (int i = 0; i < friendsListJson.length(); i++) {

								JSONObject friendInfoJson = friendsListJson.getJSONObject(i);

								// Every entry must have friendId and pushCount. A missing key in
								// any entry throws and discards the whole page.
								final long friendId = friendInfoJson.getLong("friendId");

								User friendInfo = UserUtils.getUser(friendId + "");

								final FriendPushDataInfo newFriendInfo = new FriendPushDataInfo();
								
								// A friend missing from UserUtils is added at once with only its
								// id and push count, which keeps the server's order. Name, code and image
								// stay unset until the second request below fills them in.
								if (friendInfo == null) { 
									
									Log.i("PushPointListFriendActivity", "通过网络获取=" + friendId); 
									newFriendInfo.setUserId(friendId);
									newFriendInfo.setPushCount(friendInfoJson.getLong("pushCount"));
									friendInfoList.add(newFriendInfo);

									try {

										// Each friend not found in UserUtils costs one more
										// request. For example, a page of 50 uncached friends
										// makes 51 requests in all.
										FinalHttp fh = new FinalHttp();
										fh.configRequestExecutionRetryCount(3);
										fh.configTimeout(5 * 1000);

										JSONObject paramsItem = new JSONObject();
										paramsItem.put("userId", userId);
										paramsItem.put("friendId", friendId);

										fh.post(PushTools.getFriendInfoUrl(token), new StringEntity(paramsItem.toString(), "UTF-8"), "application/json",
												new AjaxCallBack<Object>() {

													@Override
													public void onSuccess(Object t) {
														
														if (t == null || t.toString().equals("")) {
															return;
														}

														System.out.println("JsonStr:" + t.toString());

														try {

															JSONObject json = new JSONObject(t.toString());
															int status = json.getInt("status");

															if (status == 200) {
																
																// Writes into the same object already placed in the
																// list, so its row updates on the next redraw.
																JSONObject friendInfoObj = json.getJSONObject("friendInfo");
																
																newFriendInfo.setUserId(friendId);
																newFriendInfo.setUserName(friendInfoObj.getString("name"));
																newFriendInfo.setGender(friendInfoObj.getInt("gender"));
																newFriendInfo.setUserImg(friendInfoObj.getString("imageUrl"));
																newFriendInfo.setCode(friendInfoObj.getString("code"));
																
																newFriendInfo.setCity(friendInfoObj.getString("city"));
																newFriendInfo.setProvince(friendInfoObj.getString("province"));
																newFriendInfo.setCountry(friendInfoObj.getString("country"));
																newFriendInfo.setMobile(friendInfoObj.getString("mobile"));
																
																// The row was already added to the list, so a redraw
																// is all that is needed. If this request fails or
																// returns a non-200 status, the row keeps only its
																// id and push count.
																mListAdapter.notifyDataSetChanged();
															}

														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									
								}else{ 
									System.out.println("getUserName=" + friendInfo.getUserName() + " code="+ friendInfo.getCode() + " imge=" + friendInfo.getUserImg());
									newFriendInfo.setPushCount(friendInfoJson.getLong("pushCount"));
									newFriendInfo.setCity(friendInfo.getCity());
									newFriendInfo.setUserId(friendId);
									newFriendInfo.setUserName(friendInfo.getUserName());
									newFriendInfo.setGender(friendInfo.getGender());
									newFriendInfo.setUserImg(friendInfo.getUserImg());
									newFriendInfo.setCode(friendInfo.getCode());		
									newFriendInfo.setProvince(friendInfo.getProvince());
									newFriendInfo.setCountry(friendInfo.getCountry());		
									newFriendInfo.setMobile(friendInfo.getMobile());				
									
									friendInfoList.add(newFriendInfo);
								}	
							}
							
							// A load-more appends and advances the page. For example, after a
							// refresh the page is 1; load-more asks for 2, and on success the page
							// becomes 2, so the next load-more asks for 3.
							if(bLoad){
								mBePushFriendsList.addAll(friendInfoList);
								listView.stopLoadMore();
								friendPushPage++;
							}else{
								// A refresh drops all current rows, including earlier loaded
								// pages, and restarts paging at 1.
								mBePushFriendsList.clear();
								mBePushFriendsList.addAll(friendInfoList);;
								friendPushPage = 1;
								
				 				listView.stopRefresh(getDate());
				 				listView.NotRefreshAtBegin();
							}
							// Redraws after either branch. An empty "list" array on refresh leaves
							// the screen empty.
							mListAdapter.notifyDataSetChanged(); 
						} else {
							// A non-200 status stops the indicator without a toast and leaves the
							// list unchanged.
							stopLoading(bLoad);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						stopLoading(bLoad);
						Toast.makeText(PushPointListFriendPushActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
					}

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					stopLoading(bLoad);
					// A network failure stops the indicator and shows the same toast as a parse
					// error.
					Toast.makeText(PushPointListFriendPushActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
				}

			});
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Reached when building the request fails, before anything is sent. The pull indicator
			// is not stopped on this path.
			Toast.makeText(this, "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(this, "调用接口失败", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Every refresh asks for page 1 with bLoad false, whatever page was loaded before.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			GetFriendPush(1, size, false);
		}
	}

	/**
	 * Asks for the page after the last one loaded. friendPushPage changes only on success, so a
	 * failed load-more asks for the same page again.
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			GetFriendPush(friendPushPage + 1, size, true);
		}
	}
	
	/**
	 * Formats the current time as month, day, hour and minute with Chinese labels, for example
	 * "03月05日 14:07".
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}

	/**
	 * Stops the indicator that matches the request kind. A refresh also stamps the current time on
	 * the list.
	 */
	private void stopLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(getDate());
		}
	}

	/**
	 * Adds the server's push count to a User. The other fields are copied from the UserUtils entry
	 * or filled in by the friend-info response.
	 */
	private class FriendPushDataInfo extends User { 
		long pushCount;

		public long getPushCount() {
			return pushCount;
		}

		public void setPushCount(long pushCount) {
			this.pushCount = pushCount;
		} 
	}
}
