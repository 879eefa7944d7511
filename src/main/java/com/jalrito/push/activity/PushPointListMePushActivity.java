/*
 * Shows the user's list of pushed friends, one page at a time from a server, with each row filled
 * from a local user store or from a second request. onCreate reads userId and token from the
 * launching intent, wires the pull-to-refresh and load-more listeners to GetMePush, and starts a
 * refresh. GetMePush posts the page request and builds one MePushDataInfo per returned friend, in
 * server order. It then either replaces or appends to mPushFriendsList, which PointListAdapter
 * reads directly. Rows not found locally are completed later by a per-friend request that changes
 * the same object and notifies the adapter.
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

/**
 * 
 *我推的朋友点表
 *
 */
public class PushPointListMePushActivity extends Activity {
	private XListView listView;
	private ImageView back;
	private PointListAdapter mListAdapter;
	/**
	 * Filled from the intent extras in onCreate and sent with every request: the token goes into
	 * the request URLs, the userId into the JSON bodies.
	 */
	private String userId = "";
	private String token = "";
	private String refreshDate = "";
	
	/**
	 * Last page merged into the list. Load-more asks for mePushPage + 1 and increments it only
	 * after a successful response, so a failed load retries the same page; a refresh sets it back
	 * to 1.
	 */
	private int mePushPage = 1;
	/**
	 * Rows requested per page, passed unchanged to both refresh and load-more.
	 */
	private int size = 50;
	
