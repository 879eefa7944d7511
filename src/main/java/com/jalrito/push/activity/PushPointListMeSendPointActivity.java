/*
 * Shows a paged, pull-to-refresh list of point transfers the current user has sent to friends,
 * with each friend's name, code and avatar. onCreate reads userId and token from the launching
 * intent and wires the XListView's two listeners to GetFriendSendPoint. That method posts to the
 * server and merges the parsed page into mMeSendPointList, the list the adapter draws from. Friend
 * details come from the local UserUtils cache when present, otherwise from a second request that
 * fills the row in place later. friendPushPage tracks the last page loaded so load-more can ask
 * for the next one.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

public class PushPointListMeSendPointActivity extends Activity {
	/**
	 * Both are read from the intent extras in onCreate; token is passed to PushTools to build both
	 * request URLs.
	 */
	private String userId = "";
	private String token = "";
	private String refreshDate = "";
	/**
	 * Last page merged into the list: reset to 1 by a successful refresh and incremented only by a
	 * successful load-more, so a failed load-more asks for the same page again.
	 */
	private int friendPushPage = 1;
	/**
	 * Page size sent with every request.
	 */
	private int size = 50;
	
	private ImageView back;
	private XListView listView;
	private PointListMeSendPointAdapter mListAdapter;
	/**
	 * Backing list for the adapter; it is replaced on refresh and appended to on load-more, and
	 * only the HTTP callbacks change it.
	 */
	List<MeSendPointInfo> mMeSendPointList = new ArrayList<MeSendPointInfo>();
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_point_list_me_send_point);
		// getExtras() is dereferenced directly, so the activity expects an intent that carries
		// userId and token.
		Bundle b = this.getIntent().getExtras();
		userId = b.getString("userId");
		token = b.getString("token");
		

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (XListView) findViewById(R.id.me_send_point_listview);
		// Pull-down refresh reloads page 1; pull-up load-more requests the page after
		// friendPushPage.
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		mListAdapter = new PointListMeSendPointAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);


		// The current time is set as the list's refresh time before the first refresh starts.
		refreshDate=getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();

	}
	
	/**
	 * One row of the list: the points sent in one transfer, the running total, the time, and the
	 * receiving friend's id, name, code and avatar URL. Name, code and avatar stay null while a
	 * friend-info request for the row is pending.
	 */
	private class MeSendPointInfo {
		long sendTotalPoint;
		long sendPoint;		
		String userId;
		String userName;
		String userCode;
		String userImg;
		String sendTime;
	
		public long getSendTotalPoint() {
			return sendTotalPoint;
		}
		public void setSendTotalPoint(long sendTotalPoint) {
			this.sendTotalPoint = sendTotalPoint;
		}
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
	 * Posts {userId, page, size} as UTF-8 JSON to the send-point URL, with three retries and a
	 * 5000 ms timeout. For a status-200 page, bLoad picks the merge. When true, the page is
	 * appended and friendPushPage advances. When false, the whole list is replaced and the page
	 * resets to 1. A null or empty body, another status, unparseable JSON or a network failure
	 * only ends the pull animation through stopLoading, with a toast for the last two cases.
	 */
	private void GetFriendSendPoint(int page, int size, final boolean bLoad) {
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("page", page);
			params.put("size", size);
			
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getMySendPointUrl(token),new StringEntity(params.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
				public void onSuccess(Object t) {
					// A null or empty body is treated as a failure, but without a toast.
					if (t != null && !t.toString().equals("")) {
						System.out.println("JsonStr:" + t.toString());
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(t.toString());
							int status = jsonObject.getInt("status");
							if (status == 200){
									JSONArray jsonArray = jsonObject.getJSONArray("list");
									// The page is collected in its own list first, so a parse
									// error part-way leaves the displayed rows unchanged.
									List<MeSendPointInfo> meSendPointList = new ArrayList<MeSendPointInfo>();
									for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject object = jsonArray.getJSONObject(i);
											final long friendId = object.getLong("friendId");
											// Friend details are looked up in the local cache by
											// the id as a string.
											final User friendInfo = UserUtils.getUser(friendId+"");
											final MeSendPointInfo meSendPointInfo =new MeSendPointInfo();
											meSendPointInfo.setSendPoint(object.getLong("pointChange"));
											meSendPointInfo.setSendTime(object.getString("createTime"));
											meSendPointInfo.setSendTotalPoint(object.getLong("pointTotal"));
											meSendPointInfo.setUserId(String.valueOf(friendId));
											
											if (friendInfo == null)
												{
												// not cached locally: add now, fill in name and image once the friend info arrives
												meSendPointList.add(meSendPointInfo);
												try {
													FinalHttp fh = new FinalHttp();
													fh.configRequestExecutionRetryCount(3);
													fh.configTimeout(5000);
													JSONObject newparams = new JSONObject();
													newparams.put("userId", userId);
													newparams.put("friendId", friendId);	
													// The friend-info request carries userId and
													// friendId; an empty body or a non-200 status leaves
													// the row's name, avatar and code null.
													fh.post(PushTools.getFriendInfoUrl(token), new StringEntity(
														 newparams.toString(), "UTF-8"),"application/json",new AjaxCallBack<Object>() {
											                // 在这里处理反回的字符串
										              public void onSuccess(Object t) {
															if (t != null && !t.toString().equals("")) {
																System.out.println("JsonStr:"+ t.toString());
															try {
																JSONObject resultFriend = new JSONObject(
																		t.toString());
																int status = resultFriend.getInt("status");
																if (status == 200) {
																	JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
																	meSendPointInfo.setUserId(String.valueOf(friendId));
																	meSendPointInfo.setUserName(infoObj.getString("name"));
																	meSendPointInfo.setUserImg(infoObj.getString("imageUrl"));
																	meSendPointInfo.setUserCode(infoObj.getString("code"));
																	// The callback mutates the object already in the
																	// list, so a notify is enough to redraw it; if a
																	// refresh has since replaced the list, the update
																	// lands on an object no longer shown.
																	mListAdapter.notifyDataSetChanged();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
													    	}
											           }
												 });
												} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
												}					
										
												} 
												else{
												System.out.println("getUserName="+ friendInfo.getUserName()+" code="+friendInfo.getCode()+" imge="+friendInfo.getUserImg());
												meSendPointInfo.setUserId(String.valueOf(friendId));
												meSendPointInfo.setUserName(friendInfo.getUserName());
												meSendPointInfo.setUserImg(friendInfo.getUserImg());
												meSendPointInfo.setUserCode(friendInfo.getCode());
												meSendPointList.add(meSendPointInfo);
										}

									}
									// Example: after a refresh friendPushPage is 1. Load-more then
									// asks for page 2, and once it arrives friendPushPage becomes
									// 2, so the next load-more asks for page 3.
									if(bLoad){
										mMeSendPointList.addAll(meSendPointList);
										listView.stopLoadMore();
										friendPushPage++;
										}
										else{
											// A refresh discards all earlier pages, so rows
											// fetched by load-more disappear until they are loaded
											// again.
											mMeSendPointList.clear();
											mMeSendPointList.addAll(meSendPointList);
											friendPushPage=1;
											listView.stopRefresh(getDate());
											listView.NotRefreshAtBegin();

										}						
									mListAdapter.notifyDataSetChanged();
									}
									else {
										stopLoading(bLoad);
									}
									} catch (JSONException e) {
											e.printStackTrace();
											stopLoading(bLoad);
											Toast.makeText(PushPointListMeSendPointActivity.this, "调用接口失败",Toast.LENGTH_LONG).show();
										}
								}
								else {
									stopLoading(bLoad);
								}
						}
				

				public void onFailure(Throwable t, int errorNo,String strMsg) {
					stopLoading(bLoad);
					Toast.makeText(PushPointListMeSendPointActivity.this,"调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListMeSendPointActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListMeSendPointActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}

	}	

	/**
	 * Ends whichever pull indicator the request started; the refresh branch passes the current
	 * time to stopRefresh.
	 */
	private void stopLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(getDate());
			listView.NotRefreshAtBegin();
		}
	}

	/**
	 * Formats the current time as two-digit month and day with Chinese month and day markers,
	 * followed by 24-hour hours and minutes, for the list's refresh label.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}

	
	/**
	 * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		CircleImageView userImg;
		TextView userName;
		TextView userCode;
		TextView sendTime;
		TextView sendPoint;
		TextView sendTotalPoint;

	} 
	
	/**
	 * Adapter over the activity's mMeSendPointList; each row id is simply its position.
	 */
	class PointListMeSendPointAdapter extends BaseAdapter {

		private Context mContext; 
		private LayoutInflater mInflater = (LayoutInflater) PushPointListMeSendPointActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		public PointListMeSendPointAdapter(Context c) {
			mContext = c; 
		}
	
		public int getCount() {
			return mMeSendPointList == null ? 0 : mMeSendPointList.size();
		} 
		
		public MeSendPointInfo getItem(int position) {
			return mMeSendPointList.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		} 
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			
			// A new row is inflated without a parent and gets a fresh holder; a recycled row
			// reuses the holder stored in its tag.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.item_pushpointlist_me_send_point, null);
				holder = new ViewHolder();
				holder.userImg = (CircleImageView)convertView.findViewById(R.id.userImg);
				holder.userName = (TextView)convertView.findViewById(R.id.userName);
				holder.userCode = (TextView)convertView.findViewById(R.id.userCode);
				holder.sendTime = (TextView)convertView.findViewById(R.id.sendTime);
				holder.sendPoint = (TextView)convertView.findViewById(R.id.sendPoint);
				holder.sendTotalPoint = (TextView)convertView.findViewById(R.id.sendTotalPoint);
				convertView.setTag(holder); 
			} else {
					holder = (ViewHolder) convertView.getTag(); 
				} 
	

			MeSendPointInfo item = mMeSendPointList.get(position);

			holder.sendTime.setText(String.format(PushPointListMeSendPointActivity.this.getResources().getString(R.string.send_time),
					item.getSendTime()));
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			// The sent amount is negated before formatting, so a pointChange of -5 is shown as 5.
			holder.sendPoint.setText(String.format(PushPointListMeSendPointActivity.this.getResources().getString(R.string.send_point),
					-item.getSendPoint()));
			// The running total is turned into a string before it goes into the point format
			// resource.
			holder.sendTotalPoint.setText(String.format(PushPointListMeSendPointActivity.this.getResources().getString(R.string.point),
					item.getSendTotalPoint()+""));
			// Rows whose friend info has not arrived yet pass a null URL here.
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			
			return convertView; 
		} 
	
	} 
	
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {
		@Override
		public void onRefresh() {		
			// Refresh always restarts from page 1.
			GetFriendSendPoint(1, size, false);
		}
	}
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {		
			// Asks for the page after the last one merged; friendPushPage itself changes only when
			// that page loads successfully.
			GetFriendSendPoint(friendPushPage+1, size, true);
		}

	}


}
