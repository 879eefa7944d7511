/*
 * Shows a paged, pull-to-refresh list of point changes from evaluations, loaded as JSON from a
 * server for the user whose id and token arrive in the launching intent. The XListView's refresh
 * and load-more listeners both call GetBadToGoodEvaluatePointList, which posts userId, page and
 * size and turns each returned entry into a BadToGoodEvaluatePointListInfo. For each entry it
 * sends a second request for the commenting user's good and bad comment totals. If
 * UserUtils.getUser has no record of that user, it sends a third request for the name, image and
 * code. Those nested callbacks fill in fields on info objects that the shared list holds by
 * reference, then call notifyDataSetChanged so the adapter redraws. A refresh replaces the list
 * and resets the page counter, while a load-more appends to the list and advances the counter.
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

public class PushPointListChangeGoodActivity extends Activity {

	private ImageView back;
	private XListView listView;
	private BadToGoodEvaluatePointListAdapter mListAdapter;

	private String userId = "";
	private String token = "";

	/**
	 * Holds the last-refresh label in the same month-day and 24-hour time format that getDate
	 * produces.
	 */
	private String refreshDate = "";

	/**
	 * Last page successfully shown. onLoadMore asks for this plus one, so after a refresh it is 1,
	 * the next load-more requests page 2, and only a successful reply raises it to 2.
	 */
	private int friendPushPage = 1;
	/**
	 * Page size sent with every request, for both refresh and load-more.
	 */
	private int size = 50;

	/**
	 * Backing list read by the adapter. Only the outer success callback clears or extends it,
	 * after each page has been fully parsed.
	 */
	List<BadToGoodEvaluatePointListInfo> mBadToGoodEvaluatePointList = new ArrayList<BadToGoodEvaluatePointListInfo>();

	// 加载网络图片
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_point_list_change_good);

		// Shared loader that getView uses to fetch each row's avatar.
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		// The launching intent must carry extras. With none, getExtras() returns null and the next
		// line throws.
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		token = bundle.getString("token");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (XListView) findViewById(R.id.good_evaluate_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		mListAdapter = new BadToGoodEvaluatePointListAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);
		// Sets the time label before the first refresh starts, so the header has text from the
		// beginning.
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}

	/**
	 * bLoad selects between appending to the list (load-more) and replacing it (refresh). Each
	 * request retries up to 3 times with a 5000 ms timeout.
	 */
	private void GetBadToGoodEvaluatePointList(int page, final int size, final boolean bLoad) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getBadToGoodEvaluatePointListUrl(token), new StringEntity(param.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					// An empty reply only stops the spinner, leaving both the list and the page
					// counter unchanged.
					if (t == null || t.toString().equals("")) {
						stopListLoading(bLoad);
						return;
					}
					System.out.println("JsonStr:" + t.toString());

					try {
						JSONObject result = new JSONObject(t.toString());
						// A missing status key throws JSONException, which lands in the catch
						// below. Any status other than 200 just stops the spinner.
						int status = result.getInt("status");
						if (status == 200) {
							JSONArray list = result.getJSONArray("list");
							final List<BadToGoodEvaluatePointListInfo> badToGoodEvaluatePointList = new ArrayList<BadToGoodEvaluatePointListInfo>();

							for (int i = 0; i < list.length(); i++) {
								JSONObject info = list.getJSONObject(i);
								final BadToGoodEvaluatePointListInfo badToGoodEvaluatePointListInfo = new BadToGoodEvaluatePointListInfo();

								badToGoodEvaluatePointListInfo.setEvaluateId(info.getLong("id"));
								// pushDataId and taskId are both read from the same taskId field.
								badToGoodEvaluatePointListInfo.setPushDataId(info.getLong("taskId"));
								badToGoodEvaluatePointListInfo.setTaskId(info.getLong("taskId"));
								badToGoodEvaluatePointListInfo.setCreateTime(info.getString("createTime"));
								badToGoodEvaluatePointListInfo.setPushData(info.getString("pushContent"));
								badToGoodEvaluatePointListInfo.setPointChange(info.getLong("pointChange"));

								// This id drives both follow-up lookups, and it is also the key
								// for the local user cache.
								long commentUserId = info.getLong("commentUserId");
								badToGoodEvaluatePointListInfo.setUserId(commentUserId);

								try {
									// Per-row request for comment totals. Until it answers, both
									// counts keep the long default of 0, so the row first shows 0
									// and 0.
									FinalHttp fh = new FinalHttp();
									fh.configRequestExecutionRetryCount(3);
									fh.configTimeout(5000);
									JSONObject newparam = new JSONObject();
									newparam.put("userId", commentUserId);
									fh.post(PushTools.getUserEvaluateTotalUrl(token), new StringEntity(newparam.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
										@Override
										public void onSuccess(Object t) {
											if (t == null || t.toString().equals("")) {
												return;
											}
											System.out.println("JsonStr:" + t.toString());

											try {
												JSONObject resultFriend = new JSONObject(t.toString());
												int status = resultFriend.getInt("status");
												// Only a status 200 reply updates the counts. The
												// row then redraws through notifyDataSetChanged on
												// the shared adapter.
												if (status == 200) {
													badToGoodEvaluatePointListInfo.setBadEvaluateCount(resultFriend.getLong("badCommentCount"));
													badToGoodEvaluatePointListInfo.setGoodEvaluateCount(resultFriend.getLong("goodCommentCount"));

													mListAdapter.notifyDataSetChanged();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}

								// The cached user lookup is keyed by the id as a string. A null
								// result means the name, image and code must come from the
								// network.
								final User commentUserInfo = UserUtils.getUser(String.valueOf(commentUserId));
								if (commentUserInfo == null) {
									Log.i("PushPointListFriendActivity", "通过网络获取=" + commentUserId);

									// The row is added before its name, image and code are known.
									// These stay null until the friend-info reply below fills them
									// and notifies the adapter.
									badToGoodEvaluatePointList.add(badToGoodEvaluatePointListInfo);

									// 加载
									try {
										FinalHttp fh = new FinalHttp();
										fh.configRequestExecutionRetryCount(3);
										fh.configTimeout(5000);
										JSONObject newparam = new JSONObject();
										// The friend-info call needs both the viewing user's id
										// and the commenter's id.
										newparam.put("userId", userId);
										newparam.put("friendId", commentUserId);
										fh.post(PushTools.getFriendInfoUrl(token), new StringEntity(newparam.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
											@Override
											public void onSuccess(Object t) {
												if (t == null || t.toString().equals("")) {
													return;
												}
												System.out.println("JsonStr:" + t.toString());

												try {
													JSONObject resultFriend = new JSONObject(t.toString());
													int status = resultFriend.getInt("status");
													if (status == 200) {
														JSONObject infoObj = resultFriend.getJSONObject("friendInfo");

														badToGoodEvaluatePointListInfo.setUserName(infoObj.getString("name"));
														badToGoodEvaluatePointListInfo.setUserImg(infoObj.getString("imageUrl"));
														badToGoodEvaluatePointListInfo.setUserCode(infoObj.getString("code"));

														mListAdapter.notifyDataSetChanged();
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}

								} else {
									// A cached user fills the display fields right away, so these
									// rows are complete apart from the totals. Because both
									// branches add the row, every array entry appears in server
									// order.
									badToGoodEvaluatePointListInfo.setUserName(commentUserInfo.getUserName());
									badToGoodEvaluatePointListInfo.setUserImg(commentUserInfo.getUserImg());
									badToGoodEvaluatePointListInfo.setUserCode(commentUserInfo.getCode());

									badToGoodEvaluatePointList.add(badToGoodEvaluatePointListInfo);
								}
							}

							// Load-more path: append the page, close the footer, and only now
							// advance the counter, so a failed load-more retries the same page.
							if (bLoad) {
								mBadToGoodEvaluatePointList.addAll(badToGoodEvaluatePointList);
								listView.stopLoadMore();
								++friendPushPage;
							} else {
								// Refresh path: replace everything and reset the counter to 1 to
								// match the page that was requested.
								mBadToGoodEvaluatePointList.clear();
								mBadToGoodEvaluatePointList.addAll(badToGoodEvaluatePointList);
								friendPushPage = 1;
								listView.stopRefresh(getDate());
								listView.NotRefreshAtBegin();
								listView.stopLoadMore();
							}

							// Notifying after the swap lets the adapter read the new size and rows
							// together.
							mListAdapter.notifyDataSetChanged();

						} else {
							stopListLoading(bLoad);
						}
					} catch (JSONException e) {
						// A parse failure partway through the array discards the local page list,
						// leaving the shared list as it was. Follow-up requests already sent for
						// earlier entries still update objects that are no longer displayed.
						e.printStackTrace();
						stopListLoading(bLoad);
						Toast.makeText(PushPointListChangeGoodActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
					}

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// Network failure after the retries: close whichever indicator is open and
					// tell the user.
					stopListLoading(bLoad);
					Toast.makeText(PushPointListChangeGoodActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(PushPointListChangeGoodActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListChangeGoodActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ends only the indicator that matches the request kind. A refresh also gets a new time label.
	 */
	private void stopListLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(getDate());
		}
	}

	public String getDate() {
		// Month and day carry Chinese unit characters, followed by the time in 24-hour form.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA); // 24小时格式

		return sdf.format(new Date());
	}

	/**
	 * 刷新
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			// A refresh always asks for the first page, whatever friendPushPage currently is.
			GetBadToGoodEvaluatePointList(1, size, false);
		}
	}

	/**
	 * 加载更多
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			// Asks for the page after the last successful one, without changing friendPushPage
			// until the reply arrives.
			GetBadToGoodEvaluatePointList(friendPushPage + 1, size, true);
		}

	}

	/**
	 * Row model filled in up to three steps: the list entry, the comment totals, and the user's
	 * name, image and code. Numeric fields default to 0 and strings to null until their step
	 * completes.
	 */
	private class BadToGoodEvaluatePointListInfo {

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

		long good_evaluate_count;
		long bad_evaluate_count;
		String userName;
		String userCode;
		String userImg;

		String createTime;
		long pointChange;
		String pushData;

		long evaluateId;
		String evaluateImg;
		long pushDataId;
		long taskId;
		long userId;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		TextView createTime;
		TextView pushData;
		TextView userName;
		TextView userCode;
		TextView evaluatePoint;
		CircleImageView userImg;

		TextView good_evaluate_total;
		TextView bad_evaluate_total;
	}

	/**
	 * 
	 * @Description: 积分奖励
	 */
	class BadToGoodEvaluatePointListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public BadToGoodEvaluatePointListAdapter(Context context) {
			// The inflater comes from the enclosing activity rather than from the context passed
			// in.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		@Override
		public int getCount() {
			// Reports 0 rows when the list is null.
			return mBadToGoodEvaluatePointList == null ? 0 : mBadToGoodEvaluatePointList.size();
		}

		@Override
		public BadToGoodEvaluatePointListInfo getItem(int position) {
			return mBadToGoodEvaluatePointList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's id is its position in the current list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated with no parent only when there is no recycled view. The new holder
			// is attached as the view's tag for later reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_bad_evaluate_point_list, null);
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
				holder = (ViewHolder) convertView.getTag();
			}

			final BadToGoodEvaluatePointListInfo item = mBadToGoodEvaluatePointList.get(position);

			// createTime is inserted into the evaluation-time string resource.
			holder.createTime.setText(String.format(getResources().getString(R.string.help_push_evaluatetime), item.getCreateTime()));
			holder.pushData.setText(item.getPushData());
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());

			// A "+" is prepended to the point resource formatted with pointChange. For example,
			// with pointChange 5 the text is "+" followed by that resource filled with 5.
			holder.evaluatePoint.setText("+" + String.format(getResources().getString(R.string.point), item.getPointChange()));
			holder.evaluatePoint.setTextColor(getResources().getColor(R.color.pushmaincolor));

			// Concatenating with the empty string turns the long into text. Both totals show 0
			// until the totals reply arrives and the adapter redraws.
			holder.good_evaluate_total.setText(item.getGoodEvaluateCount() + "");
			holder.bad_evaluate_total.setText(item.getBadEvaluateCount() + "");

			// The avatar is loaded asynchronously. When the URL is still null, the later
			// notifyDataSetChanged from the friend-info reply rebinds the row with the real URL.
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);

			return convertView;
		}
	}
}