	/** 图片缓存工具类 */
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * URIs that have already faded in. The list only grows, so each URI fades once per activity
	 * instance.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must carry userId and token; without any extras, getExtras returns null and
		// this line throws.
		Bundle extras = getIntent().getExtras();
		userId = extras.getString("userId");
		token = extras.getString("token");
		setContentView(R.layout.activity_push_point_list_me_push);
		
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.logo_green)
				.showImageOnFail(R.drawable.logo_green)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PushPointListMePushActivity.this.finish();
			}
		});
		listView = (XListView) findViewById(R.id.push_point_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PushPointListMePushActivity.this, FriendInfoActivity.class);
				// The click position is reduced by one before indexing the adapter, so the row at
				// position 1 maps to item 0 of mPushFriendsList.
				intent.putExtra("userId", String.valueOf(mListAdapter.getItem(position - 1).getUserId()));
				// friendStatus 1 is passed to the detail screen for every row in this list.
				intent.putExtra("friendStatus", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		// The application context is stored, but inflation uses an inflater taken from the
		// activity's getSystemService when the adapter is built.
		mListAdapter = new PointListAdapter(getApplicationContext(), options);
		listView.setAdapter(mListAdapter);
		//listview在页面加载完开始刷新
		refreshDate = getDate();
		// The last-refresh label starts at the current time and is replaced on each completed
		// refresh.
		listView.setRefreshTime(refreshDate);
		// Puts the list into its refreshing state on open; GetMePush ends that state with
		// stopRefresh.
		listView.startRefresh();
	}

	/**
	 * Backing rows shared by the adapter and GetMePush: replaced on refresh, appended on
	 * load-more, and changed in place by the friend-info callback.
	 */
	private List<MePushDataInfo> mPushFriendsList = new ArrayList<MePushDataInfo>();
	//listview使用的适配器
	class PointListAdapter extends BaseAdapter {
		private Context mContext;
		private DisplayImageOptions options;
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public PointListAdapter(Context context, DisplayImageOptions options) {
			this.options = options;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mPushFriendsList == null ? 0 : mPushFriendsList.size();
		}

		@Override
		public MePushDataInfo getItem(int arg0) {
			// Indexes mPushFriendsList directly with a data position, which is why the click
			// handler subtracts one.
			return mPushFriendsList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the id, so ids are not stable friend ids.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.push_point_list_item, null);
				holder = new ViewHolder();
				holder.point_list_img = (CircleImageView) convertView.findViewById(R.id.point_list_img);
				holder.push_count_arrow = (ImageView) convertView.findViewById(R.id.push_count_arrow);
				holder.point_list_name = (TextView) convertView.findViewById(R.id.point_list_name);
				holder.point_list_account_num = (TextView) convertView.findViewById(R.id.point_list_account_num);
				holder.push_count_one = (TextView) convertView.findViewById(R.id.push_count_one);
				holder.push_count_two = (TextView) convertView.findViewById(R.id.push_count_two);
				holder.point_list_right_layout = (LinearLayout) convertView.findViewById(R.id.point_list_right_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A row still waiting on its friend-info response has only userId and pushCount set,
			// so its name, code and image stay at the User defaults until the callback refreshes
			// the list.
			MePushDataInfo item = mPushFriendsList.get(position);
			//给头像赋值
			imageLoader.displayImage(item.getUserImg(), holder.point_list_img, options, animateFirstListener);
			//给名字赋值
			holder.point_list_name.setText(item.getUserName());
			//给册子编号赋值
			holder.point_list_account_num.setText(item.getCode());
			//给我推次数赋值
			holder.push_count_two.setText("我推" + item.getPushCount() + "次");
			
			return convertView;
		}
	}
	
	/**
	 * 图片加载第一次显示监听器
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Only successful loads count; a failed load neither fades nor records the URI, so a
			// later success still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The 500 ms fade runs only when contains found no earlier display of this
					// URI.
					FadeInBitmapDisplayer.animate(imageView, 500);	// 图片加载后渐显
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	//viewHolder模型
	public static class ViewHolder { 
        /** 图片*/
        public CircleImageView point_list_img;
        /** 册子标识*/
        public ImageView push_count_arrow;
        /** 姓名*/
        public TextView point_list_name;
        /** 逐群号*/
        public TextView point_list_account_num;
        /** 推广第一条文字*/
        public TextView push_count_one;
        /** 推广的人数*/
        public TextView push_count_two;
        /** 右边的布局*/
        public LinearLayout point_list_right_layout;
	}
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {
		@Override
		public void onRefresh() {
			// 执行刷新操作
			GetMePush(1 , size, false);
		}
	}
	
	//上拉加载
	class MyIXListViewLoadMore implements IXListViewLoadMore {
		@Override
		public void onLoadMore() {
			// Asks for the page after the last merged one; mePushPage advances only in the success
			// path of GetMePush.
			GetMePush(mePushPage+1 , size, true);
		}

	}
	
	/**
	 * Posts {userId, page, size} as JSON and, on status 200, turns the list entries into rows.
	 * bLoad selects append plus stopLoadMore; otherwise the rows are replaced and stopRefresh is
	 * called.
	 */
	private void GetMePush(int page, int size, final boolean bLoad) {
		try {
			//请求的json参数
			JSONObject json = new JSONObject();
			json.put("userId", userId);
			json.put("page", page);
			json.put("size", size);
			FinalHttp fh = new FinalHttp();
			// Up to 3 retries and a 5000 ms timeout, repeated for each per-friend lookup below.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getPushedFriendUrl(token),
					new StringEntity(json.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							// An empty or null body is ignored without touching the list or the
							// indicators.
							if (t != null && (!t.toString().equals(""))) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject json = new JSONObject(t.toString());
									int status = json.getInt("status");
									if (status == 200) {
										JSONArray list = json.getJSONArray("list");
										//临时推荐朋友list
										List<MePushDataInfo> friendInfoList = new ArrayList<MePushDataInfo>();
										for(int i = 0; i < list.length(); i++) {
											JSONObject object = list.getJSONObject(i);
											// Each entry must carry friendId and pushCount; a
											// missing key throws JSONException, and the whole page
											// is dropped with a toast.
											final long friendId = object.getLong("friendId");
											//优先查询数据库
											User friendInfo = UserUtils.getUser(friendId + "");
											// Rows missing from the local store are added right
											// away with only userId and pushCount set. The friend-info
											// callback fills in the same object later, so each row
											// keeps its place in the server's order.
											final MePushDataInfo newFriendInfo = new MePushDataInfo();
											// When the friend is not stored locally, the row is
											// added now and completed by the request below,
											// usually after this page has been merged.
											if (friendInfo == null) {
												Log.i("PushPointListFriendActivity", "通过网络获取=" + friendId);
												//推荐好友人数
												long pushCount = object.getLong("pushCount");
												newFriendInfo.setPushCount(pushCount);
												newFriendInfo.setUserId(friendId);
												friendInfoList.add(newFriendInfo);
												//如果本地查询不到对应的用户信息  网络获取  并且通知列表更新
												FinalHttp fh = new FinalHttp();
												//再次查询好友的详细信息
												try {
													fh.configRequestExecutionRetryCount(3);
													fh.configTimeout(5000);
													JSONObject newjson = new JSONObject();
													newjson.put("userId", PushPointListMePushActivity.this.userId);
													newjson.put("friendId", friendId);
													fh.post(PushTools.getFriendInfoUrl(PushPointListMePushActivity.this.token), new StringEntity(newjson.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {

														@Override
														public void onSuccess(Object t) {
															if (t != null && (!t.toString().equals(""))) {
																System.out.println("JsonStr:" + t.toString());
																try {
																	JSONObject newjson = new JSONObject(t.toString());
																	int status = newjson.getInt("status");
																	// On any other status, or on a parse error, the row
																	// keeps only userId and pushCount.
																	if (status == 200) {
																		JSONObject object = newjson.getJSONObject("friendInfo");
																		//获取好友所有信息
																		newFriendInfo.setUserId(friendId);
																		newFriendInfo.setUserName(object.getString("name"));
																		newFriendInfo.setGender(object.getInt("gender"));
																		newFriendInfo.setUserImg(object.getString("imageUrl"));
																		newFriendInfo.setCode(object.getString("code"));
																		newFriendInfo.setCity(object.getString("city"));
																		newFriendInfo.setProvince(object.getString("province"));
																		newFriendInfo.setCountry(object.getString("country"));
																		newFriendInfo.setMobile(object.getString("mobile"));
																		
																		//刷新数据
																		mListAdapter.notifyDataSetChanged();
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
														}

													});
												} catch (UnsupportedEncodingException e2) {
													e2.printStackTrace();
												}
												
											} else {
												// Cached friend: pushCount comes from the server
												// entry, and every profile field comes from the
												// local User.
												long pushCount = object.getLong("pushCount");
												newFriendInfo.setPushCount(pushCount);
												newFriendInfo.setCity(friendInfo.getCity());
												//优先采用数据库缓存的好友信息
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
										// Load-more appends rows and advances the page; refresh
										// replaces them and resets the page to 1. For example,
										// after pages 1 to 3 a refresh leaves one page, and the
										// next load-more asks for page 2.
										if (bLoad) {
											//上啦加载数据  添加集合
											mPushFriendsList.addAll(friendInfoList);
											//关闭上啦刷新
											listView.stopLoadMore();
											//更新页数
											mePushPage++;
										} else {
											//重置集合，刷新数据
											mPushFriendsList.clear();
											mPushFriendsList.addAll(friendInfoList);
											//重置好友页数
											mePushPage = 1;
											//下拉刷新完成  重置下次刷新时间
											listView.stopRefresh(getDate());
											// Called after stopRefresh on every successful
											// refresh.
											listView.NotRefreshAtBegin();
										}
										
										//刷新数据
										mListAdapter.notifyDataSetChanged();
										
									} else {
										// A non-200 status only stops the active indicator; the
										// existing rows and mePushPage stay as they were.
										if (bLoad) {
											listView.stopLoadMore();
										} else {
											listView.stopRefresh(getDate());
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(PushPointListMePushActivity.this, "调用接口失败", Toast.LENGTH_LONG)
											.show();
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// A network failure stops whichever indicator this call started and
							// leaves the list and page unchanged.
							if (bLoad) {
								listView.stopLoadMore();
							} else {
								listView.stopRefresh(getDate());
							}
							Toast.makeText(PushPointListMePushActivity.this, "调用接口失败", Toast.LENGTH_LONG)
									.show();
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(PushPointListMePushActivity.this, "调用接口失败", Toast.LENGTH_LONG)
					.show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListMePushActivity.this, "调用接口失败", Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * 获取当前日期
	 * 
	 */
	public String getDate() {
		// 使用SimpleDateFormat 格式化时间
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		// Example: 5 March at 14:07 formats as 03月05日 14:07.
		return sdf.format(new Date());
	}
	
	//我推好友使用的数据类型
	private class MePushDataInfo extends User {
		/**
		 * Server-supplied count shown as 我推N次; every other field is inherited from User.
		 */
		long pushCount;

		public long getPushCount() {
			return pushCount;
		}

		public void setPushCount(long pushCount) {
			this.pushCount = pushCount;
		}
		
	}
}
