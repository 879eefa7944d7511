/*
 * Shows a paged, pull-to-refresh list of point changes tied to push content the user published.
 * Each row shows an item's creation time, its text and its point change. onCreate reads userId
 * from the intent and wires the XListView's refresh and load-more listeners to GetPublishHelpPush.
 * That method posts to the server and merges each parsed page into mPublishHelpPushList, the list
 * the adapter draws from. friendPushPage records the last page merged so load-more can request the
 * next one.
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

public class PushPointListPublishHelpPushActivity extends Activity {
	private String userId = "";
	/**
	 * Set once in onCreate; stopLoading reuses it, so a failed refresh shows that initial time
	 * rather than the current one.
	 */
	private String refreshDate = "";
	/**
	 * Last page merged: it is 1 after a successful refresh and grows by one after each successful
	 * load-more, while a failure leaves it unchanged.
	 */
	private int friendPushPage = 1;
	private int size = 50;
	
	private ImageView back;
	private XListView listView;
	private PointListPublishHelpPushAdapter mListAdapter;
	/**
	 * Adapter's backing list, replaced on refresh and appended to on load-more.
	 */
	List<PublishHelpPushInfo> mPublishHelpPushList = new ArrayList<PublishHelpPushInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_point_list_publish_help_push);
		// Only userId is read; the request URL is built without a token.
		Bundle b = this.getIntent().getExtras();
		userId = b.getString("userId");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (XListView) findViewById(R.id.publish_helppush_listview);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		mListAdapter = new PointListPublishHelpPushAdapter(getApplicationContext());
		listView.setAdapter(mListAdapter);


		// The current time is set as the list's refresh time before the first refresh starts.
		refreshDate=getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();

	}
	
	/**
	 * One row: the item's id, the text of its push content, its point change and its creation
	 * time. helpPushTotalPoint holds the response's pointChange, not a running total.
	 */
	private class PublishHelpPushInfo {
		long pushDataId;
		long helpPushTotalPoint;		
		String pushData;
		String createTime;
	
		public long getPushDataId() {
			return pushDataId;
		}

		public void setPushDataId(long pushDataId) {
			this.pushDataId = pushDataId;
		}

		public long getHelpPushTotalPoint() {
			return helpPushTotalPoint;
		}
		public void setHelpPushTotalPoint(long helpPushTotalPoint) {
			this.helpPushTotalPoint = helpPushTotalPoint;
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
		
	}
	
	/**
	 * Posts {userId, page, size} as UTF-8 JSON, with three retries and a 5000 ms timeout. A
	 * status-200 response is parsed fully before the shared list is touched. With bLoad true the
	 * page is appended and friendPushPage advances; with bLoad false the list is replaced and the
	 * page resets to 1. Every other outcome only stops the pull indicator, with a toast when
	 * parsing or the network fails.
	 */
	private void GetPublishHelpPush(int page, int size, final boolean bLoad) {
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("page", page);
			params.put("size", size);
			
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getTaskPublishPointChangesUrl(),new StringEntity(params.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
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
									List<PublishHelpPushInfo> publishHelpPushInfoList = new ArrayList<PublishHelpPushInfo>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = jsonArray.getJSONObject(i);
										PublishHelpPushInfo publishHelpPushInfo =new PublishHelpPushInfo(); 
										publishHelpPushInfo.setPushDataId(object.getLong("id"));
										publishHelpPushInfo.setCreateTime(object.getString("createTime"));
										publishHelpPushInfo.setPushData(object.getString("pushContent"));
										// pointChange is stored in helpPushTotalPoint, and that is
										// the value the row shows.
										publishHelpPushInfo.setHelpPushTotalPoint(object.getLong("pointChange"));
										publishHelpPushInfoList.add(publishHelpPushInfo);										
									}
									// Example: a refresh sets friendPushPage to 1. Load-more then
									// requests page 2 and, on success, sets it to 2.
									if(bLoad){
										mPublishHelpPushList.addAll(publishHelpPushInfoList);
										listView.stopLoadMore();
										friendPushPage++;
										}
										else{
											mPublishHelpPushList.clear();
											mPublishHelpPushList.addAll(publishHelpPushInfoList);
											friendPushPage=1;
											listView.stopRefresh(getDate());
											listView.NotRefreshAtBegin();
											// The refresh path also ends any load-more indicator,
											// since a refresh result replaces whatever load-more
											// pages were shown.
											listView.stopLoadMore();

										}						
									mListAdapter.notifyDataSetChanged();
									} else {
										stopLoading(bLoad);
									}
									} catch (JSONException e) {
											e.printStackTrace();
											stopLoading(bLoad);
											Toast.makeText(PushPointListPublishHelpPushActivity.this, "调用接口失败",Toast.LENGTH_LONG).show();
										}
								} else {
									stopLoading(bLoad);
								}
						}
				

				public void onFailure(Throwable t, int errorNo,String strMsg) {
					stopLoading(bLoad);
					Toast.makeText(PushPointListPublishHelpPushActivity.this,"调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListPublishHelpPushActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListPublishHelpPushActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}

	}	

	/**
	 * Unlike the successful refresh path, this passes the time captured in onCreate and does not
	 * call NotRefreshAtBegin.
	 */
	private void stopLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(refreshDate);
		}
	}

	/**
	 * Formats the current time as two-digit month and day with Chinese month and day markers,
	 * followed by 24-hour hours and minutes, for the refresh label.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}

	
	/**
	 * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView create_time;
		TextView push_data;
		TextView publish_help_push_point;
	} 
	
	/**
	 * Adapter over the activity's mPublishHelpPushList; each row id is simply its position.
	 */
	class PointListPublishHelpPushAdapter extends BaseAdapter {

		private Context mContext; 
		private LayoutInflater mInflater = (LayoutInflater) PushPointListPublishHelpPushActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		public PointListPublishHelpPushAdapter(Context c) {
			mContext = c; 
		}
	
		public int getCount() {
			return mPublishHelpPushList == null ? 0 : mPublishHelpPushList.size();
		} 
		
		public PublishHelpPushInfo getItem(int position) {
			return mPublishHelpPushList.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		} 
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			
			// A row is inflated only when none is recycled; otherwise the holder stored in the
			// row's tag is reused.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.item_pushpointlist_publish_help_push, null);
				holder = new ViewHolder();
				holder.create_time = (TextView)convertView.findViewById(R.id.createTime);
				holder.push_data = (TextView)convertView.findViewById(R.id.pushData);
				holder.publish_help_push_point = (TextView)convertView.findViewById(R.id.publish_help_push_point);
				convertView.setTag(holder); 
			} else {
					holder = (ViewHolder) convertView.getTag(); 
				} 
	

			PublishHelpPushInfo item = mPublishHelpPushList.get(position);
			holder.create_time.setText(String.format(PushPointListPublishHelpPushActivity.this.getResources().getString(R.string.help_push_createtime),
					item.getCreateTime()));
			holder.push_data.setText(item.getPushData());
			// The point change is turned into a string before it goes into the point format
			// resource.
			holder.publish_help_push_point.setText(String.format(PushPointListPublishHelpPushActivity.this.getResources().getString(R.string.point),
					item.getHelpPushTotalPoint()+""));
			
			return convertView; 
		} 
	
	}
	
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {
		@Override
		public void onRefresh() {		
			// Refresh always restarts from page 1.
			GetPublishHelpPush(1, size, false);
		}
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {		
			// Asks for the page after the last one merged; friendPushPage changes only when that
			// page loads successfully.
			GetPublishHelpPush(friendPushPage+1, size, true);
		}

	}




}
