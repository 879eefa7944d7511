/*
 * Shows a paged list of point-offset records for the user whose id arrives in the intent extras.
 * Pull-to-refresh and load-more both call GetRevokeHelpPush, which posts userId, page and size as
 * JSON and parses the reply's "list" into RevokeHelpPushInfo rows kept in mRevokeHelpPushList. A
 * refresh replaces that list and resets friendPushPage to 1, while a load-more appends and
 * increments it. The adapter then redraws from the list. Every non-success path stops both
 * indicators and stamps the header with the current time.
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
import com.jalrito.push.util.PushTools;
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

// 积分抵消记录
public class PushPointListRevokeHelpPushActivity extends Activity {
	private ImageView back;

	private XListView listView;
	private PointListRevokeHelpPushAdapter mListAdapter;
	private String userId = "";
	/**
	 * Set only in onCreate; later header updates pass getDate() directly rather than this field.
	 */
	private String refreshDate = "";
	/**
	 * Last page loaded successfully. Example: after a refresh it is 1 and load-more asks for page
	 * 2; a successful reply makes it 2, while a failure leaves it at 1 so page 2 is requested
	 * again.
	 */
	private int friendPushPage = 1;// 好友推送分页
	/**
	 * Page size sent with both refresh and load-more requests.
	 */
	private int size=50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.activity_push_point_list_revoke_help_push);

		Bundle bundle = this.getIntent().getExtras();
		userId = bundle.getString("userId");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				PushPointListRevokeHelpPushActivity.this.finish();
			}
		});

		listView = (XListView) findViewById(R.id.revoke_helppush_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});
		mListAdapter = new PointListRevokeHelpPushAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);

		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();

	}

	class PointListRevokeHelpPushAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public PointListRevokeHelpPushAdapter(Context context) {
			// The inflater is taken from the activity itself rather than from the context
			// argument.
			mInflater = (LayoutInflater) PushPointListRevokeHelpPushActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		public int getCount() {
			if (mRevokeHelpPushList == null) {
				return 0;
			}
			return mRevokeHelpPushList.size();
		}

		public RevokeHelpPushInfo getItem(int i) {
			return mRevokeHelpPushList.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View view, ViewGroup viewgroup) {
			ViewHolder vHolder;
			// Inflated rows cache their three text views in a ViewHolder on the tag, so recycled
			// rows skip the lookups.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_pushpointlist_revoke_help_push, null);
				vHolder = new ViewHolder();
				vHolder.revoke_time = (TextView) view
						.findViewById(R.id.revokeTime);
				vHolder.push_data = (TextView) view
						.findViewById(R.id.pushData);
				vHolder.revoke_help_push_point = (TextView) view
						.findViewById(R.id.revoke_help_push_point);

				view.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) view.getTag();
			}

			RevokeHelpPushInfo revokehelppushinfo = mRevokeHelpPushList.get(position);
			// The createTime string from the reply is placed unchanged into the
			// help_push_revoketime format resource.
			vHolder.revoke_time.setText(String.format(getResources().getString(R.string.help_push_revoketime),revokehelppushinfo.getRevokeTime()));
			vHolder.push_data.setText(revokehelppushinfo.getPushData());
			// The pointChange value, turned into a string, fills the point resource and gets a "+"
			// prefix; e.g. 12 becomes "+" followed by the resource filled with "12".
			vHolder.revoke_help_push_point.setText("+"+ String.format(getResources().getString(R.string.point),revokehelppushinfo.getHelpPushTotalPoint() + ""));

			return view;
		}

	}

	public static class ViewHolder {
		TextView revoke_time; // 日期时间
		TextView push_data; // 推送内容
		TextView revoke_help_push_point; // 助推积分

	}

	// 刷新
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {

			// Always page 1 with false, so the reply replaces the current rows.
			GetRevokeHelpPush(1, size, false);
		}

	}

	// 加载更多
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {

			// Requests the page after the last successful one and passes true so rows are
			// appended.
			GetRevokeHelpPush(friendPushPage + 1, size, true);
		}

	}

	/**
	 * Sends one page request; bLoad chooses whether the reply is appended (load-more) or replaces
	 * the list (refresh).
	 */
	private void GetRevokeHelpPush(int page, int pagesize, boolean bLoad) {
		try {

			JSONObject param = new JSONObject();

			param.put("userId", userId);
			param.put("page", page);
			param.put("size", pagesize);

			// Each call builds its own client with 3 retries and a timeout of 5000.
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);// 可设置重试次数
			fh.configTimeout(5000);
			// The JSON parameters travel as a UTF-8 body with an application/json content type;
			// the URL comes from PushTools.
			fh.post(PushTools.getTaskRevokePointChangesUrl(), new StringEntity(param.toString(),
					"UTF-8"), "application/json", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {

					// A null or empty body returns early, leaving the list and counter untouched;
					// the indicators stop.
					if (t == null || t.toString().equals("")) {
						// Stops both indicators whichever mode is running, and the header receives
						// the current time even though no data arrived.
						listView.stopRefresh(getDate());
						listView.stopLoadMore();
						return;
					}

					System.out.println("JsonStr:" + t.toString());

					try {
						// Bad JSON or a missing key in the reply or in any element raises
						// JSONException, caught below with a toast.
						JSONObject jObjectRet = new JSONObject(t.toString());

						// Other status values leave the list unchanged with no message and stop the
						// indicators.
						if (jObjectRet.getInt("status") == 200) // 成功
						{
							JSONArray jarray = jObjectRet.getJSONArray("list");
							List<RevokeHelpPushInfo> revokeHelpPushInfoList = new ArrayList<RevokeHelpPushInfo>();
							// Rows are built into a temporary list, so one bad element, including
							// one without pushDataImgId, discards the whole page and the shown
							// list stays as it was.
							for (int i = 0; i < jarray.length(); i++) {
								// 解析出djosn对象
								JSONObject jObject = jarray.getJSONObject(i);

								RevokeHelpPushInfo revokeHelpPushInfo = new RevokeHelpPushInfo();
								revokeHelpPushInfo.setRevokeTime(jObject.getString("createTime"));
								revokeHelpPushInfo.setHelpPushTotalPoint(jObject
										.getLong("pointChange"));
								revokeHelpPushInfo.setPushData(jObject
										.getString("pushContent"));
								revokeHelpPushInfo.setPushDataId(jObject.getLong("id"));
								revokeHelpPushInfo.setPushDataImgId(jObject.getLong("pushDataImgId"));
								revokeHelpPushInfoList.add(revokeHelpPushInfo);
							}

							// Load-more appends and advances friendPushPage; refresh clears,
							// refills, resets the counter to 1 and writes the current time into
							// the header.
							if (bLoad) {
								mRevokeHelpPushList.addAll(revokeHelpPushInfoList);

								listView.stopLoadMore();

								friendPushPage++;
							} else {
								mRevokeHelpPushList.clear();
								mRevokeHelpPushList.addAll(revokeHelpPushInfoList);
								friendPushPage = 1;

								listView.stopRefresh(getDate());
								listView.NotRefreshAtBegin();
								listView.stopLoadMore();
							}
							// Called after either branch because the adapter reads
							// mRevokeHelpPushList directly.
							mListAdapter.notifyDataSetChanged();

						} else {
							listView.stopRefresh(getDate());
							listView.stopLoadMore();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						listView.stopRefresh(getDate());
						listView.stopLoadMore();

						Toast.makeText(PushPointListRevokeHelpPushActivity.this,
								"调用接口失败", Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					listView.stopRefresh(getDate());
					listView.stopLoadMore();
					Toast.makeText(PushPointListRevokeHelpPushActivity.this,
							"调用接口失败", Toast.LENGTH_LONG).show();
				}

			});

		} catch (JSONException e1) {
			// Reached only when building the parameters or the UTF-8 entity fails, before the post
			// is sent.
			e1.printStackTrace();
			Toast.makeText(PushPointListRevokeHelpPushActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListRevokeHelpPushActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		}
	}

	// 获得刷新时间
	public String getDate() {
		// Month and day followed by hours and minutes on a 24-hour clock, using the China locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		Date curDate = new Date();
		return simpleDateFormat.format(curDate);
	}

	/**
	 * Cleared or extended by the network callback and read by the adapter for counts and rows.
	 */
	List<RevokeHelpPushInfo> mRevokeHelpPushList = new ArrayList<RevokeHelpPushInfo>();

	// 助推积分抵消记录实体类
	private class RevokeHelpPushInfo {

		String revokeTime;// 抵消日期时间

		long pushDataId;// 推送心情Id
		long pushDataImgId;
		String pushData;// 推送内容
		/**
		 * Holds the reply's pointChange value, which the row shows with a "+" prefix.
		 */
		long helpPushTotalPoint;// 已扣除的助推积分总数

		public long getPushDataId() {
			return pushDataId;
		}

		public void setPushDataId(long pushDataId) {
			this.pushDataId = pushDataId;
		}

		public long getPushDataImgId() {
			return pushDataImgId;
		}
		
		public void setPushDataImgId(long pushDataImgId) {
			this.pushDataImgId = pushDataImgId;
		}

		public long getHelpPushTotalPoint() {
			return helpPushTotalPoint;
		}

		public void setHelpPushTotalPoint(long helpPushTotalPoint) {
			this.helpPushTotalPoint = helpPushTotalPoint;
		}

		// 推送内容
		public void setPushData(String pushData) {
			this.pushData = pushData;
		}

		public String getPushData() {
			return pushData;
		}

		// 抵消时间
		public void setRevokeTime(String revokeTime) {
			this.revokeTime = revokeTime;
		}

		public String getRevokeTime() {
			return revokeTime;
		}

	}
}
