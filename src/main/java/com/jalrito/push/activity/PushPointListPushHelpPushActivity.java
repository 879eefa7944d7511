/*
 * Shows a paged list of point-change records for the user whose id arrives in the launching
 * intent's extras. Pull-to-refresh and load-more on the XListView both call GetPublishHelpPush,
 * which posts userId, page and size as JSON and parses the reply's "list" array into
 * PushHelpPushInfo rows. A refresh replaces mPushHelpPushList and resets the page counter, while a
 * load-more appends to it and advances the counter. The adapter then renders that shared list
 * after notifyDataSetChanged. Failures stop the list's indicator, and network or parse errors also
 * show a toast.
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

// 获得推荐积分记录
public class PushPointListPushHelpPushActivity extends Activity {

	private ImageView back;

	private XListView listView;
	private PointListPushHelpPushAdapter mListAdapter;
	private String userId = "";
	/**
	 * Time text shown in the list header; it is replaced only after a successful refresh, so a
	 * failed refresh keeps the previous time.
	 */
	private String refreshDate = "";
	/**
	 * Last page loaded successfully. Example: after a refresh it is 1 and load-more requests page
	 * 2; only a successful reply moves it to 2, and a failed one leaves it at 1 so the next
	 * load-more asks for page 2 again.
	 */
	private int friendPushPage = 1;// 好友推送分页
	/**
	 * Page size sent with every request, for both refresh and load-more.
	 */
	private int size = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.activity_push_point_list_push_help_push);

		Bundle bundle = this.getIntent().getExtras();
		userId = bundle.getString("userId");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				PushPointListPushHelpPushActivity.this.finish();
			}
		});

		listView = (XListView) findViewById(R.id.push_help_push_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});
		mListAdapter = new PointListPushHelpPushAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();

	}

	class PointListPushHelpPushAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public PointListPushHelpPushAdapter(Context context) {
			mInflater = (LayoutInflater) PushPointListPushHelpPushActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		public int getCount() {
			if (mPushHelpPushList == null) {
				return 0;
			}
			return mPushHelpPushList.size();
		}

		public PushHelpPushInfo getItem(int i) {
			return mPushHelpPushList.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View view, ViewGroup viewgroup) {
			ViewHolder vHolder;
			// New rows are inflated once and their three text views cached in a ViewHolder on the
			// tag, so recycled rows reuse them without another lookup.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_pushpointlist_push_help_push, null);
				vHolder = new ViewHolder();
				vHolder.push_time = (TextView) view.findViewById(R.id.pushTime);
				vHolder.push_data = (TextView) view.findViewById(R.id.pushData);
				vHolder.push_help_push_point = (TextView) view.findViewById(R.id.push_help_push_point);

				view.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) view.getTag();
			}

			PushHelpPushInfo pushhelppushinfo = mPushHelpPushList.get(position);
			// The server's createTime string is inserted unchanged into the help_push_pushtime
			// format resource.
			vHolder.push_time.setText(String.format(getResources().getString(R.string.help_push_pushtime),pushhelppushinfo.getPushTime()));
			vHolder.push_data.setText(pushhelppushinfo.getPushData());
			// The long is turned into a string before formatting and "+" is prepended; e.g. a
			// pointChange of 5 gives "+" followed by the point resource filled with "5".
			vHolder.push_help_push_point.setText("+"+ String.format(getResources().getString(R.string.point),pushhelppushinfo.getPushHelpPushPoint() + ""));

			return view;
		}

	}

	public static class ViewHolder {
		TextView push_time; // （日期时间）
		TextView push_data; // 推送内容
		TextView push_help_push_point; // 助推积分
	}

	// 刷新
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {

			// A refresh always asks for page 1 and passes false, so the reply replaces the list.
			GetPublishHelpPush(1, size, false);
		}

	}

	// 加载更多
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {

			// Asks for the page after the last one loaded and passes true, so the reply is
			// appended.
			GetPublishHelpPush(friendPushPage + 1, size, true);
		}

	}

	/**
	 * Posts one page request; bLoad selects append or replace handling of the reply and which
	 * indicator is stopped.
	 */
	private void GetPublishHelpPush(int page, int pagesize, boolean bLoad) {
		try {

			JSONObject param = new JSONObject();

			param.put("userId", userId);
			param.put("page", page);
			param.put("size", pagesize);

			// A new client for each call, with up to 3 retries and a timeout of 5000.
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);// 可设置重试次数
			fh.configTimeout(5000);
			fh.post(PushTools.getTaskPushPointChangesUrl(), new StringEntity(param.toString(),
					"UTF-8"), "application/json", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {

					// A null or empty body is ignored. List and page counter stay as they are;
					// only the refresh/load indicator is stopped.
					if (t == null || t.toString().equals("")) {
						stopLoading(bLoad);
						return;
					}

					System.out.println("JsonStr:" + t.toString());

					try {
						// Malformed JSON, a missing "status" or "list", or a missing field in any
						// element throws JSONException, which is handled below with a toast.
						JSONObject jObjectRet = new JSONObject(t.toString());

						// Any other status only stops the indicator and shows no toast.
						if (jObjectRet.getInt("status") == 200) // 成功
						{
							JSONArray jarray = jObjectRet
									.getJSONArray("list");
							List<PushHelpPushInfo> publishHelpPushInfoList = new ArrayList<PushHelpPushInfo>();
							// Elements are parsed into a separate list first, so one bad element
							// drops the whole page and mPushHelpPushList stays unchanged.
							for (int i = 0; i < jarray.length(); i++) {
								// 解析出djosn对象
								JSONObject jObject = jarray
										.getJSONObject(i);

								PushHelpPushInfo pushHelpPushInfo = new PushHelpPushInfo();
								pushHelpPushInfo.setPushDataId(jObject
										.getLong("id"));
								pushHelpPushInfo.setPushData(jObject
										.getString("pushContent"));
								pushHelpPushInfo.setPushHelpPushPoint(jObject
										.getLong("pointChange"));
								
								pushHelpPushInfo.setPushTime(jObject.getString("createTime"));

								publishHelpPushInfoList.add(pushHelpPushInfo);
							}

							// Only this success path changes friendPushPage: load-more increments
							// it and refresh resets it to 1.
							if (bLoad) {
								mPushHelpPushList.addAll(publishHelpPushInfoList);

								listView.stopLoadMore();

								friendPushPage++;
							} else {
								mPushHelpPushList.clear();
								mPushHelpPushList
										.addAll(publishHelpPushInfoList);
								friendPushPage = 1;

								refreshDate = getDate();
								listView.stopRefresh(refreshDate);
								listView.NotRefreshAtBegin();
								listView.stopLoadMore();
							}
							// Runs after either branch so the adapter, which reads
							// mPushHelpPushList directly, redraws with the new contents.
							mListAdapter.notifyDataSetChanged();

						} else {
							stopLoading(bLoad);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						stopLoading(bLoad);

						Toast.makeText(PushPointListPushHelpPushActivity.this,
								"调用接口失败", Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					stopLoading(bLoad);
					Toast.makeText(PushPointListPushHelpPushActivity.this,
							"调用接口失败", Toast.LENGTH_LONG).show();
				}

			});

		} catch (JSONException e1) {
			// These catches cover building the parameters or the UTF-8 entity, before any request
			// is sent.
			e1.printStackTrace();
			Toast.makeText(PushPointListPushHelpPushActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListPushHelpPushActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops only the indicator for the current mode; a refresh passes the old refreshDate, so the
	 * header keeps the time of the last successful refresh.
	 */
	private void stopLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(refreshDate);
		}
	}

	// 获得刷新时间
	public String getDate() {
		// Month and day followed by 24-hour hours and minutes, in the China locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		Date curDate = new Date();
		return simpleDateFormat.format(curDate);
	}

	/**
	 * Shared by the network callback, which clears or appends to it, and the adapter, which reads
	 * it.
	 */
	List<PushHelpPushInfo> mPushHelpPushList = new ArrayList<PushHelpPushInfo>();

	// 助推积分记录实体类
	private class PushHelpPushInfo {

		long pushDataId;// 心情Id
		String pushTime; // 推送时间（日期时间）
		String pushData; // 推送内容

		long pushelpPushPoint;// 助推积分

		public long getPushDataId() {
			return pushDataId;
		}

		public void setPushDataId(long pushDataId) {
			this.pushDataId = pushDataId;
		}

		public long getPushHelpPushPoint() {
			return pushelpPushPoint;
		}

		public void setPushHelpPushPoint(long pushelpPushPoint) {
			this.pushelpPushPoint = pushelpPushPoint;
		}

		// 推送内容
		public void setPushData(String pushData) {
			this.pushData = pushData;
		}

		public String getPushData() {
			return pushData;
		}

		// 推送时间
		public void setPushTime(String pushTime) {
			this.pushTime = pushTime;
		}

		public String getPushTime() {
			return pushTime;
		}

	}
}
