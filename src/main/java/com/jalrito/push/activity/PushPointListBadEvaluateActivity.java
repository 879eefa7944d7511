/*
 * Shows a paged, pull-to-refresh list of negative evaluations for the user named in the launching
 * intent, and fills in each row with further network calls. onCreate connects the XListView's
 * refresh and load-more listeners to GetBadEvaluatePointList. That method posts a page request
 * and, for each returned entry, sends a request for the commenter's good and bad totals. When
 * UserUtils has no cached user, it also asks for the commenter's name, image and code. Those later
 * responses change row objects already held in mBadEvaluatePointList and call
 * notifyDataSetChanged, so rows fill in as answers arrive, and BadEvaluatePointListAdapter renders
 * that shared list.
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

public class PushPointListBadEvaluateActivity extends Activity {
	private String userId = "";
	private String token = "";
	private String refreshDate = "";
	/**
	 * Highest page merged so far: a refresh resets it to 1 and each successful load-more raises it
	 * by one.
	 */
	private int badEvaluatePointListPage= 1;
	/**
	 * Number of entries requested per page, sent with every list request.
	 */
	private int size = 50;

	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	private XListView listView;
	private BadEvaluatePointListAdapter mListAdapter;

	private ImageView back;
	
	/**
	 * Backing list read by the adapter; only the list request's success path changes it, replacing
	 * it on refresh and appending to it on load-more.
	 */
	List<BadEvaluatePointListInfo> mBadEvaluatePointList = new ArrayList<BadEvaluatePointListInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_point_list_bad_evaluate);
		// The launching intent must carry extras with userId and token; without any extras
		// getExtras returns null and the next line throws.
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
			}
		});
		mListAdapter = new BadEvaluatePointListAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);
		// Shows the current time as the last refresh time before the first load starts.
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}

	/**
	 * Posts one page request and merges the result into mBadEvaluatePointList: bLoad true appends
	 * (load-more) and false replaces (refresh). page and size are sent as given, and the page
	 * counter changes only after a response with status 200.
	 */
	private void GetBadEvaluatePointList(int page, int size,final boolean bLoad)
	{
		JSONObject param;
		try {
			param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			
			FinalHttp fh = new FinalHttp();
	        
			// Three retries and a 5000 ms timeout; the nested requests below use the same
			// settings.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			
			fh.post(PushTools.getBadEvaluatePointListUrl(token), new StringEntity(param.toString(),"UTF-8"), "application/json", new AjaxCallBack(){
				
				@Override
				public void onSuccess(Object t) {
					// A null or empty response body only stops the indicators.
					if(t != null && !t.toString().equals("")){
						System.out.println("JsonStr:" + t.toString());
						
						JSONObject result;
						try {
							result = new JSONObject(t.toString());
							int status = result.getInt("status");
							// Any other status leaves the list and the page counter unchanged and
							// stops the indicators.
							if (status==200) {
								JSONArray list = result.getJSONArray("list");
								
								List<BadEvaluatePointListInfo> userBadEvaluateInfoList = new ArrayList<BadEvaluatePointListInfo>();
								
								// A missing or mistyped key in any entry throws JSONException and
								// jumps to the outer catch, leaving the shown list unchanged.
								// Requests already sent for earlier entries still complete, but
								// they update objects that never reach the list.
								for (int i = 0; i < list.length(); i++) {
									JSONObject info = list.getJSONObject(i);
									final BadEvaluatePointListInfo userBadEvaluateListInfo = new BadEvaluatePointListInfo();
									userBadEvaluateListInfo.setEvaluateId(info.getLong("id"));
									userBadEvaluateListInfo.setPushDataId(info.getLong("taskId"));
									userBadEvaluateListInfo.setTaskId(info.getLong("taskId"));
									userBadEvaluateListInfo.setCreateTime(info.getString("createTime"));
									userBadEvaluateListInfo.setPushData(info.getString("pushContent"));
									userBadEvaluateListInfo.setPointChange(info.getLong("pointChange"));
									// The commenter id drives both the totals request and the user
									// lookup below.
									final long commentUserId = info.getLong("commentUserId");
									userBadEvaluateListInfo.setUserId(commentUserId);
									try {										
										FinalHttp fh = new FinalHttp();
										
										fh.configRequestExecutionRetryCount(3);
										fh.configTimeout(5000);
										
										JSONObject newparam = new JSONObject();
										
										// Asks for the totals of the commenting user, sent as a
										// number.
										newparam.put("userId", commentUserId);
										
										fh.post(PushTools.getUserEvaluateTotalUrl(token), new StringEntity(newparam.toString(),"UTF-8"), "application/json", new AjaxCallBack(){
											
											@Override
											public void onSuccess(Object t) {
												if(t != null && !t.toString().equals("")){
													System.out.println("JsonStr:" + t.toString());
													
													JSONObject resultFriend;
													try {
														resultFriend = new JSONObject(t.toString());
														int status = resultFriend.getInt("status");
														// The callback writes to the same object that is
														// added to the list, so until it returns, the row
														// shows counts of 0.
														if (status==200) {
															userBadEvaluateListInfo.setBadEvaluateCount(resultFriend.getLong("badCommentCount"));
															userBadEvaluateListInfo.setGoodEvaluateCount(resultFriend.getLong("goodCommentCount"));
															mListAdapter.notifyDataSetChanged();
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										});
										
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									// A cached user fills the name, image and code at once.
									// Otherwise the entry is added first with those fields null,
									// and the row fills in when the friend-info response arrives.
									User commentUserInfo = UserUtils.getUser(commentUserId + "");
									if(null == commentUserInfo){
										Log.i("PushPointListFriendActivity", "通过网络获取=" + commentUserId );
										userBadEvaluateInfoList.add(userBadEvaluateListInfo);
										try {										
											FinalHttp fh = new FinalHttp();
											
											fh.configRequestExecutionRetryCount(3);
											fh.configTimeout(5000);
											
											JSONObject newparam = new JSONObject();
											
											// This request sends the viewer's own id, with the
											// commenter as friendId.
											newparam.put("userId", userId);
											newparam.put("friendId", commentUserId);
											
											fh.post(PushTools.getFriendInfoUrl(token), new StringEntity(newparam.toString(),"UTF-8"), "application/json", new AjaxCallBack(){
												
												@Override
												public void onSuccess(Object t) {
													if(t != null && !t.toString().equals("")){
														System.out.println("JsonStr:" + t.toString());
														
														JSONObject resultFriend;
														try {
															resultFriend = new JSONObject(t.toString());
															int status = resultFriend.getInt("status");
															if (status==200) {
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
												}
											});
											
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
									}else{
										userBadEvaluateListInfo.setUserName(commentUserInfo.getUserName());
										userBadEvaluateListInfo.setUserImg(commentUserInfo.getUserImg());
										userBadEvaluateListInfo.setUserCode(commentUserInfo.getCode());
										userBadEvaluateInfoList.add(userBadEvaluateListInfo);
									}
									
								}
								
								// Example: after a refresh the counter is 1, so load-more asks for
								// page 2 and on success sets the counter to 2; the next load-more
								// asks for 3. A failed load leaves the counter alone, so a retry
								// asks for the same page again.
								if(bLoad)
								{
									mBadEvaluatePointList.addAll(userBadEvaluateInfoList);
									listView.stopLoadMore();
									badEvaluatePointListPage++;
								}else{
									mBadEvaluatePointList.clear();
									mBadEvaluatePointList.addAll(userBadEvaluateInfoList);
									badEvaluatePointListPage = 1;
									listView.stopRefresh(getDate());
									listView.NotRefreshAtBegin();
									listView.stopLoadMore();
								}
								
								// Runs for both modes so the list view redraws from the updated
								// backing list.
								mListAdapter.notifyDataSetChanged();
							}else{
								listView.stopRefresh(getDate());
								listView.stopLoadMore();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							listView.stopRefresh(getDate());
							listView.stopLoadMore();
							Toast.makeText(PushPointListBadEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
						}
						
					}else{
						listView.stopRefresh(getDate());
						listView.stopLoadMore();
					}
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// Only the indicator for the current mode is stopped; the list and page
					// counter are not touched.
					if(bLoad)
					{
						listView.stopLoadMore();
					}else{
						listView.stopRefresh(getDate());
					}
					Toast.makeText(PushPointListBadEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListBadEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListBadEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}
		
	}
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			// A refresh always requests page 1.
			GetBadEvaluatePointList(1, size, false);
		}
	}

	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			// Requests the page after the last merged one.
			GetBadEvaluatePointList(badEvaluatePointListPage + 1, size, true);
		}
	}
	
	/* 日期转换方法 */
	public String getDate() {
		// Example: 7 March at 14:05 formats as "03月07日 14:05", which is shown as the list's
		// refresh time.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		return sdf.format(new Date());
	}
	
	/**
	 * Holds a row's child views and is stored as the row's tag, so findViewById runs only when a
	 * row is first inflated.
	 */
	public static class ViewHolder {
		TextView createTime;
		TextView pushData;
		TextView userName;
		CircleImageView userImg;
		TextView userCode;
		TextView good_evaluate_total;
		TextView bad_evaluate_total;
		TextView evaluatePoint;
		
	}

	class BadEvaluatePointListAdapter extends BaseAdapter {
		/**
		 * Inflater comes from the activity itself, not from the context passed to the constructor.
		 */
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private Context mContext;

		public BadEvaluatePointListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Reports zero rows if the backing list is null.
			return mBadEvaluatePointList == null ? 0 : mBadEvaluatePointList.size();
		}

		@Override
		public BadEvaluatePointListInfo getItem(int arg0) {
			return mBadEvaluatePointList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are positions, so an id can point to a different entry after a refresh.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_bad_evaluate_point_list, null);
				holder = new ViewHolder();
				holder.createTime = (TextView) convertView.findViewById(R.id.evaluateTime);
				holder.pushData = (TextView) convertView.findViewById(R.id.pushData);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.userImg = (CircleImageView) convertView.findViewById(R.id.userImg);
				holder.userCode = (TextView) convertView.findViewById(R.id.userCode);
				holder.good_evaluate_total = (TextView) convertView.findViewById(R.id.good_evaluate_total);
				holder.bad_evaluate_total = (TextView) convertView.findViewById(R.id.bad_evaluate_total);
				holder.evaluatePoint = (TextView) convertView.findViewById(R.id.evaluatePoint);
				convertView.setTag(holder);
			} else {
				// A recycled row reuses its holder; every field is set again below, so nothing
				// from the previous row remains.
				holder = (ViewHolder) convertView.getTag();
			}

			final BadEvaluatePointListInfo item = mBadEvaluatePointList.get(position);
			// Both texts come from format string resources; the point change is passed as a long
			// and is coloured red on every row.
			holder.createTime.setText(String.format(getResources().getString(R.string.help_push_evaluatetime), item.getCreateTime()));
			holder.pushData.setText(item.getPushData());
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			holder.evaluatePoint.setText(String.format(getResources().getString(R.string.point), item.getPointChange()));
			holder.evaluatePoint.setTextColor(getResources().getColor(R.color.pushRed));
			holder.good_evaluate_total.setText("" + item.getGoodEvaluateCount());
			holder.bad_evaluate_total.setText("" + item.getBadEvaluateCount());
			// 加载图片
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			return convertView;
		}

	}
	
	/**
	 * Row model filled in stages: list fields first, then name, image and code from the cache or
	 * the friend-info response, then the good and bad totals. Fields not yet filled stay null or
	 * 0, and the adapter shows them as they are.
	 */
	private class BadEvaluatePointListInfo {
		long evaluateId;
	    long pushDataId;
	    long userId;
	    long taskId;
	    long pointChange;
	    String evaluateImg;
	    
	    String pushData;
	    String createTime;
	    String userName;
	    String userCode;
	    String userImg;
	    
	    /**
	     * Totals from the totals request; they stay 0 until it returns status 200.
	     */
	    long good_evaluate_count;
	    long bad_evaluate_count;
		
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
		
		public long getTaskId() {
			return taskId;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}
		
		public long getPointChange() {
			return pointChange;
		}

		public void setPointChange(long pointChange) {
			this.pointChange = pointChange;
		}

		public void setPushData(String pushData) {
			this.pushData = pushData;
		}

		public String getPushData() {
			return pushData;
		}
		
	    public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public String getCreateTime() {
			return createTime;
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
	}
}
