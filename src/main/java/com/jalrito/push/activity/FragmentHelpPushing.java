/*
 * Shows help-push items for the userId stored in the "push" preferences as a paged pull-to-refresh
 * list, and opens a detail screen for a tapped item. A pull to refresh or a load more starts a
 * GetHelpPushingThread. That thread posts the user id, page and size to the server, parses the
 * JSON list into HelpPushInfo objects, updates the shared synchronized list and posts a what-2
 * message to mHandler. On the main thread the handler rebinds the adapter, passes the total count
 * to HelpPushIndexActivity and the "pushDayNum" preference, and stops the list's refresh or
 * load-more animation. onActivityCreated must run before any of this, since it builds the adapter,
 * reads userId and wires the listeners.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.adapter.HelpPushAdapter;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHelpPushing extends FragmentBase{
	private View rootView; 
	private XListView helpPushingListView;  	
	/**
	 * The worker thread clears and fills this list while the main thread hands it to the adapter,
	 * which is why it is a synchronized list.
	 */
	private List<HelpPushInfo> helpPushingList = Collections.synchronizedList(new ArrayList<HelpPushInfo>());
	/**
	 * Last page loaded successfully. It advances only on a successful load more and resets to 1 on
	 * a successful refresh, so a failed load more asks for the same page again.
	 */
	private int helpPushingPage = 1;
	private int size = 10;
	private GetHelpPushingThread getHelpPushingThread;
	private HelpPushAdapter helpPushingAdapter;
	private boolean isLoad = false;
	private String refreshDate = "";
	private String userId = "";
	/**
	 * Server total of items, also decremented locally when the detail screen reports a removed
	 * item.
	 */
	private long helpPushingNum = 0;
	private boolean bFirst = true;
	private SharedPreferences settings;	 
	
	@Override
	public void loadData() {
		// Does nothing until onActivityCreated has found the list view.
		if(helpPushingListView != null)
		helpPushingListView.startRefresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		restoreStateFromArguments();
		// The adapter must exist before initComponent attaches it to the list.
		init();	
		settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
	    // Read before the first refresh is started, so the request carries the stored id, or an
	    // empty string if none is stored.
	    userId = settings.getString("userId", "");
	    initComponent();
	  	// On the first setup this stamps the refresh time, binds an empty list and starts an
	  	// automatic refresh; on later setups the existing list is kept and no automatic refresh is
	  	// triggered.
	  	if(!isLoad){
	  		isLoad = true;
	  		refreshDate = getDate();
	  		helpPushingListView.setRefreshTime(refreshDate);
	  		List<HelpPushInfo> list = new ArrayList<HelpPushInfo>();
	  		helpPushingAdapter.addData(list);	  		
            helpPushingAdapter.notifyDataSetChanged();
	  		helpPushingListView.startRefresh();
	  	}else{
	  		helpPushingListView.NotRefreshAtBegin();
	  	}
		super.onActivityCreated(savedInstanceState);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is reused across view recreations so the list keeps its rows. It is
		// detached from any previous parent because Android refuses to add a view that already has
		// one.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_help_pushing, null);
		}
		ViewGroup parent = (ViewGroup)rootView.getParent();
		if(parent != null){
			parent.removeView(rootView);			
		}
		return rootView;
	}

	private void init() {		
		helpPushingAdapter = new HelpPushAdapter(getActivity(),helpPushingList);
	}
	
	private void initComponent() {
		helpPushingListView = (XListView)getView().findViewById(R.id.helpPushingListView);								
		helpPushingListView.setAdapter(helpPushingAdapter);				
		helpPushingListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		helpPushingListView.setPullLoadEnable(new MyIXListViewLoadMore());
		helpPushingListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by the list header
				HelpPushInfo item = (HelpPushInfo)helpPushingAdapter.getItem(position - 1);
				Intent intent = new Intent(getActivity(), HelpPushDetailActivity.class);
	    		Bundle bundle = new Bundle();
	    		bundle.putParcelable("HelpPushInfo", item);
	    		intent.putExtras(bundle);	    			    	
	    		intent.putExtra("over", false);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		
	    		startActivityForResult(intent,15);
			}
		});		
    }
	
	/**
	 * Handles messages on the looper of the thread that built the fragment, so adapter and view
	 * calls posted by the worker run there. what 1 shows a toast from "msgdata"; what 2 carries a
	 * fetch outcome.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			
			switch(msg.what){
			case 1:{			
				String msgstr = msg.getData().getString("msgdata");
				if(msgstr != null){	
					Toast.makeText(PushMainActivity.context, msgstr, Toast.LENGTH_SHORT).show();
				}
			}break;
			case 2:
				Bundle data = msg.getData();
				int status = data.getInt("status");
				if (status == 200) {
					int result = data.getInt("result", -1);
					helpPushingAdapter.refresh(helpPushingList);
					helpPushingAdapter.notifyDataSetChanged();
					setTotalValue(data.getLong("count"));
					if(getActivity() != null){
						HelpPushIndexActivity helpPushIndexActivity = (HelpPushIndexActivity)getActivity();
						helpPushIndexActivity.updateHelpPushingValue(helpPushingNum);
					}
					
					// The server count is persisted so other screens can read it as "pushDayNum".
					settings.edit().putLong("pushDayNum",data.getLong("count")).commit();
					if(bFirst){
						bFirst = false;
					}					
					// 3 means a successful refresh, 4 a successful load more, and 1 a failure. A
					// JSON error after a 200 status arrives here as result 1 with count 0.
					switch (result) {
					case 1:
						// 表示连接失败
						System.out.println("--------网络信号不佳------------");
						helpPushingListView.stopRefresh(getDate());
						helpPushingListView.stopLoadMore();
						helpPushingListView.NotRefreshAtBegin();
						break;
					case 2:
						helpPushingListView.stopLoadMore();
						break;
					case 3:
						// Refresh fetched page 1, so the next load more asks for page 2.
						helpPushingPage = 1;
						helpPushingListView.stopRefresh(getDate());
						helpPushingListView.NotRefreshAtBegin();
						helpPushingListView.stopLoadMore();
						break;
					case 4:
						helpPushingListView.stopLoadMore();
						// Example: with page 2 loaded, load more fetched page 3 and the counter
						// becomes 3.
						helpPushingPage++;
						break;
					}					
				} else {
					// The failure message from doGetHelpPushingThread carries the server status, or
					// 0 when no status was read.
					System.out.println("--------网络信号不佳------------");
					helpPushingListView.stopRefresh(getDate());
					helpPushingListView.stopLoadMore();
					helpPushingListView.NotRefreshAtBegin();
					PushTools.showErrorMsg(getActivity(),status);
				}
				break;
		}		
	}};	
		
	/**
	 * Holds the fragment only weakly so a pending request does not keep it in memory; if it has
	 * been collected, run just prints a line.
	 */
	private static class GetHelpPushingThread extends Thread{
		WeakReference<FragmentHelpPushing> mThreadActivityRef;
		int page,size;
		boolean bLoad = false;
		public GetHelpPushingThread(
				FragmentHelpPushing activity,int page,int size,boolean bLoad){
			mThreadActivityRef = new WeakReference<FragmentHelpPushing>(activity);	
			this.page = page;
			this.size = size;
			this.bLoad = bLoad;
		}
		public void run(){
			if (mThreadActivityRef == null) {
		    	System.out.println("--------mThreadActivityRef null----------");
		    } else if (mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doGetHelpPushingThread(page,size,bLoad);
		    }else{
		    	System.out.println("--------mThreadActivityRef null   2----------");
		    }
		}
	}	
	
	/**
	 * Runs on the worker thread. A null response, a non-200 status or a JSONException falls
	 * through to the failure message at the end, which carries whatever status was read.
	 */
	private void doGetHelpPushingThread(int page,int size,boolean bLoad){
		JSONObject param = new JSONObject();
		int status = 0;
		try {
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);	
			JSONObject result = PushTools.HttpPost(PushTools.getHelpPushingUrl(), param);
			if(result != null){
				System.out.println("result="+result.toString());
				status = result.getInt("status");
				if(status == 200){	
					long count = result.getLong("count");
					helpPushingNum = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					List<HelpPushInfo> helpPushingTempList = new ArrayList<HelpPushInfo>();
					for(int i=0;i<list.length();i++){
						JSONObject helpPushingJson = (JSONObject)list.get(i);  
						HelpPushInfo helpPushInfo = new HelpPushInfo();
						helpPushInfo.setPushDataId(helpPushingJson.getLong("id"));
						helpPushInfo.setPushData(helpPushingJson.getString("pushContent"));
						helpPushInfo.setPushPoint(helpPushingJson.getLong("pointChange"));
						helpPushInfo.setPushNum(helpPushingJson.getLong("pushedCount"));
						helpPushInfo.setTotalPushNum(helpPushingJson.getLong("pushTotal"));
						// Example: pushTotal 20 and pointChange 5 give a total point value of 100.
						helpPushInfo.setTotalPoint(helpPushInfo.getTotalPushNum()
								*helpPushInfo.getPushPoint());
						helpPushInfo.setPushDataImgId(helpPushingJson.getLong("pushDataImgId"));
						helpPushInfo.setCreateTime(helpPushingJson.getString("createTime"));
						helpPushInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+helpPushInfo.getPushDataImgId()));
						helpPushInfo.setStatus(helpPushingJson.getInt("status"));
						helpPushingTempList.add(helpPushInfo);
					}
					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();
					data.putLong("count", count);
					setTotalValue(count);
					// Load more appends the new page. Refresh replaces the whole list, so rows
					// from earlier pages are dropped.
					if (bLoad) {
						helpPushingList.addAll(helpPushingTempList);
						// 将请求结果带给Handler
						data.putInt("result", 4);
					} else {
						helpPushingList.clear();
						helpPushingList.addAll(helpPushingTempList);
						// 将请求结果带给Handler
						data.putInt("result", 3);
					}
					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					// Skips the failure message below.
					return;
				}
			}				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("result", 1);
		data.putLong("count", 0);
		data.putInt("status", status);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener{
		@Override
		public void onRefresh(){
			getHelpPushingThread = 
					new GetHelpPushingThread(FragmentHelpPushing.this, 1,size,false);
			getHelpPushingThread.start();						
		}
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore{
		@Override
		public void onLoadMore(){
			getHelpPushingThread = 
					new GetHelpPushingThread(FragmentHelpPushing.this, helpPushingPage+1,size,true);
			getHelpPushingThread.start();						
		}
	}
	
	public String getDate(){
		// Gives the current time as a two-digit month and day with Chinese unit characters, then
		// 24-hour time, for the list's refresh label.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) { 
	    super.onSaveInstanceState(outState); 
	    Log.e("test", "onSaveInstanceState"); 
	}
	
	private boolean restoreStateFromArguments() { 
	    // Returns true when the arguments hold a bundle under this key, logging it first; it sets
	    // no fields.
	    Bundle b = getArguments(); 
	    if (b != null) {
	        Bundle savedState = b.getBundle("internalSavedViewState8954201239547"); 
	        if (savedState != null) {
	            Log.e("test", "restoreStateFromArguments"); 
	            return true;
	        }
	    }
	    return false; 
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e("test", "onStop");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("test", "onDestroyView");
	}	
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		System.out.println("--------------fragment help push requestCode---------"+requestCode+" resultCode="+resultCode);
		// Only an OK result from the detail screen (request 15) changes the list.
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case 15:{
				// Defaults to -1 when no id is returned. Only the first item with a matching id is
				// removed, and the count passed on afterwards is the server total less that item.
				long pushDataId = data.getLongExtra("pushDataId", -1);
				System.out.println("----------------pushDataId="+pushDataId);
				for(int i = 0; i < helpPushingList.size(); i++){
					if(pushDataId == helpPushingList.get(i).getPushDataId()){
						helpPushingList.remove(i);
						helpPushingNum--;
						settings.edit().putLong("pushDayNum", helpPushingNum).commit();
						break;
					}
				}
				helpPushingAdapter.refresh(helpPushingList);
				helpPushingAdapter.notifyDataSetChanged();
				if(getActivity() != null){
					HelpPushIndexActivity activity = (HelpPushIndexActivity)getActivity();
					activity.updateHelpPushingValue(helpPushingNum);
					activity.updateHelpPushed(); // the cancelled task is now finished
				}
			}break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
}
