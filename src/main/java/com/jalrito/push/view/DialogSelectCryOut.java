/*
 * Shows a dialog that lists the user's push records page by page in a pull-to-refresh list, and
 * hands the chosen record back through OnCloseClickListener. Pull-to-refresh and load-more each
 * start a GetPushDataSetThread. That thread posts the page request, parses the reply into
 * pushDataSetList and sends a what=2 message; mHandler then refreshes the adapter, stops the
 * list's spinners and moves the page counter. The selection lives in selectPushDataDayInfo: the
 * setters, the adapter callback and item clicks write it, and the commit button reads it.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.adapter.SelectPushDataAdapter;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSelectCryOut extends Dialog {

	/**
	 * Last fetch thread started; each refresh or load-more replaces it with a new one.
	 */
	private GetPushDataSetThread getPushDataSetThread;
	/**
	 * Backing list shared with the adapter; the fetch thread clears it or appends to it before
	 * messaging mHandler, which then passes it to adapter.refresh.
	 */
	private List<PushDataDayInfo> pushDataSetList = new ArrayList<PushDataDayInfo>();
	private SelectPushDataAdapter selectPushDataAdapter;
	private XListView pushDataSetListView;
	/**
	 * Highest page loaded so far; a successful refresh resets it to 1 and each successful
	 * load-more raises it by 1.
	 */
	private int pushDataSetPage = 1;
	/**
	 * Page size sent with every request.
	 */
	private int size = 50;
	/**
	 * Set on the first onCreate so the automatic startRefresh happens only once per dialog
	 * instance.
	 */
	private boolean isLoad = false;
	private String refreshDate = "";
	/**
	 * Current selection; null means nothing is chosen, which the commit button refuses and the
	 * cancel path reports to the listener.
	 */
	private PushDataDayInfo selectPushDataDayInfo = null;
	private String userId = "";
	private String userNameText = "";
	private String userImgText = "";
    private TextView commit_push;
    private TextView cancel_push;
    private ImageView newPushData;
    private OnCloseClickListener onCloseClickListener;
    private OnNewPushDataClickListener onNewPushDataClickListener;
	
	public DialogSelectCryOut(Context context) {
		super(context);
		this.context = context;
		
	}
	
	Context context;

	public DialogSelectCryOut(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Only stores the value; onCreate hands it to the adapter, so call this before the dialog is
	 * first shown.
	 */
	public void setPushDataDayInfo(PushDataDayInfo pushDataDayInfo) {
		selectPushDataDayInfo = pushDataDayInfo;
	}
	
	/**
	 * Needs onCreate to have run, since selectPushDataAdapter is null until then.
	 */
	public void updatePushDataDayInfo(PushDataDayInfo pushDataDayInfo) {
		this.selectPushDataDayInfo = pushDataDayInfo;
		selectPushDataAdapter.setSelectPushDayInfo(selectPushDataDayInfo);
		selectPushDataAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Notifies the listener first, then dismisses; the listener gets null when the user cancels.
	 */
	public void Close(PushDataDayInfo selectPushDataDayInfo) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(selectPushDataDayInfo);
		}
		this.dismiss();
	}
	
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
		this.onCloseClickListener = onCloseClickListener;
	}
	
	public void setOnNewPushDataClickListener(OnNewPushDataClickListener onNewPushDataClickListener) {
		this.onNewPushDataClickListener = onNewPushDataClickListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.dialog_select_cry_out);  
		
		commit_push = (TextView)this.findViewById(R.id.commit_push);
		commit_push.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no selection the dialog stays open and shows a short toast instead of
				// closing.
				if (selectPushDataDayInfo == null) {
					Toast.makeText(context, "\u8bf7\u9009\u62e9\u4e00\u6761\u8bb0\u5f55!", Toast.LENGTH_SHORT).show();
				} else {
					Close(selectPushDataDayInfo);
				}
			}
		});
		
		cancel_push = (TextView)this.findViewById(R.id.cancel_push);
		cancel_push.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Close(null);
			}
		});
		
		newPushData = (ImageView)this.findViewById(R.id.newPushData);
		newPushData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onNewPushDataClickListener != null) {
					onNewPushDataClickListener.onNewPushData();
				}
			}
		});
		
		selectPushDataAdapter = new SelectPushDataAdapter(context, pushDataSetList, true);
		selectPushDataAdapter.setOnPushSetCallback(new SelectPushDataAdapter.OnPushSetCallback() {
			
			@Override
			public void onPushSet(PushDataDayInfo pushDataDayInfo) {
				selectPushDataDayInfo = pushDataDayInfo;
			}
		});
		// Marks any selection passed in through setPushDataDayInfo before the list is shown.
		selectPushDataAdapter.setSelectPushDayInfo(selectPushDataDayInfo);
		pushDataSetListView = (XListView)this.findViewById(R.id.pushDataSetListView);
		pushDataSetListView.setAdapter(selectPushDataAdapter);
		pushDataSetListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		pushDataSetListView.setPullLoadEnable(new MyIXListViewLoadMore());
		pushDataSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// 列表带有下拉刷新头部,位置需减一
				selectPushDataDayInfo = (PushDataDayInfo)selectPushDataAdapter.getItem(position - 1);
				Close(selectPushDataDayInfo);
			}
			
		});
		// First creation stamps the refresh time and starts a refresh, which calls
		// MyIXListViewRefreshListener.onRefresh and so fetches page 1.
		if (!isLoad) {
			isLoad = true;
			refreshDate = getDate();
			pushDataSetListView.setRefreshTime(refreshDate);
			selectPushDataAdapter.addData(pushDataSetList);
			selectPushDataAdapter.notifyDataSetChanged();
			pushDataSetListView.startRefresh();
		} else {
			pushDataSetListView.NotRefreshAtBegin();
		}
	}
	
	/**
	 * Does nothing before onCreate has set up the list view.
	 */
	public void updatePushData() {
		if (pushDataSetListView != null) {
			pushDataSetListView.startRefresh();
		}
	}
	
	/**
	 * Runs on the thread that created the dialog, so the list view and adapter are touched there
	 * and not on the fetch thread.
	 */
	private final Handler mHandler = new Handler()  
	{  
		@Override  
		public void handleMessage(Message msg)  
		{  
			switch (msg.what)  
			{  

			// GetPushDataSetThread sends only what 2. Result 3 means a refresh succeeded, 4 means
			// a load-more succeeded, and 1 means a failure.
			case 2:  
			{
				Bundle data = msg.getData();
				int status = data.getInt("status");
				// A status of 200 with result 1 means the server answered but parsing threw; any
				// other status, including -1 when there was no reply, goes to the error branch.
				if (status == 200) {
					int result = data.getInt("result", -1);
					selectPushDataAdapter.refresh(pushDataSetList);
					selectPushDataAdapter.notifyDataSetChanged();
					switch (result) {
					case 1:
						System.out.println("--------网络信号不佳------------");
						pushDataSetListView.stopRefresh(getDate());
						pushDataSetListView.stopLoadMore();
						pushDataSetListView.NotRefreshAtBegin();
						break;
					case 2:
						pushDataSetListView.stopLoadMore();
						break;
					case 3:
						// After a refresh only page 1 is held, so the next load-more asks for page
						// 2.
						pushDataSetPage = 1;
						pushDataSetListView.stopRefresh(getDate());
						pushDataSetListView.NotRefreshAtBegin();
						break;
					case 4:
						pushDataSetListView.stopLoadMore();
						// Example: after a refresh the page is 1, load-more requests 2, and on
						// success this makes it 2; the next load-more asks for 3. A failed
						// load-more leaves the counter unchanged, so a retry asks for the same
						// page.
						pushDataSetPage++;
						break;

					}
				} else {
					pushDataSetListView.stopRefresh(getDate());
					pushDataSetListView.stopLoadMore();
					pushDataSetListView.NotRefreshAtBegin();
					PushTools.showErrorMsg(context, status);
				}

				break;
			}

			}  

		}  
	}; 
	

	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			// Always page 1 with bLoad false, so the result replaces the whole list.
			getPushDataSetThread = new GetPushDataSetThread(1, size, false);
			getPushDataSetThread.start();
		}

	}

	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() {
			// Asks for the page after the last one loaded and appends the result.
			getPushDataSetThread = new GetPushDataSetThread(pushDataSetPage + 1, size, true);
			getPushDataSetThread.start();
		}

	}

	/**
	 * Text shown as the list's last refresh time, taken from the current device clock.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}
	
	private class GetPushDataSetThread extends Thread {

		int page, size;
		boolean bLoad = false;

		/**
		 * bLoad chooses whether the arriving page is appended (true) or replaces the list (false).
		 */
		public GetPushDataSetThread(int page, int size, boolean bLoad) {
			this.bLoad = bLoad;
			this.page = page;
			this.size = size;
		}

		@Override
		public void run() {
			// Stays -1 when no response arrives, and mHandler passes that on to
			// PushTools.showErrorMsg.
			int status = -1;
			JSONObject paramJsonObject = new JSONObject();
			JSONArray jsonArray = null;
			try {
				paramJsonObject.put("userId", userId);
				paramJsonObject.put("page", page);
				paramJsonObject.put("size", size);
				JSONObject jsonObject = PushTools.HttpPost(
						PushTools.myPushDataListUrl(), paramJsonObject);
				if (jsonObject != null) {
					status = jsonObject.getInt("status");
					if (status == 200) {
						jsonArray = jsonObject.getJSONArray("list");
						List<PushDataDayInfo> pushDataTempList = new ArrayList<PushDataDayInfo>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject pushDataJson = (JSONObject) jsonArray.get(i);
							PushDataDayInfo pushDataDayInfo = new PushDataDayInfo();
							pushDataDayInfo.setPushDataId(pushDataJson.getLong("id"));
							pushDataDayInfo.setPushData(pushDataJson.getString("pushContent"));
							pushDataDayInfo.setStatus(pushDataJson.getInt("status"));
							pushDataDayInfo.setYoStatus(pushDataJson.getInt("yoStatus"));
							// optString gives an empty string for a missing key; a literal "null"
							// text is also turned into an empty string.
							String yotime = pushDataJson.optString("yoTime");
							if (yotime == null || "null".equalsIgnoreCase(yotime)) {
								yotime = "";
							}
							pushDataDayInfo.setYoTime(yotime);
							String categoryCode = pushDataJson.getString("categoryCode");
							// An empty category code leaves the info's category name untouched.
							if (!TextUtils.isEmpty(categoryCode)) {
								pushDataDayInfo.setCategoryName(categoryCode);
							}
							pushDataDayInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
							pushDataDayInfo.setUserName(userNameText);
							pushDataDayInfo.setUserImg(userImgText);
							pushDataDayInfo.setPushedCount(pushDataJson.getLong("pushedCount"));
							System.out.println("----------getPushDataImgId=" + pushDataDayInfo.getPushDataImgId());
							// The image URL is built from the numeric image id converted to text.
							pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl("" + pushDataDayInfo.getPushDataImgId()));
							pushDataTempList.add(pushDataDayInfo);
						} 
						Message msg = new Message();  
						msg.what = 2;      
						Bundle data = new Bundle();
						// The shared list is changed here, before the message is sent, so mHandler
						// sees the new rows when it refreshes the adapter.
						if (bLoad) {
							pushDataSetList.addAll(pushDataTempList);
							data.putInt("result", 4);
						} else {
							pushDataSetList.clear();
							pushDataSetList.addAll(pushDataTempList);
							data.putInt("result", 3);
						}
						data.putInt("status", status);
						msg.setData(data); 
						mHandler.sendMessage(msg);
						// Returning skips the failure message below, which is reached only on a
						// non-200 status, a null response or a JSONException.
						return;
					}
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			} 
			Message msg = new Message();  
			msg.what = 2;         
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putInt("result", 1);
			msg.setData(data); 
			mHandler.sendMessage(msg);
		}

	}
	
	/**
	 * Receives the chosen record, or null after cancel.
	 */
	public interface OnCloseClickListener{
	     public void onClose(PushDataDayInfo selectPushDataDayInfo);
	 }
	
	public interface OnNewPushDataClickListener{
	     public void onNewPushData();
	 }

}
