/*
 * Shows a pull-to-refresh, paged list of point-change records, each tied to a friend, for the user
 * whose id and token come from the launching intent's extras. onCreate wires the XListView's
 * refresh and load-more listeners, and both call GetMeSendPoint. That method posts a JSON request,
 * turns the reply into FriendSendPointInfo rows in mFriendSendPointList and notifies the adapter,
 * which draws each row and loads its avatar through the shared ImageLoader. Rows for friends that
 * UserUtils cannot return are shown at once and completed by a second request per friend. The
 * activity, its listeners and the adapter all share mFriendSendPointList and friendPushPage.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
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

public class PushPointListFriendSendPointActivity extends Activity {
	/**
	 * Sent as "userId" in both request bodies, while token is passed only to the PushTools URL
	 * builders.
	 */
	private String userId = "";
	private String token = "";
	private ImageView back;
	private XListView listView;
	/**
	 * Header time text, assigned only in onCreate; stopLoading reuses it, so a failed refresh
	 * shows the creation time rather than the last successful one.
	 */
	private String refreshDate = "";
	/**
	 * Last page shown. A successful refresh sets it to 1, and a successful load-more adds one.
	 * onLoadMore asks for this plus one: after a refresh it requests 2, and success sets it to 2,
	 * so the next request is for 3. A failure leaves it unchanged, so a retry asks for the same
	 * page.
	 */
	private int friendPushPage = 1;
	/**
	 * Rows requested per page, sent as "size" by both the refresh and the load-more listener.
	 */
	private int size = 50;
	private PointListFriendSendPointAdapter mListAdapter;
	/**
	 * Backing list read by the adapter. It changes only in GetMeSendPoint's success path, after a
	 * whole reply has been parsed.
	 */
	List<FriendSendPointInfo> mFriendSendPointList = new ArrayList<FriendSendPointInfo>();
	/**
	 * One loader shared by every row; getView passes it each avatar URL with its target view.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_point_list_friend_send_point);

		// The launching intent must carry extras; both values are read from them without a null
		// check.
		Bundle bundle = this.getIntent().getExtras();
		userId = bundle.getString("userId");
		token = bundle.getString("token");
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushPointListFriendSendPointActivity.this.finish();
			}
		});
		listView = (XListView) this.findViewById(R.id.friend_send_point_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		mListAdapter = new PointListFriendSendPointAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);

		// Labels the header with the current time, then starts the first refresh.
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}

	/**
	 * Posts userId, page and size, then builds one row per entry in "list". If bLoad is true, rows
	 * are appended and the page counter advances; if false, the list is replaced and the counter
	 * goes back to 1. An empty reply or a status other than 200 only ends the loading state, and an
	 * exception or request failure also shows a toast.
	 */
	private void GetMeSendPoint(int page, int size, final boolean bLoad) {
		JSONObject param = null;

		try {
			param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			// Both this request and each per-friend request allow three retries and a 5000 ms
			// timeout.
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getMyRecvPointUrl(token), new StringEntity(param.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					// A null or empty reply only ends the loading indicator; the list and page
					// counter stay as they were.
					if (t != null && !t.toString().equals("")) {
						System.out.println("JsonStr:" + t.toString());
						JSONObject result;
						try {
							result = new JSONObject(t.toString());
							int status = result.getInt("status");
							if (status == 200) {
								JSONArray list = result.getJSONArray("list");
								// Rows are collected apart from mFriendSendPointList, so a
								// JSONException partway through the array leaves the shown list
								// untouched.
								List<FriendSendPointInfo> FriendSendPointInfoList = new ArrayList<FriendSendPointInfo>();
								for (int i = 0; i < list.length(); i++) {
									JSONObject info = list.getJSONObject(i);									
									
									long friendId = info.getLong("friendId");
									
									// Local lookup keyed by the friend id as a decimal string; a
									// null result sends the row down the network path.
									User user = UserUtils.getUser(friendId + "");

									FriendSendPointInfo item = new FriendSendPointInfo();
									item.setSendPoint(info.getLong("pointChange"));
									item.setSendTime(info.getString("createTime"));
									item.setUserId(String.valueOf(friendId));
									
									if(null==user)
									{
										// Not cached locally: add now, fill in the friend's details when the request returns
										Log.i("PushPointListFriendActivity", "通过网络获取="+ friendId);
										// The row is added before its details arrive, so it is
										// drawn with no name, code or image. It stays that way if
										// the friend request fails or its status is not 200.
										FriendSendPointInfoList.add(item);
										
										try {
											FinalHttp fh = new FinalHttp();
											fh.configRequestExecutionRetryCount(3);
											fh.configTimeout(5000);
											JSONObject newparam = new JSONObject();
											newparam.put("userId", userId);
											newparam.put("friendId", friendId);
											
											// The callback writes into the captured item and then
											// notifies the adapter. The row therefore fills in
											// wherever it sits in the list, possibly after several
											// later pages have loaded.
											fh.post(PushTools.getFriendInfoUrl(token),  new StringEntity(newparam.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
												@Override
												public void onSuccess(Object t) {
													if (t != null && !t.toString().equals("")) {
														System.out.println("JsonStr:" + t.toString());
														JSONObject resultFriend;
														try {
															resultFriend = new JSONObject(t.toString());
															int status = resultFriend.getInt("status");
											
															if(status==200)
															{
																JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
																
																item.setUserId(String.valueOf(friendId));
																item.setUserName(infoObj.getString("name"));
																item.setUserImg(infoObj.getString("imageUrl"));
																item.setUserCode(infoObj.getString("code"));
																mListAdapter.notifyDataSetChanged();
															}
														}catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
											});
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}	
									}
									else
									{
										System.out.println("getUserName=" + user.getUserName()+ " code="+user.getCode()+" imge="+user.getUserImg());
										
										item.setUserId(String.valueOf(friendId));
										item.setUserName(user.getUserName());
										item.setUserImg(user.getUserImg());
										item.setUserCode(user.getCode());
										
										FriendSendPointInfoList.add(item);
									}
								}

								// Load-more appends after the existing rows. A refresh replaces
								// them and stamps the header with the current time.
								if (bLoad) {
									mFriendSendPointList.addAll(FriendSendPointInfoList);
									listView.stopLoadMore();
									++friendPushPage;
								} else {
									mFriendSendPointList.clear();
									mFriendSendPointList.addAll(FriendSendPointInfoList);
									friendPushPage = 1;
									listView.stopRefresh(getDate());
									listView.NotRefreshAtBegin();
								}
								// Runs in both branches, so rows added by either path are drawn.
								mListAdapter.notifyDataSetChanged();
							} else {
								// Any other status ends the indicator quietly, with no toast.
								stopLoading(bLoad);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							stopLoading(bLoad);
							Toast.makeText(PushPointListFriendSendPointActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
						}
					} else {
						stopLoading(bLoad);
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					stopLoading(bLoad);
					Toast.makeText(PushPointListFriendSendPointActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(PushPointListFriendSendPointActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListFriendSendPointActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ends whichever indicator the request started, matched by bLoad. It leaves the rows and
	 * friendPushPage alone, so the list still shows the last good data.
	 */
	private void stopLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(refreshDate);
		}
	}

	class MyIXListViewRefreshListener implements IXListViewRefreshListener {
		@Override
		public void onRefresh() {
			// A refresh always restarts at page 1, whatever friendPushPage holds.
			GetMeSendPoint(1, PushPointListFriendSendPointActivity.this.size, false);
		}
	}

	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			// The next page is counted from the last page that loaded successfully, not from the
			// number of requests sent.
			GetMeSendPoint(PushPointListFriendSendPointActivity.this.friendPushPage + 1, PushPointListFriendSendPointActivity.this.size, true);
		}
	}

	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		CircleImageView userImg;
		TextView userName;
		TextView userCode;
		TextView meSendTime;
		TextView meSendPoint;
	}

	class PointListFriendSendPointAdapter extends BaseAdapter {
		private Context mContext;// 运行上下文
		private LayoutInflater mInflater;// 界面生成器

		public PointListFriendSendPointAdapter(Context context) {
			this.mInflater = (LayoutInflater) PushPointListFriendSendPointActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Returns 0 when the list is null; getItem and getView read it without this check.
			return mFriendSendPointList == null ? 0 : mFriendSendPointList.size();
		}

		@Override
		public FriendSendPointInfo getItem(int position) {
			return mFriendSendPointList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions act as ids, so ids change when a refresh replaces the rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// 节约成本，加入缓存
			if (convertView == null) {
				// A row is inflated only when no recycled view is given; otherwise its holder is
				// reused from the tag.
				convertView = mInflater.inflate(R.layout.item_pushpointlist_friend_send_point, null);

				holder = new ViewHolder();
				holder.userImg = (CircleImageView) convertView.findViewById(R.id.userImg);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.userCode = (TextView) convertView.findViewById(R.id.userCode);
				holder.meSendTime = (TextView) convertView.findViewById(R.id.sendTime);
				holder.meSendPoint = (TextView) convertView.findViewById(R.id.sendPoint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FriendSendPointInfo item = mFriendSendPointList.get(position);
			// The resource string is used as a format pattern, with the send time as its one
			// argument.
			holder.meSendTime.setText(String.format(getResources().getString(R.string.me_send_time), item.getSendTime()));
			holder.userName.setText( item.getUserName());
			holder.userCode.setText(item.getUserCode());
			// A "+" is always prefixed, so a sendPoint of 20 shows as "+" followed by the point
			// pattern filled with 20. Negative values would show both signs.
			holder.meSendPoint.setText("+"+String.format(getResources().getString(R.string.point), item.getSendPoint()));

			// For uncached friends the URL stays null until their details arrive.
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			return convertView;
		}
	}

	/**
	 * One displayed row. Points and time come from the list entry; name, code and image come from
	 * either the local User or the friend-info reply.
	 */
	private class FriendSendPointInfo {
		private long sendPoint ;
		private String userId;
		private String userName ;
		private String userCode;
		private String userImg;
		private String sendTime;

		public long getSendPoint() {
			return sendPoint;
		}

		public void setSendPoint(long sendPoint) {
			this.sendPoint = sendPoint;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getUserId() {
			return userId;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getUserName() {
			return userName;
		}
		public void setUserCode(String userCode) {
			this.userCode = userCode;
		}

		public String getUserCode() {
			return userCode;
		}

		public void setUserImg(String userImg) {
			this.userImg = userImg;
		}

		public String getUserImg() {
			return userImg;
		}

		public void setSendTime(String sendTime) {
			this.sendTime = sendTime;
		}

		public String getSendTime() {
			return sendTime;
		}

	}

	/**
	 * Formats the current time as two-digit month and day followed by 24-hour hours and minutes.
	 * It is used for the header label on creation and after each successful refresh.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		String date = sdf.format(new Date());
		return date;
	}
}
