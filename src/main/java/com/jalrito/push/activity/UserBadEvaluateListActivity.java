/*
 * Shows a paged list of bad evaluations left for the user named in the launching intent, loads
 * each page with a JSON POST request, and opens a detail screen when a row is tapped. The
 * pull-to-refresh and load-more listeners both call GetUserBadEvaluateList, which turns each page
 * into UserBadEvaluateListInfo entries stored in mUserBadEvaluateList, the list the adapter reads.
 * For each entry it also sends a request for the comment text and, when UserUtils has no stored
 * user, another for the commenter's name, image and code. Those later callbacks fill in entries
 * that are already listed and call notifyDataSetChanged, so rows can appear before all their text
 * does. friendPushPage records how many pages have been merged so that load-more asks for the next
 * one.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class UserBadEvaluateListActivity extends Activity {

	/**
	 * Preferences file "push"; its "userId" string is the id sent with each comment-text request.
	 */
	private SharedPreferences settings;
	/**
	 * Id of the user whose bad evaluations are listed, read from a long extra and kept as a
	 * string; it is sent with page and friend-info requests and passed on to the detail screen.
	 */
	private String userId = "";
	private String userCode = "";
	private String userName = "";
	private String userImg = "";
	/**
	 * Both evaluation counts come from the intent and are only forwarded to the detail screen,
	 * never shown here.
	 */
	private long userBadEvaluateCount=0;
	private long userGoodEvaluateCount=0;
	private String token = "";
	private String refreshDate = "";
	
	private ImageView back;
	private XListView listView;
	
	/**
	 * Last page merged into the list: set back to 1 by a refresh and raised by one after each
	 * successful load-more.
	 */
	private int friendPushPage = 1;
	/**
	 * Page size sent with every list request.
	 */
	private int size = 50;
	private boolean isLoad = false;
	
	/**
	 * Entries the adapter shows; a refresh replaces its contents and a load-more appends to them.
	 */
	List<UserBadEvaluateListInfo> mUserBadEvaluateList = new ArrayList<UserBadEvaluateListInfo>();
	private UserBadEvaluateListAdapter mListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_bad_evaluate_list);
		
		// Created before the adapter, because getView loads every row's avatar through it.
		mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
		
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		// All identity values come from the intent extras; userId arrives as a long, the rest as
		// strings.
		Bundle bundle=getIntent().getExtras();
		userId = String.valueOf(bundle.getLong("userId"));
		userCode = bundle.getString("userCode");
		userName = bundle.getString("userName");
		userImg = bundle.getString("userImg");
		userBadEvaluateCount=bundle.getLong("userBadEvaluateCount");
		userGoodEvaluateCount=bundle.getLong("userGoodEvaluateCount");
		token = bundle.getString("token");
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		listView = (XListView) findViewById(R.id.bad_evaluate_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one from the list position before indexing the adapter, so position 1
				// selects the first entry.
				UserBadEvaluateListInfo userBadEvaluateListInfo = mListAdapter.getItem(position - 1);
				Intent intent = new Intent(UserBadEvaluateListActivity.this, BadEvaluationDetailActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("userImg", userImg);
				intent.putExtra("userName", userName);
				intent.putExtra("userCode", userCode);
				intent.putExtra("userBadEvaluateCount", userBadEvaluateCount);
				intent.putExtra("userGoodEvaluateCount", userGoodEvaluateCount);
				intent.putExtra("token", token);
				intent.putExtra("commentUserId", String.valueOf(userBadEvaluateListInfo.getUserId()));
				intent.putExtra("commentUserCode", userBadEvaluateListInfo.getUserCode());
				intent.putExtra("commentUserName", userBadEvaluateListInfo.getUserName());
				intent.putExtra("commentUserImg", userBadEvaluateListInfo.getUserImg());
				intent.putExtra("commentUserBadEvaluateCount", userBadEvaluateListInfo.getBadEvaluateCount());
				intent.putExtra("commentUserGoodEvaluateCount", userBadEvaluateListInfo.getGoodEvaluateCount());
				// Values filled by the later comment or friend-info requests may still be null
				// here if those requests have not answered yet.
				intent.putExtra("commentImg", userBadEvaluateListInfo.getEvaluateImg());
				intent.putExtra("comment", userBadEvaluateListInfo.getEvaluateData());
				intent.putExtra("commentTime", userBadEvaluateListInfo.getEvaluateTime());
				intent.putExtra("pushData", userBadEvaluateListInfo.getPushData());
				startActivity(intent);
			}
		});
		
		mListAdapter = new UserBadEvaluateListAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);
		
		// No request is made directly in onCreate; GetUserBadEvaluateList is called only from the
		// refresh and load-more listeners.
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}

	/**
	 * Posts the userId, page and size to the list URL and builds one entry per element of the
	 * returned "list" array; bLoad chooses between appending (load-more) and replacing (refresh).
	 * Every path through onSuccess and onFailure stops the indicators so the list view does not
	 * stay in a loading state.
	 */
	private void GetUserBadEvaluateList(int page,int size,final boolean bLoad){
		try{
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();
			// Each request in this file uses three retries and a 5000 ms timeout.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getUserBadEvaluateListUrl(token),new StringEntity(param.toString(),"UTF-8"),"application/json",new AjaxCallBack<Object>() {
	            @Override
	            public void onSuccess(Object t) {
	            	// An empty body returns without touching the list; the refresh and load
	            	// indicators stop.
	            	if((t == null) || t.toString().equals("")){
	            		listView.stopRefresh(getDate());
	            		listView.stopLoadMore();
	            		return;
	            	}
	            	System.out.println("JsonStr:"+t.toString());
	            	try {
						JSONObject result = new JSONObject(t.toString());
						// Only status 200 is treated as a page; "count" is read but the page
						// counter does not depend on it.
						int status = result.getInt("status");
						@SuppressWarnings("unused")
						long count = result.getLong("count");
						// Any other status leaves the list and the page counter unchanged, shows
						// nothing and stops the indicators.
						if(status == 200){
							JSONArray list = result.getJSONArray("list");
							final List<UserBadEvaluateListInfo> userBadEvaluateInfoList = new ArrayList<UserBadEvaluateListInfo>();
							for(int i=0;i<list.length();i++){
								JSONObject info = list.getJSONObject(i);
								// Declared final so the request callbacks below can fill this same
								// entry after it is already in the list.
								final UserBadEvaluateListInfo userBadEvaluateListInfo = new UserBadEvaluateListInfo();
								userBadEvaluateListInfo.setEvaluateId(info.getLong("id"));
								userBadEvaluateListInfo.setPushDataId(info.getLong("taskId"));
								userBadEvaluateListInfo.setEvaluateTime(info.getString("createTime"));
								userBadEvaluateListInfo.setPushData(info.getString("pushContent"));
								userBadEvaluateListInfo.setEvaluateImg(info.getString("commentImageUrl"));
								long commentUserId = info.getLong("commentUserId");
								userBadEvaluateListInfo.setUserId(commentUserId);
								
								// Asks for the comment text separately; the page itself carries no
								// comment content.
								try{
									FinalHttp fh = new FinalHttp();
									fh.configRequestExecutionRetryCount(3);
									fh.configTimeout(5000);
									JSONObject newparam = new JSONObject();
									// Uses the id stored in preferences, not the listed user's
									// userId field.
									newparam.put("userId", Long.parseLong(settings.getString("userId", "")));
									newparam.put("commentId",userBadEvaluateListInfo.getEvaluateId());
									
									fh.post(PushTools.getEvaluateInfoUrl(token),new StringEntity(newparam.toString(),"UTF-8"),"application/json",new AjaxCallBack<Object>() {
								            @Override
								            public void onSuccess(Object t) {
								            	if((t == null) || t.toString().equals("")){
								            		return;
								            	}
								            	System.out.println("JsonStr:"+t.toString());
								            	try {
													JSONObject resultFriend = new JSONObject(t.toString());
													int status = resultFriend.getInt("status");
													if(status == 200){
														// Once the text arrives the adapter is told to
														// redraw, so the row's evaluation text appears late.
														userBadEvaluateListInfo.setEvaluateData(resultFriend.getString("commentContent"));
														mListAdapter.notifyDataSetChanged();
													}					
												} catch (JSONException e) {
													e.printStackTrace();
												}	            		
								            }
								      });
								}catch(UnsupportedEncodingException e){
									e.printStackTrace();
								}
								// Counts are set after the comment request is sent but before any
								// callback can run on this entry.
								userBadEvaluateListInfo.setBadEvaluateCount(info.getLong("badCommentCount"));
								userBadEvaluateListInfo.setGoodEvaluateCount(info.getLong("goodCommentCount"));
								// A stored user supplies name, image and code at once; otherwise
								// they are fetched over the network.
								User commentUserInfo = UserUtils.getUser(String.valueOf(commentUserId));
								if(commentUserInfo == null){
									Log.i("PushPointListFriendActivity","通过网络获取="+commentUserId);
									// The entry is added before its friend info returns, so the
									// row first shows without name, code or avatar.
									userBadEvaluateInfoList.add(userBadEvaluateListInfo);
									try{
										FinalHttp fh = new FinalHttp();
										fh.configRequestExecutionRetryCount(3);
										fh.configTimeout(5000);
										JSONObject newparam = new JSONObject();
										newparam.put("userId", userId);
										newparam.put("friendId", commentUserId);
										
										// Looks up the commenter as a friend of the listed user;
										// on status 200 the "friendInfo" object supplies name,
										// image URL and code.
										fh.post(PushTools.getFriendInfoUrl(token),new StringEntity(newparam.toString(),"UTF-8"),"application/json",new AjaxCallBack<Object>() {
									            @Override
									            public void onSuccess(Object t) {
									            	if((t == null) || t.toString().equals("")){
									            		return;
									            	}
									            	System.out.println("JsonStr:"+t.toString());
									            	try {
														JSONObject resultFriend = new JSONObject(t.toString());
														int status = resultFriend.getInt("status");
														if(status == 200){
															JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
															userBadEvaluateListInfo.setUserName(infoObj.getString("name"));
															userBadEvaluateListInfo.setUserImg(infoObj.getString("imageUrl"));
															userBadEvaluateListInfo.setUserCode(infoObj.getString("code"));
															mListAdapter.notifyDataSetChanged();
														}					
													} catch (JSONException e) {
														e.printStackTrace();
													}	            		
									            }
									      });
									}catch(UnsupportedEncodingException e){
										e.printStackTrace();
									}
								}else{
									userBadEvaluateListInfo.setUserName(commentUserInfo.getUserName());
									userBadEvaluateListInfo.setUserImg(commentUserInfo.getUserImg());
									userBadEvaluateListInfo.setUserCode(commentUserInfo.getCode());
									userBadEvaluateInfoList.add(userBadEvaluateListInfo);
								}
							}
							// Entries keep the server's order in both branches because each is
							// added inside the loop before the next element is read.
							if(bLoad){
								mUserBadEvaluateList.addAll(userBadEvaluateInfoList);
								listView.stopLoadMore();
								// Example: after a refresh friendPushPage is 1, load-more asks for
								// page 2, and this success makes it 2 so the next load-more asks
								// for 3.
								friendPushPage++;
							}else{
								// A refresh discards all earlier pages, including any loaded by
								// load-more, and restarts the counter at 1.
								mUserBadEvaluateList.clear();
								mUserBadEvaluateList.addAll(userBadEvaluateInfoList);
								friendPushPage = 1;
								listView.stopRefresh(getDate());
								listView.NotRefreshAtBegin();
								listView.stopLoadMore();
							}
							mListAdapter.notifyDataSetChanged();
						}else{
							// Non-200 status: indicators stop, nothing else changes.
							listView.stopRefresh(getDate());
							listView.stopLoadMore();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listView.stopRefresh(getDate());
						listView.stopLoadMore();
						Toast.makeText(UserBadEvaluateListActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
					}   	
	            }
	            @Override
	            public void onFailure(Throwable t, int errorNo,
	                    String strMsg) {
	            	listView.stopRefresh(getDate());
	            	listView.stopLoadMore();
	            	Toast.makeText(UserBadEvaluateListActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
	            }
			});
		}catch(JSONException e){
			e.printStackTrace();
			Toast.makeText(this, "调用接口失败", Toast.LENGTH_LONG).show();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			Toast.makeText(this, "调用接口失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Label for the refresh time, e.g. March 5 at 09:07 formats as "03月05日 09:07".
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}
	
	/**
	 * Pull-to-refresh always asks for page 1 and replaces the list.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener{
		@Override
		public void onRefresh() {
			GetUserBadEvaluateList(1, size, false);
		}
	}

	/**
	 * Asks for the page after friendPushPage; the counter only moves when that request succeeds
	 * with status 200.
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore{
		@Override
		public void onLoadMore() {
			GetUserBadEvaluateList(friendPushPage+1, size, true);
		}
	}
	
	/**
	 * Row views cached on each inflated row through setTag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder{
		TextView evaluateTime;
		TextView pushData;
		TextView userName;
		CircleImageView userImg;
		TextView userCode;
		TextView good_evaluate_total;
		TextView bad_evaluate_total;
		TextView evaluateData;
	}
	
	private ImageLoader mImageLoader;
	
	/**
	 * Reads mUserBadEvaluateList of the enclosing activity directly, so it needs
	 * notifyDataSetChanged after every change to that list or to an entry.
	 */
	class UserBadEvaluateListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private Context mContext;
		
		public UserBadEvaluateListAdapter(Context context){
			// The inflater comes from the activity's own getSystemService, not from the context
			// argument.
			mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Returns 0 when the list reference is null instead of throwing.
			return mUserBadEvaluateList == null ? 0 : mUserBadEvaluateList.size();
		}

		@Override
		public UserBadEvaluateListInfo getItem(int arg0) {
			return mUserBadEvaluateList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as the item id.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches views only when no recycled row is offered; otherwise the holder
			// stored in the tag is reused.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_user_bad_evaluate_list, null);
				holder = new ViewHolder();
				holder.evaluateTime = (TextView) convertView.findViewById(R.id.evaluateTime);
				holder.pushData = (TextView) convertView.findViewById(R.id.pushData);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.userImg = (CircleImageView) convertView.findViewById(R.id.userImg);
				holder.userCode = (TextView) convertView.findViewById(R.id.userCode);
				holder.good_evaluate_total = (TextView) convertView.findViewById(R.id.good_evaluate_total);
				holder.bad_evaluate_total = (TextView) convertView.findViewById(R.id.bad_evaluate_total);
				holder.evaluateData = (TextView) convertView.findViewById(R.id.evaluateData);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			UserBadEvaluateListInfo item = mUserBadEvaluateList.get(position);
			// The evaluation time is inserted into the help_push_evaluatetime format string.
			holder.evaluateTime.setText(String.format(getResources().getString(R.string.help_push_evaluatetime),item.getEvaluateTime()));
			holder.pushData.setText(item.getPushData());
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			holder.evaluateData.setText(item.getEvaluateData());
			holder.good_evaluate_total.setText(String.valueOf(item.getGoodEvaluateCount()));
			holder.bad_evaluate_total.setText(String.valueOf(item.getBadEvaluateCount()));
			// The avatar is loaded through the shared loader for every bind, including recycled
			// rows.
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			return convertView;
		}
	}
	
	/**
	 * One row's data: ids, time, push content and image URL from the page, counts from the page,
	 * and name, code, avatar and comment text filled either at once or by later request callbacks.
	 */
	private class UserBadEvaluateListInfo{
		long userId;
		long pushDataId;
		long evaluateId;
		String userName;
		String userCode;
		String userImg;
		String evaluateImg;
		String evaluateData;
		String evaluateTime;
		long good_evaluate_count;
		long bad_evaluate_count;
		String pushData;
		
		public long getUserId() {
			return userId;
		}
		public void setUserId(long userId) {
			this.userId = userId;
		}
		public long getPushDataId() {
			return pushDataId;
		}
		public void setPushDataId(long pushDataId) {
			this.pushDataId = pushDataId;
		}
		public long getEvaluateId() {
			return evaluateId;
		}
		public void setEvaluateId(long evaluateId) {
			this.evaluateId = evaluateId;
		}
		public String getEvaluateImg() {
			return evaluateImg;
		}
		public void setEvaluateImg(String evaluateImg) {
			this.evaluateImg = evaluateImg;
		}
		public long getGoodEvaluateCount() {
			return good_evaluate_count;
		}
		public void setGoodEvaluateCount(long good_evaluate_count) {
			this.good_evaluate_count = good_evaluate_count;
		}
		public long getBadEvaluateCount() {
			return bad_evaluate_count;
		}
		public void setBadEvaluateCount(long bad_evaluate_count) {
			this.bad_evaluate_count = bad_evaluate_count;
		}
		public void setPushData(String pushData) {
			this.pushData = pushData;
		}
		public String getPushData() {
			return pushData;
		}
		public void setEvaluateTime(String evaluateTime) {
			this.evaluateTime = evaluateTime;
		}
		public String getEvaluateTime() {
			return evaluateTime;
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
		public void setEvaluateData(String evaluateData) {
			this.evaluateData = evaluateData;
		}
		public String getEvaluateData() {
			return evaluateData;
		}

	}
}
