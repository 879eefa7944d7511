/*
 * Shows the user's push records page by page in a pull-to-refresh list and hands the chosen record
 * back to the caller. onCreate reads the user id from the "push" preferences, wires the buttons
 * and the list, and triggers a first refresh. Refresh and load-more each start a
 * GetPushDataSetThread, which posts userId, page and size, parses the returned list into
 * PushDataDayInfo objects and rewrites the shared pushDataSetList. The thread then sends a what=2
 * message to mHandler, which on the UI thread redraws the adapter, stops the list's spinners and
 * updates pushDataSetPage. Closing reports the chosen record, or null on cancel, through
 * OnCloseClickListener before dismissing.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class SelectHelpPushDialog extends Dialog {
	/**
	 * Shared by the worker threads, which fill it, and the adapter, which redraws from it in
	 * mHandler; a refresh replaces its contents and a load-more appends to them.
	 */
	private List<PushDataDayInfo> pushDataSetList=new ArrayList<PushDataDayInfo>();
	private SelectPushDataAdapter selectPushDataAdapter;
	private ImageView newPushData;
	private TextView commit_push,cancel_push;
	private XListView pushDataSetListView;
	/**
	 * pushDataSetPage is the last page loaded: it is reset to 1 after a refresh and raised by one
	 * only after a page arrives, so a failed load-more asks for the same next page again. size is
	 * the page length sent with every request.
	 */
	private int pushDataSetPage=1,size=50;
	/**
	 * Set on the first onCreate, so a later onCreate on the same dialog skips the automatic
	 * refresh.
	 */
	private boolean  isLoad = false;
	private GetPushDataSetThread getPushDataSetThread;
	private String refreshDate="";
	
	
	/**
	 * Current choice; null means nothing is picked, which makes the commit button show a toast
	 * instead of closing.
	 */
	private PushDataDayInfo selectPushDataDayInfo=null;
	/**
	 * Both default to empty when the preferences lack them; userId is sent with each page request.
	 */
	private String userId="",token="";
	
	private SharedPreferences settings;
	/**
	 * 用户名
	 */
	private String userNameText = "";
	
	/**
	 * 用户头像
	 */
	private String userImgText = "";
	/**
	 * Use before onCreate; onCreate hands this value to the adapter as the preselected row.
	 */
	public void setPushDataDayInfo(PushDataDayInfo pushDataDayInfo)
	{
		this.selectPushDataDayInfo=pushDataDayInfo;
	}
	
	/**
	 * Use only after onCreate, because the adapter is null until then.
	 */
	public void updatePushDataDayInfo(PushDataDayInfo pushDataDayInfo)
	{
		this.selectPushDataDayInfo=pushDataDayInfo;
		selectPushDataAdapter.setSelectPushDayInfo(selectPushDataDayInfo);
		selectPushDataAdapter.notifyDataSetChanged();
	}
	
	public interface OnCloseClickListener
	{
		void onClose(PushDataDayInfo pushDataDayInfo);
	}
	
	/**
	 * 创建推送
	 */
	public interface OnNewPushDataClickListener
	{
		void onNewPushData();
	}
	
	Context context;
	
	public SelectHelpPushDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public SelectHelpPushDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}
	
	/**
	 * The listener runs before dismiss; the cancel button passes null here.
	 */
	public void Close(PushDataDayInfo pushDataDayInfo)
	{
		if(onCloseClickListener!=null)
		onCloseClickListener.onClose(pushDataDayInfo);
		this.dismiss();
	}
	
	private OnCloseClickListener onCloseClickListener;
	private OnNewPushDataClickListener onNewPushDataClickListener;
	
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener)
	{
		this.onCloseClickListener=onCloseClickListener;
	}
	
	public void setOnNewPushDataClickListener(OnNewPushDataClickListener onNewPushDataClickListener)
	{
		this.onNewPushDataClickListener=onNewPushDataClickListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_help_push);
		System.out.println("------------------select create---------------");
		
		settings=context.getSharedPreferences("push",Context.MODE_PRIVATE);
		userId=settings.getString("userId","");
		token=settings.getString("token","");
		
		commit_push=(TextView)findViewById(R.id.commit_push);
		commit_push.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(selectPushDataDayInfo==null)
				{
					Toast.makeText(context, "请选择一条记录!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Close(selectPushDataDayInfo);
				}
			}
			
		});
		cancel_push=(TextView)findViewById(R.id.cancel_push);
		cancel_push.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Close(null);
			}
			
		});
		
		newPushData=(ImageView)findViewById(R.id.newPushData);
		newPushData.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				if(onNewPushDataClickListener!=null)
					onNewPushDataClickListener.onNewPushData();
			}
			
		});
		
		selectPushDataAdapter=new SelectPushDataAdapter(context,pushDataSetList,false);
		// A selection made inside the adapter only records the choice; the dialog stays open until
		// the commit button is pressed.
		selectPushDataAdapter.setOnPushSetCallback(new SelectPushDataAdapter.OnPushSetCallback()
		{
			
			@Override
			public void onPushSet(PushDataDayInfo pushDataDayInfo)
			{
				selectPushDataDayInfo=pushDataDayInfo;
			}
		});
		selectPushDataAdapter.setSelectPushDayInfo(selectPushDataDayInfo);
		
		pushDataSetListView=(XListView)findViewById(R.id.pushDataSetListView);
		pushDataSetListView.setAdapter(selectPushDataAdapter);
		// Pull-down reloads page 1; pull-up asks for the page after pushDataSetPage.
		pushDataSetListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		pushDataSetListView.setPullLoadEnable(new MyIXListViewLoadMore());
		
		pushDataSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// position is offset by the list header
				selectPushDataDayInfo=(PushDataDayInfo)selectPushDataAdapter.getItem(position-1);
				
				Close(selectPushDataDayInfo);
			}
		});
		
		// On first creation, stamp the refresh time, show whatever the list already holds, then
		// trigger the list's refresh.
		if(!isLoad)
		{
			isLoad=true;
			refreshDate=getDate();
			pushDataSetListView.setRefreshTime(refreshDate);
			selectPushDataAdapter.addData(pushDataSetList);
			selectPushDataAdapter.notifyDataSetChanged();
			
			pushDataSetListView.startRefresh();
			
		}
		else
		{
			pushDataSetListView.NotRefreshAtBegin();
		}
		
	}
	class MyIXListViewRefreshListener implements IXListViewRefreshListener
	{
		@Override
		public void onRefresh()
		{
			// Always page 1 with bLoad false, so the answer replaces the list and comes back as
			// result 3.
			getPushDataSetThread=new GetPushDataSetThread(1,size,false);
			getPushDataSetThread.start();
		}
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore
	{
		@Override
		public void onLoadMore()
		{
			// Example: with pushDataSetPage 2 this asks for page 3; the counter moves to 3 only
			// when the handler sees result 4.
			getPushDataSetThread=new GetPushDataSetThread(pushDataSetPage+1,size,true);
			getPushDataSetThread.start();
		}
	}
	
	/**
	 * Runs on the thread that created the dialog and handles only what=2. A 200 status with result
	 * 3 or 4 ends a successful refresh or load-more. Every failure arrives with result 1 and the
	 * server's status, or with -1 when there was no answer.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			switch (msg.what)
			{
				
				case 2:
					Bundle data = msg.getData();
					int status = data.getInt("status");
					if (status == 200)
					{
						int result = data.getInt("result",-1);
						
						// Redraws for every 200 answer, including one whose list failed to parse,
						// so rows already held stay on screen.
						selectPushDataAdapter.refresh(pushDataSetList);
						selectPushDataAdapter.notifyDataSetChanged();
						
						switch (result)
						{
							// Reached when the status was 200 but the list failed to parse: both
							// spinners stop and the page counter is left as it was.
							case 1: //net worry
								System.out.println("--------网络信号不佳------------");
								
								pushDataSetListView.stopRefresh(getDate());
								pushDataSetListView.stopLoadMore();
								pushDataSetListView.NotRefreshAtBegin();
								
								break;
							case 2:
								
								pushDataSetListView.stopLoadMore();
								break;
							
							case 3: // 刷新
								pushDataSetPage = 1;
								
								pushDataSetListView.stopRefresh(getDate());
								pushDataSetListView.NotRefreshAtBegin();
								
								break;
							case 4: // 读取下一页
								
								pushDataSetListView.stopLoadMore();
								
								pushDataSetPage = pushDataSetPage + 1;
								break;
						}
					}
					else
					{
						
						// Non-200 status, including -1 when the request returned null or threw
						// before the status was read: stop both indicators and let PushTools show
						// a message for that status.
						pushDataSetListView.stopRefresh(getDate());
						pushDataSetListView.stopLoadMore();
						pushDataSetListView.NotRefreshAtBegin();
						
						PushTools.showErrorMsg(context, status);
					}
					
					break;
				
			}
		}
		
	};
	/**
	 * Does nothing before onCreate has built the list view.
	 */
	public void updatePushData()
	{
		if (pushDataSetListView != null)
		{
			pushDataSetListView.startRefresh();
		}
	}
	
	/**
	 * Label for the list's last-refresh time, showing month, day, hour and minute in the China
	 * locale.
	 */
	public String getDate()
	{
		// 格式化当前的日期时间
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		
		return sdf.format(new Date());
	}
	
	/**
	 * Fetches one page off the UI thread and reports only through mHandler; it does not touch
	 * views.
	 */
	private class GetPushDataSetThread extends Thread
	{
		int page, size;
		
		boolean bLoad = false; // 是要刷新，还是向下读取
		
		public GetPushDataSetThread(int page, int size, boolean bLoad)
		{
			this.bLoad = bLoad;
			this.page = page;
			this.size = size;
		}
		
		@Override
		public void run()
		{
			// Stays -1 if the request returns null or throws before the status is read.
			int status = -1;
			JSONObject param = new JSONObject();
			try
			{
				
				param.put("userId", userId);
				param.put("page", page);
				param.put("size", size);
				
				JSONObject results = PushTools.HttpPost(PushTools.myPushDataListUrl(), param);
				
				if (results != null)
				{
					status = results.getInt("status");
					
					if (status == 200)
					{
						JSONArray PushDataJsonlist = results.getJSONArray("list");
						List<PushDataDayInfo> pushDataTempList=new ArrayList<PushDataDayInfo>();
						for (int i = 0; i < PushDataJsonlist.length(); i++)
						{
							JSONObject PushDataJson = (JSONObject) PushDataJsonlist.get(i);
							
							PushDataDayInfo pushDataDayInfo = new PushDataDayInfo();
							
							pushDataDayInfo.setPushDataId(PushDataJson.getLong("id"));
							
							pushDataDayInfo.setPushData(PushDataJson.getString("pushContent"));
							
							pushDataDayInfo.setStatus(PushDataJson.getInt("status"));
							pushDataDayInfo.setYoStatus(PushDataJson.getInt("yoStatus"));
							
							// A JSON null can come back as the text "null"; it is stored as an
							// empty string.
							String  yoTime=PushDataJson.optString("yoTime");
							if(yoTime==null||"null".equalsIgnoreCase(yoTime))
								{
								yoTime="";
								}
							
							pushDataDayInfo.setYoTime(yoTime);
							
							String categoryCode = PushDataJson.getString("categoryCode");
							
							// The category name is left unset when the code is empty.
							if (!TextUtils.isEmpty(categoryCode))
							{
								
								pushDataDayInfo.setCategoryName(categoryCode);
							}
							

							pushDataDayInfo.setPushDataImgId(PushDataJson.getLong("pushDataImgId"));
							
							// userNameText and userImgText are never reassigned after their empty
							// initial values, so every record gets the same two values.
							pushDataDayInfo.setUserName(userNameText);
							pushDataDayInfo.setUserImg(userImgText);

							pushDataDayInfo.setPushedCount(PushDataJson.getLong("pushedCount"));
							System.out.println("----------getPushDataImgId="+pushDataDayInfo.getPushDataImgId());
							pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+pushDataDayInfo.getPushDataImgId()));
							
							
							pushDataTempList.add(pushDataDayInfo);
							
						}
						
						
						// Built only after the whole page has parsed, so a bad record leaves the
						// shared list untouched and falls through to the failure message below.
						Message msg = new Message();
						msg.what = 2;
						Bundle data = new Bundle();
						if (bLoad)
						{
							pushDataSetList.addAll(pushDataTempList);
							data.putInt("result", 4);
						}
						else
						{
							pushDataSetList.clear();
							pushDataSetList.addAll(pushDataTempList);
							data.putInt("result", 3);
						}
						data.putInt("status", status);
						msg.setData(data);
						mHandler.sendMessage(msg);
						// Returning here keeps the failure message below from also being sent.
						return;
						
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Sent for a null response, a non-200 status or a JSON error; result 1 tells the
			// handler to stop both spinners.
			Message msg = new Message();
			msg.what = 2;
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putInt("result", 1);
			msg.setData(data);
			mHandler.sendMessage(msg);
			return;
		}
		
	}
}
