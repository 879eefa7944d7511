/*
 * Shows a paged list of the posts of one user, whose id, image, name and friend status arrive as
 * intent extras. Pull-to-refresh asks GetCryOutList for page 1 and replaces the shared cryOutList.
 * Load-more asks for cryOutListPage + 1 and appends, raising the counter only after a successful
 * response. Each item is filled with author fields from the extras and with fields from the
 * response row. Every response, failure or exception ends by stopping the refresh and load-more
 * indicators. Tapping a row opens CryOutDetailActivity with that item's fields.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.adapter.CryOutDayAdapter;
import com.jalrito.push.model.CryOutDataInfo;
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

public class CryOutListActivity extends Activity {

	private XListView cryoutListView;
	private CryOutDayAdapter cryOutDayAdapter;
	private List<CryOutDataInfo> cryOutList = new ArrayList<CryOutDataInfo>();
	private String refreshDate = "";
	/**
	 * cryOutListPage is the last page merged into cryOutList, and size is the page length sent
	 * with every request.
	 */
	private int cryOutListPage = 1, size = 10;
	private DisplayImageOptions options;
	private SharedPreferences settings;
	private String userName = "", userImg = "", myUserId = "", userId = "";
	/**
	 * Total count from the latest successful response, passed unchanged to every detail screen.
	 */
	private long pushDayNum = 0;
	private int friendStatus = 0;
	private ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cry_out_list);

		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId"); // 获取人的userId
		userImg = bundle.getString("imgUrl");// 获取人的图片地址
		userName = bundle.getString("userName");// 获取人的姓名
		friendStatus = bundle.getInt("friendStatus");

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.logo_green)
				.showImageOnFail(R.drawable.logo_green).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		settings = this.getSharedPreferences("push", Context.MODE_PRIVATE);
		myUserId = settings.getString("userId", "");

		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CryOutListActivity.this.finish();
			}

		});

		cryoutListView = (XListView) findViewById(R.id.cryoutListView);
		cryoutListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Intent intent = new Intent(
						PushMainActivity.context,
						CryOutDetailActivity.class); // 跳转就是Intent 。
				// Rows are offset by one against cryOutList: position 1 maps to index 0, position
				// 2 to index 1.
				intent.putExtra("pushDataImgId",cryOutList.get(position - 1).getPushDataImgId());
				intent.putExtra("pushDataImgUrl",cryOutList.get(position - 1).getPushDataImg());
				intent.putExtra("pushData",cryOutList.get(position - 1).getPushData());
				intent.putExtra("pushDataId",cryOutList.get(position - 1).getPushDataId());
				intent.putExtra("pushUserName",cryOutList.get(position - 1).getUserName());
				intent.putExtra("pushUserImg",cryOutList.get(position - 1).getUserImg());
				intent.putExtra("pushUserPoint",cryOutList.get(position - 1).getPushUserPoint());
				intent.putExtra("pushDayNum",pushDayNum);
				intent.putExtra("pushUserId",cryOutList.get(position - 1).getPushUserId());
				intent.putExtra("friendStatus",cryOutList.get(position - 1).getFriendStatus());
				
				CryOutListActivity.this.startActivity(intent);
			
			}

		});
		cryoutListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		cryoutListView.setPullLoadEnable(new MyIXListViewLoadMore());

		// The adapter gets the same list instance that GetCryOutList clears and fills, and refresh
		// plus notifyDataSetChanged redraws it after each response.
		cryOutDayAdapter = new CryOutDayAdapter(PushMainActivity.context,
				cryOutList, options, myUserId);
		refreshDate = getDate();
		cryoutListView.setRefreshTime(refreshDate);
		
		cryOutDayAdapter.addData(cryOutList);

		cryoutListView.setAdapter(cryOutDayAdapter);
		cryoutListView.startRefresh();
	}

	/**
	 * page and size go into the JSON body; bLoad chooses append (load-more) or replace (refresh)
	 * once the response is parsed.
	 */
	private void GetCryOutList(int page, int size, final boolean bLoad) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();
			// FinalHttp retries up to 3 times with a 15000 ms timeout before onFailure fires.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(15000);
			StringEntity entity = new StringEntity(param.toString(), "UTF-8");
			fh.post(PushTools.getYosByUserUrl(), entity, "application/json",
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							// 这里的t是返回的数据
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());

								try {
									JSONObject result = new JSONObject(t.toString());

									// When the status is not 200 the list and page counter stay as
									// they were, but the indicators below are still stopped.
									if (result.getInt("status") == 200) {
										pushDayNum=result.getLong("count");
										JSONArray list = result.getJSONArray("list");
										List<CryOutDataInfo> cryOutTempList = new ArrayList<CryOutDataInfo>();
										// 解析字符串
										for (int i = 0; i < list.length(); i++) {
											JSONObject pushDataJson = (JSONObject) list.get(i);
											CryOutDataInfo cryOutInfo = new CryOutDataInfo(); // 实例化
											cryOutInfo.setPushDataId(pushDataJson.getLong("id"));
											cryOutInfo.setPushData(pushDataJson.getString("pushContent"));
											cryOutInfo.setCreateTime(pushDataJson.getString("createTime"));
											cryOutInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
											cryOutInfo.setCategoryName(pushDataJson.getString("categoryName"));
											// Author name, image, friend status and id come from
											// the intent extras, not from each row, because every
											// post in this list belongs to one user.
											cryOutInfo.setUserName(userName);
											cryOutInfo.setUserImg(userImg);
											cryOutInfo.setFriendStatus(friendStatus);
											cryOutInfo.setPushUserId(Long.parseLong(userId));
											cryOutInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+ cryOutInfo.getPushDataImgId()));
											cryOutTempList.add(cryOutInfo);

										}
										// Trace: after a refresh the counter is 1; load-more asks
										// for page 2 and on success sets it to 2, so the next
										// load-more asks for page 3. A failed load leaves the
										// counter alone, so a retry asks for the same page again.
										if (bLoad) {
											// 加载更多时追加后面的数据
											cryOutList.addAll(cryOutTempList);
											cryOutListPage = cryOutListPage + 1;

										} else {
											cryOutList.clear();
											cryOutList.addAll(cryOutTempList);
											cryOutListPage = 1;
										}
										cryOutDayAdapter.refresh(cryOutList);
										cryOutDayAdapter.notifyDataSetChanged();
									}

									// Runs on each path that reaches the end of the callback, so
									// the header and footer spinners never keep spinning after an
									// answer.
									cryoutListView.stopRefresh(getDate());
									cryoutListView.stopLoadMore();
									cryoutListView.NotRefreshAtBegin();
								} catch (JSONException e) {
									e.printStackTrace();
									cryoutListView.stopRefresh(getDate());
									cryoutListView.stopLoadMore();
									cryoutListView.NotRefreshAtBegin();
								}

							} else {
								cryoutListView.stopRefresh(getDate());
								cryoutListView.stopLoadMore();
								cryoutListView.NotRefreshAtBegin();
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo,	String strMsg) {
							cryoutListView.stopRefresh(getDate());
							cryoutListView.stopLoadMore();
							cryoutListView.NotRefreshAtBegin();
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			cryoutListView.stopRefresh(getDate());
			cryoutListView.stopLoadMore();
			cryoutListView.NotRefreshAtBegin();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			cryoutListView.stopRefresh(getDate());
			cryoutListView.stopLoadMore();
			cryoutListView.NotRefreshAtBegin();
		}

	}

	/**
	 * Builds the "last refreshed" label as month, day and 24-hour time, each followed by its
	 * Chinese unit character, using Locale.CHINA.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		return sdf.format(new Date());
	}

	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			GetCryOutList(cryOutListPage + 1, size, true);

		}

	}

	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			GetCryOutList(1, size, false);

		}

	}

}
