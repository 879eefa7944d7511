/*
 * Shows a paged, pull-to-refresh list of evaluation entries for one task, fetched as JSON by POST
 * through FinalHttp and rendered by the inner EvaluteAdapter from the shared mEvaluteList. For
 * each entry the pushing user's name, code and image come from a local UserUtils lookup; if that
 * lookup finds nothing, a second request fills them in later and notifies the adapter. The user
 * id, token and task id are read from the hosting HelpPushedEvaluateIndexActivity in
 * onActivityCreated, before the first refresh starts. A good vote posts straight to the server,
 * while a bad vote opens AddEvaluateActivity with request code 23 and removes the row in
 * onActivityResult. Both outcomes report back to the host activity.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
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

public class FragmentEvalute extends FragmentBase {
	
    private XListView          listView;
	private ImageLoader   mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
	private View rootView;
	private LayoutInflater inflater;
	
	/**
	 * Last page merged into the list. Refresh resets it to 1, and load-more asks for evalutePage+1
	 * but advances it only after a 200 reply, so a failed load-more retries the same page next
	 * time.
	 */
	private int evalutePage = 1;
    /**
     * Page size sent as "size" with every list request; the listeners pass it back in as
     * GetEvalute's size parameter.
     */
    private int size = 10;
    private String refreshDate = "";
    
    private String userId = "";
    private String token = "";
    private String taskId = "";
    
    /**
     * Backing list read directly by EvaluteAdapter; GetEvalute, AddGoodEvaluate and
     * onActivityResult mutate it and then call notifyDataSetChanged so the list view stays in
     * step.
     */
    List<EvaluteInfo> mEvaluteList = new ArrayList<EvaluteInfo>();
    
    private EvaluteAdapter  mListAdapter; // 展示用户列表数据

	/**
	 * Pull-down handler: always reloads page 1 with bLoad false, so the result replaces the whole
	 * list.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener{

		@Override
		public void onRefresh() {
			GetEvalute(1,size,false);	
		}	
	}
	
	/**
	 * Pull-up handler: asks for the page after the last one merged, with bLoad true, so the result
	 * is appended.
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore{

		@Override
		public void onLoadMore() {
			GetEvalute(evalutePage+1,size,true);
		}
	}
	
	@Override
	public void loadData() {
		// Before initComponent has run, listView is null and the request is silently ignored.
		if (listView != null)
			this.listView.startRefresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The returned flag is not used; the method only logs when the saved bundle is present.
		restoreStateFromArguments();
		// Must run before initComponent, which hands this adapter to the list view.
		init();	
		// The cast requires the host to be HelpPushedEvaluateIndexActivity, otherwise a
		// ClassCastException is thrown. The ids are read before initComponent because that call
		// starts the first refresh, which sends them.
		userId = ((HelpPushedEvaluateIndexActivity)getActivity()).getUserId_2();
		token = ((HelpPushedEvaluateIndexActivity)getActivity()).getToken();
		taskId = ((HelpPushedEvaluateIndexActivity)getActivity()).getPushDataId();
		initComponent();
		super.onActivityCreated(savedInstanceState);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The inflated view is cached across view re-creation. If it is still attached to an old
		// parent it is detached first, because a view may have only one parent.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.fragment_evalute,null);

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}	
		return rootView;
	}	
	
	private void init(){		
		mListAdapter = new EvaluteAdapter(this.getActivity());
	}
	
	private void initComponent(){
		// getView() is non-null here because onActivityCreated runs after onCreateView has
		// returned rootView.
		listView = (XListView) getView().findViewById(
				R.id.evaluteListView);
    	listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
    	listView.setPullLoadEnable(new MyIXListViewLoadMore());
		//为ListView设置点击事件监听器  
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
		            public void onItemClick(AdapterView<?> arg0, View view,  
		                    int position, long id) {  
		            }  
		});  
		
		inflater = LayoutInflater.from(getActivity());
		listView.setAdapter(mListAdapter);
		// The timestamp shown as the initial "last refreshed" time on the list header.
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}

	
    /**
     * Posts {userId, taskId, page, size} to the evaluate URL. bLoad true appends the reply and
     * advances evalutePage; false clears the list and resets the page to 1.
     */
    private void GetEvalute(final int page,final int size,final boolean bLoad)
    {
    	try {
			JSONObject param = new JSONObject();			
			param.put("userId", userId);	
			param.put("taskId", taskId);
			param.put("page", page);	
			param.put("size", size);	
			// A new client is created for each call, with 3 retries and a 5000 ms timeout.
			final FinalHttp fh = new FinalHttp();      
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);//设置超时时间
			fh.post(PushTools.getEvaluateUrl(), new StringEntity(param.toString(),"UTF-8"),"application/json", new AjaxCallBack<Object>() {
			    @Override
			    public void onSuccess(Object t) {
			    	// An empty or null body returns without touching the list or the page counter.
			    	if (t == null || t.toString().equals(""))
			    		return;
			    	System.out.println("JsonStr:" + t.toString());
			    	try {
			    		JSONObject result = new JSONObject(t.toString());
			    		int status = result.getInt("status");
			    		// Any status other than 200 leaves the list and the page counter
			    		// unchanged.
			    		if(status == 200){
			    			JSONArray list = result.getJSONArray("list");
			    			List<EvaluteInfo> evaluateList = new ArrayList<EvaluteInfo>();
			    			for(int i=0; i < list.length() ; i++){
			    				JSONObject info = list.getJSONObject(i);
			    				// pushUserId is the key for the local user lookup and the
			    				// friend-info request, and it becomes the entry's userId.
			    				final long friendId = info.getLong("pushUserId");
			    				User friendInfo = UserUtils.getUser(friendId + "");
			    				final EvaluteInfo evaluateInfo = new EvaluteInfo();
			    				evaluateInfo.setGoodEvaluateCount(info.getLong("goodCommentCount"));
			    				evaluateInfo.setPushTime(info.getString("createTime"));
			    				evaluateInfo.setExpireTime(info.getString("expireTime"));
			    				evaluateInfo.setBadEvaluateCount(info.getLong("badCommentCount"));
			    				evaluateInfo.setUserId(String.valueOf(friendId));
			    				evaluateInfo.setPushTaskDetailId(info.getLong("id"));
			    				
			    				// Unknown locally: the entry is added at once with friendStatus 0
			    				// and empty name and image. The same object is captured by the
			    				// callback below, so filling it later updates the row that is
			    				// already in mEvaluteList.
			    				if(friendInfo == null){
			    					evaluateInfo.setFriendStatus(0);
			    					evaluateList.add(evaluateInfo);
			    					try{
										final FinalHttp fh = new FinalHttp();      
										fh.configRequestExecutionRetryCount(3);
										fh.configTimeout(5000);//设置超时时间
										JSONObject newparam = new JSONObject();			
										newparam.put("userId", userId);			
										newparam.put("friendId", friendId);			
										fh.post(PushTools.getFriendInfoUrl(token), new StringEntity(newparam.toString(),"UTF-8"),"application/json", new AjaxCallBack<Object>() {
										    @Override
										    public void onSuccess(Object t) {
										    	if (t == null || t.toString().equals(""))
										    		return;
										    	System.out.println("JsonStr:" + t.toString());
										    	try {
										    		JSONObject resultFriend = new JSONObject(t.toString());
				    			    				int status = resultFriend.getInt("status");
				    			    				// Only a 200 reply copies the name, image and code;
				    			    				// otherwise the row keeps its empty fields.
				    			    				if(status == 200){				    			    			
				    			    					JSONObject infoObj = resultFriend.getJSONObject("friendInfo");	
				    			    					evaluateInfo.setUserId(String.valueOf(friendId));
									    				evaluateInfo.setUserName(infoObj.getString("name"));
									    				evaluateInfo.setUserImg(infoObj.getString("imageUrl"));
									    				evaluateInfo.setUserCode(infoObj.getString("code"));
									    				mListAdapter.notifyDataSetChanged();
				    			    				}
				    			    			}
				    			    			catch(JSONException e){
				    			    				e.printStackTrace();
				    			    		    }
			    							}
										});							
			    			    	} 
									catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
			    				}
			    				else{
			    					// Known locally: the entry is marked as a friend (friendStatus
			    					// 1) and its display fields are copied from the stored User.
			    					System.out.println("getUserName=" + friendInfo.getUserName() + " code=" + friendInfo.getCode() + " imge=" + friendInfo.getUserImg());
			    					evaluateInfo.setFriendStatus(1);
			    					evaluateInfo.setUserId(String.valueOf(friendId));
			    					evaluateInfo.setUserName(friendInfo.getUserName());
			    					evaluateInfo.setUserImg(friendInfo.getUserImg());
			    					evaluateInfo.setUserCode(friendInfo.getCode());
			    					evaluateList.add(evaluateInfo);
			    				}
			    			}	
			    			
			    			// Example: evalutePage is 2 and load-more requests page 3; on success
			    			// the rows are appended and evalutePage becomes 3. A refresh instead
			    			// clears the list, adds page 1 and sets evalutePage to 1.
			    			if(bLoad == true){
			    				mEvaluteList.addAll(evaluateList);
			    				listView.stopLoadMore();
			    				evalutePage = evalutePage + 1;			
			    			}
			    			else{
			    				mEvaluteList.clear();
			    				mEvaluteList.addAll(evaluateList);
			    				evalutePage = 1;
			    				// Stamps the header with the current time only after a successful
			    				// refresh.
			    				listView.stopRefresh(getDate());
			    				listView.NotRefreshAtBegin();
			    			}			    			
			    			mListAdapter.notifyDataSetChanged();
				    	}
			    	}
			    	catch(JSONException e){
			    		e.printStackTrace();
			    		Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
			        }
			    }
				@Override
			    public void onFailure(Throwable t, int errorNo,String strMsg) {
					// Stops whichever indicator matches the request kind; evalutePage is
					// untouched, so the same page can be requested again.
					if(bLoad == true){
						listView.stopLoadMore();
					}
					else{
						listView.stopRefresh(getDate());
					}
					Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
			    }
			});				
		}
		catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
		} 
    	catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
		}
    }

    /**
     * 获取现在时间
     * 
     * @return 返回时间类型 MM月dd日 HH:mm
     */
    @SuppressLint("SimpleDateFormat")
    public String getDate() {
        // Pattern of two-digit month and day followed by 24-hour time, using the Chinese-locale
        // month and day suffixes; it is used for the list's refresh-time label.
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",Locale.CHINA);       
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

	/**
	 * Returns true only when the arguments carry a nested bundle under that exact key. Nothing is
	 * restored from it.
	 */
	private boolean restoreStateFromArguments() {
		boolean hasState = false;
		Bundle b = getArguments();
		if (b != null) {
			Bundle savedState = b.getBundle("internalSavedViewState8954201239547");
			if (savedState != null) {
				Log.e("test", "restoreStateFromArguments");
				hasState = true;
			}
		}
		return hasState;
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
	
	/**
	 * Caches one row's views in the row's tag, so recycled rows skip the findViewById calls.
	 */
	public static class ViewHolder {
		CircleImageView userImg;
		ImageView evaluate_img;
		ImageView evaluate_good_img;
		ImageView evaluate_bad_img;
		TextView userName;
		TextView userCode;
		TextView pushTime;
		TextView good_evaluate;
		TextView bad_evaluate;
	}

	/**
	 * Popup with good and bad choices for one entry. Good posts at once through AddGoodEvaluate;
	 * bad opens AddEvaluateActivity with the same extras and request code 23 as the row's bad
	 * button. The popup is placed at x 300 on screen and at the anchor view's top y.
	 */
	private void showPopupWindow(View view,final long pushTaskDetailId,final String friendId) {
		// 加载弹出框的布局
		View contentView = inflater.inflate(R.layout.dialog_evaluate, null);
		// WRAP_CONTENT,WRAP_CONTENT两个参数是指弹出的popwindow界面大小即自己设置的界面大小
		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		ImageView good_evaluate = (ImageView)contentView
				.findViewById(R.id.good_evaluate);
		good_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 popupWindow.dismiss();
				 AddGoodEvaluate(pushTaskDetailId,friendId);
			}
		});

		ImageView bad_evaluate = (ImageView)contentView
				.findViewById(R.id.bad_evaluate);
		bad_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(getActivity(), AddEvaluateActivity.class);   
				intent.putExtra("userId", userId); 
				intent.putExtra("friendId", friendId); 
				intent.putExtra("taskId", taskId); 
				intent.putExtra("pushTaskDetailId", String.valueOf(pushTaskDetailId)); 
				intent.putExtra("token", token); 
				intent.putExtra("commentType",0);    
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);    
				startActivityForResult(intent,23); 
			}
		});		
		
		// 设置好参数之后再show   
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Returning false lets every touch reach the popup's own views as usual.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		int[] location = new int[2];   
        view.getLocationOnScreen(location);   
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 300,  
                location[1]); 
	}
	
    /**
     * Posts a good comment (commentType 1, empty content). userId must be numeric text:
     * Long.parseLong throws NumberFormatException, which neither catch below handles.
     */
    private void AddGoodEvaluate(final long pushTaskDetailId,final String friendId){
		try {
    		JSONObject param = new JSONObject();			
    		param.put("userId", Long.parseLong(userId));
    		param.put("taskId", taskId);    		
    		param.put("pushTaskDetailId", pushTaskDetailId);  
    		param.put("pushUserId", friendId);  
    		param.put("content", "");  
    		param.put("commentType", 1);    		
			final FinalHttp fh = new FinalHttp();      
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);//设置超时时间
			fh.post(PushTools.getAddEvaluateUrl(token), new StringEntity(param.toString(),"UTF-8"),"application/json", new AjaxCallBack<Object>() {
			    @Override
			    public void onSuccess(Object t) {
			    	if (t == null || t.toString().equals(""))
			    		return;
			    	System.out.println("JsonStr:" + t.toString());
					try {
			    		JSONObject result = new JSONObject(t.toString());
			    		int status = result.getInt("status");
			    		if(status == 200){
			    			Toast.makeText(getActivity(), "提交评价成功", Toast.LENGTH_LONG).show();
			    			 // The comment id is parsed but not kept; a missing commentId throws
			    			 // JSONException, which the catch below reports with the failure
			    			 // toast.
			    			 Long.parseLong(result.getString("commentId"));
			    			 // Removes only the first row whose userId equals friendId. The
			    			 // bad-vote path in onActivityResult instead matches on
			    			 // pushTaskDetailId.
			    			 for(int i=0; i< mEvaluteList.size() ; i++){
			    				 if(mEvaluteList.get(i).getUserId().equals(friendId)){
			    					 mEvaluteList.remove(i);
			    					 break;
			    				 }
			    			 }
			    			mListAdapter.notifyDataSetChanged();
			    			((HelpPushedEvaluateIndexActivity)getActivity()).updateGoodEvaluate();
			    		}
			    		else{
			    			Toast.makeText(getActivity(), "提交评价失败", Toast.LENGTH_LONG).show();
			    		}
			    	}
			    	catch(JSONException e){
			    		e.printStackTrace(); 
			    		Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
			        }
			    }
				@Override
			    public void onFailure(Throwable t, int errorNo,String strMsg) {
					Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
			    }
			});					
		}
		catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
		} 
    	catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
		}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("--------------fragment evaluate requestCode---------" + requestCode + " resultCode=" +resultCode);
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
				case 23:
				    // friendId is parsed only as a check; its value is discarded.
				    Long.parseLong(data.getStringExtra("friendId"));
				    final long pushTaskDetailId = Long.parseLong(data.getStringExtra("pushTaskDetailId"));
	    			// Removes the first row with the returned pushTaskDetailId, then tells the
	    			// host activity to update its bad-evaluation state.
	    			for(int i=0; i< mEvaluteList.size() ; i++){
	    				if(mEvaluteList.get(i).getPushTaskDetailId() == pushTaskDetailId){
	    					mEvaluteList.remove(i);
	    					break;
	    				}
	    			}
	    			mListAdapter.notifyDataSetChanged();
	    			((HelpPushedEvaluateIndexActivity)getActivity()).updateBadEvaluate();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Row model built in GetEvalute from the list JSON plus either the local User or the
	 * friend-info reply.
	 */
	private class EvaluteInfo {
		String userId;
		String userName;
		String userCode;
		String userImg;
		String pushTime;
		String expireTime;
		long goodEvaluateCount;
		long badEvaluateCount;
		long pushTaskDetailId;
		
		/**
		 * Passed to FriendInfoActivity when the avatar is tapped; the local lookup sets it to 1,
		 * and the remote path leaves it at 0.
		 */
		int friendStatus = 0;   //0为不是好友，1为好友
	
		public int getFriendStatus() {
			return friendStatus;
		}

		public void setFriendStatus(int friendStatus) {
			this.friendStatus = friendStatus;
		}		
		
		public long getPushTaskDetailId() {
			return pushTaskDetailId;
		}
		
		public void setPushTaskDetailId(long pushTaskDetailId) {
			this.pushTaskDetailId = pushTaskDetailId;
		}		
		
		public long getGoodEvaluateCount() {
			return goodEvaluateCount;
		}
		
		public void setGoodEvaluateCount(long goodEvaluateCount) {
			this.goodEvaluateCount = goodEvaluateCount;
		}	
		
		public long getBadEvaluateCount() {
			return badEvaluateCount;
		}
		
		public void setBadEvaluateCount(long badEvaluateCount) {
			this.badEvaluateCount = badEvaluateCount;
		}		
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		public String getUserId() {
			return userId;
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
		
		public void setPushTime(String pushTime) {
			this.pushTime = pushTime;
		}	
		
		public String getPushTime() {
			return pushTime;
		}			
		
		public void setExpireTime(String expireTime) {
			this.expireTime = expireTime;
		}	
		
		public String getExpireTime() {
			return expireTime;
		}			
		
	}
	
	/**
	 * Adapter over the fragment's mEvaluteList; it keeps no copy, so every change must be followed
	 * by notifyDataSetChanged.
	 */
	class EvaluteAdapter extends BaseAdapter{
		
		private Context mContext;
		
		private LayoutInflater mInflater;
		  
		public EvaluteAdapter(Context context){
			// The inflater is obtained from the fragment's activity, not from the context
			// argument; mContext is stored but never read here.
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;			
		}
		
		@Override
		public int getCount() {
			// The null check gives 0 rows if the list is ever null.
			return mEvaluteList == null ? 0 : mEvaluteList.size();
		}		
		
		@Override
		public EvaluteInfo getItem(int position) {
			return mEvaluteList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 优化ListView
			ViewHolder holder;

			// Inflates and fills a holder only for a new row; recycled rows reuse the tagged
			// holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_evaluate,null);
				holder = new ViewHolder();
				holder.userImg = (CircleImageView)convertView
						.findViewById(R.id.userImg);
				holder.evaluate_img = (ImageView)convertView
						.findViewById(R.id.evaluate_img);
				holder.evaluate_good_img = (ImageView)convertView
						.findViewById(R.id.evaluate_good_img);
				holder.evaluate_bad_img = (ImageView)convertView
						.findViewById(R.id.evaluate_bad_img);
				holder.userName = (TextView)convertView
						.findViewById(R.id.userName);
				holder.userCode = (TextView)convertView
						.findViewById(R.id.userCode);
				holder.pushTime = (TextView)convertView
						.findViewById(R.id.pushTime);
				holder.good_evaluate = (TextView)convertView
						.findViewById(R.id.good_evaluate);
				holder.bad_evaluate = (TextView)convertView
						.findViewById(R.id.bad_evaluate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	    
	        // The listeners below are reattached on every bind, so a recycled row always acts on
	        // the item now at this position.
	        final EvaluteInfo item = mEvaluteList.get(position);
	        
	        // The popup button is hidden, so its listener runs only if the view is made visible;
	        // the direct good and bad buttons are shown instead.
	        holder.evaluate_img.setVisibility(View.GONE);
	        
	        //弹出框
	        holder.evaluate_img.setOnClickListener(new View.OnClickListener() {   
	  		  @Override
	  		  public void onClick(View v) {
	  			 showPopupWindow(v,item.getPushTaskDetailId(),item.getUserId());
	  		  }				
	        }); 
	        
	        holder.evaluate_good_img.setVisibility(View.VISIBLE);
	        //给为赞
	        holder.evaluate_good_img.setOnClickListener(new View.OnClickListener() {   
			  @Override
			  public void onClick(View v) {
				 //点为赞
				 AddGoodEvaluate(item.getPushTaskDetailId(),item.getUserId());
			  }				
	        }); 
	        
	        holder.evaluate_bad_img.setVisibility(View.VISIBLE);
	        //给为拍
	        holder.evaluate_bad_img.setOnClickListener(new View.OnClickListener() {   
			  @Override
			  public void onClick(View v) {
				 //点为拍
				Intent intent = new Intent(getActivity(), AddEvaluateActivity.class);   
				intent.putExtra("userId", userId); 
				intent.putExtra("friendId", item.getUserId()); 
				intent.putExtra("taskId", taskId); 
				intent.putExtra("pushTaskDetailId", String.valueOf(item.getPushTaskDetailId())); 
				intent.putExtra("token", token); 
				intent.putExtra("commentType",0);    
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);    
				startActivityForResult(intent,23); 
			  }				
	        }); 
	        
	        holder.userImg.setOnClickListener(new View.OnClickListener() {   
				  @Override
				  public void onClick(View v){
		            	// Opens the user's profile with the id and friend flag of this row.
		            	Intent intent = new Intent(getActivity(), FriendInfoActivity.class);		                
		            	intent.putExtra("userId", String.valueOf(item.getUserId()));
		            	intent.putExtra("friendStatus", item.getFriendStatus());
		            	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            	 	startActivity(intent); 
				  }
		        });  
	        
			// Inserts the push time into the help_push_pushtime format string resource.
			holder.pushTime.setText(String.format(getResources().getString(R.string.help_push_pushtime), item.getPushTime()));		
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			holder.good_evaluate.setText(String.valueOf(item.getGoodEvaluateCount()));
			holder.bad_evaluate.setText(String.valueOf(item.getBadEvaluateCount()));
			// Loads the avatar URL asynchronously through the shared ImageLoader, built with 3
			// threads and a LIFO queue.
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			return convertView;
		}
	}

}
