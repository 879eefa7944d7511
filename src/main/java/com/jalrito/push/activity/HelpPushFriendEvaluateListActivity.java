/*
 * Shows a paged list of push items that a friend sent the current user, and lets the user like or
 * dislike each one through a web API. Pull-to-refresh and load-more on the list both go to
 * GetHelpPushFriendEvaluateList, which posts JSON, parses the reply into HelpPushEvaluateInfo rows
 * and fills the shared list that the inner adapter draws. Tapping a like button or the popup's
 * like choice posts through AddGoodEvaluate and patches the matching row in place. Dislike or
 * change actions open other activities for a result, and a RESULT_OK from them triggers a fresh
 * refresh.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpPushFriendEvaluateListActivity extends Activity {
	private ImageView back;
	/**
	 * Identity and auth values copied from the launching intent in onCreate and sent with every
	 * request and every launched activity.
	 */
	private String userId = "";
	private String friendId = "";
	private String token = "";
	private XListView listView;
	/**
	 * Last refresh label passed to the list header, built by getDate.
	 */
	private String refreshDate = "";
	/**
	 * Number of the last page merged into the list; a refresh resets it to 1 and each successful
	 * load-more raises it by one.
	 */
	private int friendPushPage = 1;
	/**
	 * Page size sent as "size" on every list request, for refresh and load-more alike.
	 */
	private int size = 50;
	private HelpPushEvaluateListAdapter mListAdapter;
	private LayoutInflater inflater;
	private boolean isLoad = false;

	/**
	 * Backing data for the adapter, filled by the list callback and edited by AddGoodEvaluate; the
	 * adapter reads it directly rather than holding a copy.
	 */
	List<HelpPushEvaluateInfo> mHelpPushFriendEvaluateList = Collections
			.synchronizedList(new ArrayList<HelpPushEvaluateInfo>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_push_friend_evaluate_list);
		// Reads the three ids from the intent extras; they must be present before any request
		// below is built.
		Bundle bundle = this.getIntent().getExtras();
		userId = bundle.getString("userId");
		friendId = bundle.getString("friendId");
		token = bundle.getString("token");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (XListView) findViewById(R.id.helppush_evaluate_listview);
		// The refresh listener fetches page 1 and replaces the list, while the load-more listener
		// fetches the next page and appends it.
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		inflater = LayoutInflater.from(this);
		// The adapter is built after inflater is set, because showPopupWindow later inflates its
		// dialog through that field.
		mListAdapter = new HelpPushEvaluateListAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);

		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		// No fetch is called directly here; the first load is left to startRefresh on the list.
		listView.startRefresh();
	}

	/**
	 * Posts userId, friendId, page and size, and on a 200 status turns each "list" entry into a
	 * row. With bLoad false the rows replace the list and paging restarts; with bLoad true they
	 * are appended. Any non-200 status, parse error or transport failure only stops the matching
	 * list indicator and shows a toast, so the list keeps its old rows.
	 */
	private void GetHelpPushFriendEvaluateList(int page, int size, final boolean bLoad) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("friendId", friendId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();
			// Each request retries up to three times with a 5000 ms timeout; AddGoodEvaluate uses
			// the same settings.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);

			fh.post(PushTools.getHelpPushFriendEvaluateListUrl(token),
					new StringEntity(param.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							// A null or empty reply body skips parsing and leaves the list as it
							// was.
							if (t != null) {
								if (!t.toString().equals("")) {
									System.out.println("JsonStr:"
											+ t.toString());
									try {
										JSONObject result = new JSONObject(t
												.toString());
										int status = result.getInt("status");
										// The value is not kept, but getLong throws when "count"
										// is missing, so such a reply goes to the catch branch and
										// its rows are not shown.
										result.getLong("count");

										if (status == 200) {
											JSONArray list = result
													.getJSONArray("list");
											List<HelpPushEvaluateInfo> helpPushEvaluateList = new ArrayList<HelpPushEvaluateInfo>();
											// Every key is read with a strict getter, so one entry
											// lacking a field throws and the whole page is dropped
											// rather than shown in part.
											for (int i = 0; i < list.length(); i++) {
												JSONObject info = list
														.getJSONObject(i);
												HelpPushEvaluateInfo publishHelpPushInfo = new HelpPushEvaluateInfo();

												publishHelpPushInfo
														.setTaskId(info
																.getLong("taskId"));
												publishHelpPushInfo
														.setPushTaskDetailId(info
																.getLong("id"));
												publishHelpPushInfo
														.setEvaluateTime(info
																.getString("createTime"));
												publishHelpPushInfo
														.setExpireTime(info
																.getString("expireTime"));
												publishHelpPushInfo
														.setPushData(info
																.getString("pushContent"));
												publishHelpPushInfo.setEvaluateStatus(info
														.getInt("commentType"));
												publishHelpPushInfo
														.setStatus(info
																.getInt("status"));
												helpPushEvaluateList
														.add(publishHelpPushInfo);
											}

											// Worked paging example: after a refresh
											// friendPushPage is 1, load-more asks for page 2, and
											// on success this line makes it 2, so the next
											// load-more asks for page 3. A failed load-more leaves
											// the counter alone, so retrying asks for the same
											// page.
											if (bLoad) {
												mHelpPushFriendEvaluateList
														.addAll(helpPushEvaluateList);
												listView.stopLoadMore();
												friendPushPage++;
											} else {
												// A refresh clears the list before adding, so rows
												// never duplicate across refreshes; the load-more
												// footer is also stopped in case a load was still
												// pending.
												mHelpPushFriendEvaluateList
														.clear();
												mHelpPushFriendEvaluateList
														.addAll(helpPushEvaluateList);
												friendPushPage = 1;
												listView.stopRefresh(getDate());
												listView.NotRefreshAtBegin();
												listView.stopLoadMore();
											}

											// Called only on the 200 path; the error paths change
											// no data, so no redraw is needed there.
											mListAdapter.notifyDataSetChanged();

										} else {
											// Stops whichever indicator the request started,
											// chosen by bLoad, so the list does not stay in a
											// loading state.
											stopListLoading(bLoad);
											Toast.makeText(
													HelpPushFriendEvaluateListActivity.this,
													"调用接口失败", Toast.LENGTH_LONG)
													.show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										stopListLoading(bLoad);
										Toast.makeText(
												HelpPushFriendEvaluateListActivity.this,
												"调用接口失败", Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							stopListLoading(bLoad);
							Toast.makeText(HelpPushFriendEvaluateListActivity.this, "调用接口失败",
									Toast.LENGTH_LONG).show();
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(HelpPushFriendEvaluateListActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(HelpPushFriendEvaluateListActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Ends the load-more footer when bLoad is true, else ends the pull-refresh header and stamps
	 * it with the current time.
	 */
	private void stopListLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(getDate());
		}
	}

	/**
	 * Formats the current time as month, day, hour and minute in a Chinese-locale pattern for the
	 * refresh header.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		return sdf.format(new Date());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("*****************requestCode" + requestCode);
		System.out.println("data:" + data);
		// Request codes 20 and 21 come from the change screens opened by the row image, and 23
		// from the add-evaluation screen. Each reloads from page 1 on RESULT_OK, and any other
		// result leaves the list untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 20:
				listView.startRefresh();
				break;
			case 21:
				listView.startRefresh();
				break;
			case 23:
				listView.startRefresh();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Draws one row per entry of mHelpPushFriendEvaluateList and wires each row's buttons to the
	 * rating actions, using the row's ids as the request keys.
	 */
	class HelpPushEvaluateListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public HelpPushEvaluateListAdapter(Context context) {
			super();
			this.mContext = context;
			mInflater = (LayoutInflater) HelpPushFriendEvaluateListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports 0 when the list is null, so an empty or unset list draws no rows.
			return mHelpPushFriendEvaluateList == null ? 0
					: mHelpPushFriendEvaluateList.size();
		}

		@Override
		public HelpPushEvaluateInfo getItem(int position) {
			return mHelpPushFriendEvaluateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions are used as ids, so an id is not stable once rows are replaced or
			// appended.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Row views are inflated once and cached in a ViewHolder on the view's tag; recycled
			// rows reuse those lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_help_push_evaluate, null);

				viewHolder = new ViewHolder();
				viewHolder.evaluateTime = (TextView) convertView
						.findViewById(R.id.evaluateTime);
				viewHolder.push_data = (TextView) convertView
						.findViewById(R.id.pushData);
				viewHolder.evaluate_name = (TextView) convertView
						.findViewById(R.id.evaluate_name);
				viewHolder.evaluate_status_img = (ImageView) convertView
						.findViewById(R.id.evaluate_status_img);
				viewHolder.evaluate_img = (ImageView) convertView
						.findViewById(R.id.evaluate_img);
				viewHolder.evaluate_good_img = (ImageView) convertView
						.findViewById(R.id.evaluate_good_img);
				viewHolder.evaluate_bad_img = (ImageView) convertView
						.findViewById(R.id.evaluate_bad_img);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each click listener below captures this row's item, so a recycled view is rebound to
			// its new item on every getView call.
			final HelpPushEvaluateInfo item = mHelpPushFriendEvaluateList
					.get(position);
			viewHolder.evaluateTime.setText(String.format(getResources()
					.getString(R.string.help_push_evaluatetime), item.getEvaluateTime()));
			viewHolder.push_data.setText(item.getPushData());
			// Status 0 rows can still be rated or changed: case 0 shows the separate like and
			// dislike buttons, while cases -1 and 1 hide them and show the current rating plus a
			// change image.
			switch (item.getStatus()) {
			case 0:
				// evaluate status: -1 disliked, 0 not yet evaluated, 1 liked
				switch (item.getEvaluateStatus()) {
				case 0:
					viewHolder.evaluate_name.setVisibility(View.VISIBLE);
					viewHolder.evaluate_status_img.setVisibility(View.GONE);
					viewHolder.evaluate_img
							.setImageResource(R.drawable.btn_mark);
					viewHolder.evaluate_img.setVisibility(View.GONE);
					viewHolder.evaluate_good_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_bad_img.setVisibility(View.VISIBLE);
					break;
				case -1:
					viewHolder.evaluate_name.setVisibility(View.GONE);
					viewHolder.evaluate_status_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_status_img
							.setImageResource(R.drawable.btn_dislike);
					viewHolder.evaluate_img
							.setImageResource(R.drawable.changegod);
					viewHolder.evaluate_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_good_img.setVisibility(View.GONE);
					viewHolder.evaluate_bad_img.setVisibility(View.GONE);
					break;
				case 1:
					viewHolder.evaluate_name.setVisibility(View.GONE);
					viewHolder.evaluate_status_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_status_img
							.setImageResource(R.drawable.btn_like);
					viewHolder.evaluate_img
							.setImageResource(R.drawable.btn_changebad);
					viewHolder.evaluate_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_good_img.setVisibility(View.GONE);
					viewHolder.evaluate_bad_img.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				break;
			// Status 1 rows only show the recorded rating, with the img_good or img_bad image.
			case 1:
				switch (item.getEvaluateStatus()) {
				case -1:
					viewHolder.evaluate_name.setVisibility(View.GONE);
					viewHolder.evaluate_status_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_status_img
							.setImageResource(R.drawable.btn_dislike);
					viewHolder.evaluate_img.setImageResource(R.drawable.img_bad);
					break;
				case 1:
					viewHolder.evaluate_name.setVisibility(View.GONE);
					viewHolder.evaluate_status_img.setVisibility(View.VISIBLE);
					viewHolder.evaluate_status_img
							.setImageResource(R.drawable.btn_like);
					viewHolder.evaluate_img.setImageResource(R.drawable.img_good);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			// Liking from the row posts directly with no confirmation screen.
			viewHolder.evaluate_good_img
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AddGoodEvaluate(item.getPushTaskDetailId(),
									item.getTaskId());
						}
					});

			// Disliking opens AddEvaluateActivity with request code 23 instead of posting here,
			// and passes commentType 0 along with the ids as strings.
			viewHolder.evaluate_bad_img
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									HelpPushFriendEvaluateListActivity.this,
									AddEvaluateActivity.class);

							intent.putExtra("userId", userId);
							intent.putExtra("friendId", friendId);
							intent.putExtra("taskId", String.valueOf(item
									.getTaskId()));
							intent.putExtra("pushTaskDetailId", String
									.valueOf(item.getPushTaskDetailId()));
							intent.putExtra("token", token);
							intent.putExtra("commentType", 0);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivityForResult(intent, 23);
						}
					});

			// The image acts only for status 0 rows: not yet rated opens the popup, rated -1 opens
			// ChangeGoodEvaluateActivity with code 20, and rated 1 opens ChangeBadEvaluateActivity
			// with code 21.
			viewHolder.evaluate_img
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (item.getStatus() == 0) {
								switch (item.getEvaluateStatus()) {
								case 0:
									showPopupWindow(v,
											item.getPushTaskDetailId(),
											item.getTaskId());
									break;
								case -1:
									Intent changeBadEvaluate = new Intent(
											HelpPushFriendEvaluateListActivity.this,
											ChangeGoodEvaluateActivity.class);
									changeBadEvaluate.putExtra("userId", userId);
									changeBadEvaluate.putExtra("token", token);
									changeBadEvaluate.putExtra("evaluateId",
											String.valueOf(item
													.getPushTaskDetailId()));
									changeBadEvaluate
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivityForResult(changeBadEvaluate,
											20);
									break;
								case 1:
									Intent changeGoodEvaluate = new Intent(
											HelpPushFriendEvaluateListActivity.this,
											ChangeBadEvaluateActivity.class);
									changeGoodEvaluate.putExtra("userId",
											userId);
									changeGoodEvaluate.putExtra("token", token);
									changeGoodEvaluate.putExtra("evaluateId",
											String.valueOf(item
													.getPushTaskDetailId()));
									changeGoodEvaluate
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivityForResult(changeGoodEvaluate,
											21);
									break;
								default:
									break;
								}
							}
						}
					});

			return convertView;
		}

	}

	/**
	 * Shows a small focusable dialog next to the tapped view, offering a like, posted at once, or
	 * a dislike, sent to AddEvaluateActivity. Each choice dismisses the popup before acting.
	 */
	private void showPopupWindow(View view, final long pushTaskDetailId,
			final long taskId) {
		View contentView = inflater.inflate(R.layout.dialog_evaluate, null);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		ImageView good_evaluate = (ImageView) contentView
				.findViewById(R.id.good_evaluate);
		good_evaluate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				AddGoodEvaluate(pushTaskDetailId, taskId);
			}
		});

		ImageView bad_evaluate = (ImageView) contentView
				.findViewById(R.id.bad_evaluate);
		bad_evaluate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						HelpPushFriendEvaluateListActivity.this,
						AddEvaluateActivity.class);

				intent.putExtra("userId", userId);
				intent.putExtra("friendId", friendId);
				intent.putExtra("taskId", String.valueOf(taskId));
				intent.putExtra("pushTaskDetailId",
						String.valueOf(pushTaskDetailId));
				intent.putExtra("token", token);
				intent.putExtra("commentType", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				popupWindow.dismiss();
				startActivityForResult(intent, 23);
			}
		});

		// The background and outside-touchable flag let a touch outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Returning false leaves every touch to the popup's default handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Example: if the anchor's top is at screen y 640, the popup opens with its top-left
		// corner at x 300, y 640 in screen pixels.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 300, location[1]);
	}

	/**
	 * Posts a like, commentType 1 with empty content, for one push detail. On a 200 status it
	 * updates the matching row locally instead of refetching, and on any other outcome it only
	 * shows a toast.
	 */
	private void AddGoodEvaluate(final long pushTaskDetailId, final long taskId) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("taskId", taskId);
			param.put("pushTaskDetailId", pushTaskDetailId);
			// The friend's id is sent as pushUserId here, while the list request sends it as
			// friendId.
			param.put("pushUserId", friendId);
			param.put("content", "");
			param.put("commentType", 1);

			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);

			fh.post(PushTools.getAddEvaluateUrl(token), new StringEntity(
					param.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							if (t != null) {
								if (!t.toString().equals("")) {
									System.out.println("JsonStr:"
											+ t.toString());
									try {
										JSONObject result = new JSONObject(t
												.toString());
										int status = result.getInt("status");

										if (status == 200) {
											Toast.makeText(
													HelpPushFriendEvaluateListActivity.this,
													"提交评价成功", Toast.LENGTH_LONG)
													.show();

											// Finds the first row whose pushTaskDetailId matches
											// and stops there; if none matches, no row changes but
											// the success toast has already been shown.
											for (int i = 0; i < mHelpPushFriendEvaluateList
													.size(); i++) {
												if (mHelpPushFriendEvaluateList
														.get(i)
														.getPushTaskDetailId() == pushTaskDetailId) {
													mHelpPushFriendEvaluateList
															.get(i)
															.setEvaluateStatus(
																	1);

													// The local time string uses "yyyy-MM-dd HH:mm:ss",
													// which can differ from the format the server sent
													// in createTime until the next refresh.
													Date currentTime = new Date();
													SimpleDateFormat formatter = new SimpleDateFormat(
															"yyyy-MM-dd HH:mm:ss");
													String evaluateTime = formatter
															.format(currentTime);
													mHelpPushFriendEvaluateList
															.get(i)
															.setEvaluateTime(
																	evaluateTime);
													break;
												}

											}

											// Redraws so the changed row switches from its two
											// buttons to the liked state.
											mListAdapter.notifyDataSetChanged();

										} else {
											Toast.makeText(
													HelpPushFriendEvaluateListActivity.this,

													"提交评价失败", Toast.LENGTH_LONG)
													.show();
										}

									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(
												HelpPushFriendEvaluateListActivity.this,
												"调用接口失败", Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							Toast.makeText(HelpPushFriendEvaluateListActivity.this, "调用接口失败",
									Toast.LENGTH_LONG).show();
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(HelpPushFriendEvaluateListActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(HelpPushFriendEvaluateListActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Pull-to-refresh always asks for page 1 with bLoad false, so the reply replaces the list.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			GetHelpPushFriendEvaluateList(1, size, false);
		}

	}

	/**
	 * Load-more asks for the page after friendPushPage with bLoad true; the counter itself is only
	 * advanced once the reply succeeds.
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			GetHelpPushFriendEvaluateList(friendPushPage + 1, size, true);
		}

	}

	/**
	 * One row as parsed from the list reply. pushTaskDetailId comes from the "id" key and is the
	 * key used to match rows after a like, and evaluateStatus comes from "commentType".
	 */
	private class HelpPushEvaluateInfo {
		long pushTaskDetailId;
		long taskId;
		int evaluateStatus;
		int status;
		String pushData;
		String evaluateTime;
		String expireTime;

		public long getPushTaskDetailId() {
			return pushTaskDetailId;
		}

		public void setPushTaskDetailId(long pushTaskDetailId) {
			this.pushTaskDetailId = pushTaskDetailId;
		}

		public long getTaskId() {
			return taskId;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}

		public int getEvaluateStatus() {
			return evaluateStatus;
		}

		public void setEvaluateStatus(int evaluateStatus) {
			this.evaluateStatus = evaluateStatus;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setPushData(String pushData) {
			this.pushData = pushData;
		}

		public String getPushData() {
			return this.pushData;
		}

		public void setEvaluateTime(String evaluateTime) {
			this.evaluateTime = evaluateTime;
		}

		public String getEvaluateTime() {
			return this.evaluateTime;
		}

		public void setExpireTime(String expireTime) {
			this.expireTime = expireTime;
		}

		public String getExpireTime() {
			return this.expireTime;
		}

	}

	/**
	 * Cached row views stored in the row's tag, so getView looks each child up only when a row is
	 * first inflated.
	 */
	public static class ViewHolder {
		TextView evaluateTime;
		TextView push_data;
		TextView evaluate_name;
		ImageView evaluate_status_img;
		ImageView evaluate_img;
		ImageView evaluate_good_img;
		ImageView evaluate_bad_img;
	}
}
