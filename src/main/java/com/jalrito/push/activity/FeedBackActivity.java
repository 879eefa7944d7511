/*
 * Feedback screen that shows the user's earlier feedback messages and any replies as a chat-style
 * list, and submits new feedback. User id, token, name and avatar URL come from the "push" shared
 * preferences. Two worker threads call PushTools.HttpPost and report back through mHandler: what 2
 * carries the submit status and what 3 carries the fetched history list. Only the handler, on the
 * main thread, dismisses the wait dialog or changes the list backing FeedbackChatAdapter. The
 * adapter draws each FeedbackData as a sent bubble, plus a reply bubble when a reply exists.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.view.WorkingWaitDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 意见提交界面

public class FeedBackActivity extends Activity{
	
	private ImageView back;
	
	private ListView mListView;
	
	private EditText feed_back;
	
	private TextView send;
	
	private WorkingWaitDialog workingWaitDialog;
	
	private String userId = "";
	
	private String token = "";
	
	private String userName = "";
	
	private String userImgText = "";
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private DisplayImageOptions options;
	
	/**
	 * Image URIs that have already faded in. The list is synchronized because image-loading
	 * callbacks add to it, and each URI animates only on its first display in this activity.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private FeedbackChatAdapter mFeedbackChatAdapter;
	
	/**
	 * The same list object is handed to the adapter, so appending to it in the handler and
	 * notifying is enough to refresh the view.
	 */
	private ArrayList<FeedbackData> mFeedbackList = new ArrayList<FeedbackData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feed_back);
		// Images are neither cached in memory nor on disk. Corners are rounded with radius 20, and
		// logo_green is shown for an empty or failed URI.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.logo_green)
		.showImageOnFail(R.drawable.logo_green)
		.cacheInMemory(false)
		.cacheOnDisc(false)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		// Missing preferences default to empty strings, which are then sent as the user id and
		// token.
		SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		userImgText = settings.getString("userImg", "");
		userName = settings.getString("userName", "");
		feed_back = (EditText)findViewById(R.id.feed_back);
		mListView = (ListView) findViewById(R.id.feedback_chat_list);  
		mFeedbackChatAdapter = new FeedbackChatAdapter(mFeedbackList);
		mListView.setAdapter(mFeedbackChatAdapter);
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
		send = (TextView)findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Input made only of whitespace is rejected before any dialog or thread starts.
				if("".equals(feed_back.getText().toString().trim())){
					Toast.makeText(FeedBackActivity.this, "请输入意见信息", Toast.LENGTH_LONG).show();
				}else{
					// The dialog is kept in a field so handler case 2 can cancel it. Touching
					// outside it does not dismiss it.
					workingWaitDialog = new WorkingWaitDialog(FeedBackActivity.this,R.style.musicFolderDialogstyle);
					workingWaitDialog.setWorkInfo("正在提交数据...");
					workingWaitDialog.setCanceledOnTouchOutside(false);
					Window dialogWindow = workingWaitDialog.getWindow();
					dialogWindow.setGravity(Gravity.CENTER);
			        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			        workingWaitDialog.show();
					FeedBackThread backThread = new FeedBackThread(FeedBackActivity.this);
					backThread.start();
				}
			}});
		
		(new GetFeedbackListThread()).start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {  
		@Override
		public void handleMessage(Message msg) 
		{  	
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String message = bundle.getString("message");
			// status falls back to -1 when the bundle lacks it. message is filled only by the
			// history thread.
			int status = bundle.getInt("status", -1);
			System.out.println("message="+message+" status="+status);
			switch(msg.what)
	        {
				// Submit result: the dialog is always dismissed first. Status 200 closes the
				// screen, and any other value, including -1 for no response, goes to
				// PushTools.showErrorMsg.
				case 2:
					if(workingWaitDialog != null){
						workingWaitDialog.cancel();
						workingWaitDialog = null;
					}
					if(status == 200){
						Toast.makeText(FeedBackActivity.this, "上传意见信息成功", Toast.LENGTH_LONG).show();
						finish();
					}else{
						PushTools.showErrorMsg(FeedBackActivity.this, status);
					}
					break;
				case 3:
					// Appends rather than replaces; the cast holds because only
					// GetFeedbackListThread sends what 3, with an ArrayList of FeedbackData as
					// obj.
					mFeedbackList.addAll((ArrayList<FeedbackData>) msg.obj);
					mFeedbackChatAdapter.notifyDataSetChanged();
					break;
				default:
					break;
	        }
	    }
	};
	
	/**
	 * Holds the activity only through a weak reference, so the running thread does not keep it
	 * reachable. If the activity has been collected, no request is made and no message is sent.
	 */
	private static class FeedBackThread extends Thread {  
		WeakReference<FeedBackActivity> mThreadActivityRef;

	    public FeedBackThread(FeedBackActivity activity) {  
	        mThreadActivityRef = new WeakReference<FeedBackActivity>(activity);  
	    }  
	    @Override  
	    public void run() {  
	        if (mThreadActivityRef == null) { 
	        	System.out.println("--------mThreadActivityRef null----------");
	            return;  
	        }  
	        final FeedBackActivity activity = mThreadActivityRef.get();  
	        if (activity != null) {   
	        	activity.doFeedBackThread();
	        } else {
	        	System.out.println("--------mThreadActivityRef null   2----------");
	        	return;
	        }  
	    }  
	}

	/**
	 * Runs on the worker thread and posts the message even when the request fails. status stays -1
	 * if HttpPost returns null or status cannot be read, so the dialog is still dismissed.
	 */
	private void doFeedBackThread(){
		int status = -1;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("content", this.feed_back.getText().toString().trim());
			JSONObject jsonObj = PushTools.HttpPost(PushTools.feedbackUrl(token),jsonObject);
			if(null != jsonObj){
				status = jsonObj.getInt("status");  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Fades in an image only the first time its URI completes loading; later loads of the same URI
	 * appear without animation.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
	
	/**
	 * Caches both halves of a row, the user's sent bubble and the reply bubble, in the row's tag
	 * so findViewById runs once per inflated row.
	 */
	class ViewHolder {  
		RelativeLayout sendLayout;
		CircleImageView sendUserhead;
		TextView sendContent;
		TextView sendUsernick;
		TextView sendTime;
        RelativeLayout receiveLayout;
        CircleImageView receiveUserhead;
        TextView receiveContent;
        TextView receiveUsernick;
        TextView receiveTime;
    }
	
	/**
	 * A null replyTime marks an entry with no reply yet. Note the constructor takes createTime
	 * before replyTime.
	 */
	class FeedbackData
	{
		String content;
		int id;
		int userId;
		String replyContent;
		String replyTime;
		String createTime;
		public FeedbackData(String content,int id,int userId,String replyContent,String createTime,String replyTime){
			this.content = content;
			this.id = id;
			this.userId = userId;
			this.replyContent = replyContent;
			this.replyTime = replyTime;
			this.createTime = createTime;
		}
	}
	
	/**
	 * An inner thread that reads the activity's userId and token directly. It always sends what 3,
	 * with an empty list when the call or the parsing fails.
	 */
	private class GetFeedbackListThread extends Thread { 
		@Override
		public void run() { 
			int status = -1;
			String message = "";
			final ArrayList<FeedbackData> fetched = new ArrayList<FeedbackData>();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("userId", userId);
				JSONObject result = PushTools.HttpPost(PushTools.getFeedbackHistoryUrl(token),jsonObject);
				System.out.println("-----------feedback ="+result);
				if(null != result){
					status = result.getInt("status");   
					message = result.getString("message");   
					int count = result.getInt("count");
		    		// Entries are read only when status is 200 and the server's count is above 0;
		    		// the loop itself runs over the array's real length.
		    		if(status == 200 && count > 0){
		    			JSONArray list = result.getJSONArray("list");
		    			for(int m=0;m<list.length();m++){
		    	        	JSONObject jsonObj=(JSONObject)list.get(m);
		                	String content = jsonObj.getString("content");
		                	int id = jsonObj.getInt("id");
		                	int userId = jsonObj.getInt("userId");
		                	String replyTime = jsonObj.getString("replyTime");
		                	String createTime = jsonObj.getString("createTime");
		                	// org.json returns the text "null" for a JSON null, so a reply time of
		                	// null yields an entry with both reply fields null.
		                	if(replyTime.equals("null")){
		                		FeedbackData feedbackData = new FeedbackData(content,id,userId,null,createTime,null);
		                		fetched.add(feedbackData);
		                	}else{
		                		// optString yields an empty string when replyContent is absent, so
		                		// a replied entry still gets non-null text.
		                		String replyContent = jsonObj.optString("replyContent");
		                		FeedbackData feedbackData = new FeedbackData(content,id,userId,replyContent,createTime,replyTime);
		                		fetched.add(feedbackData);
		                	}
		                }
		    		}  
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = 3;
			msg.obj = fetched;
			bundle.putInt("status", status);
			bundle.putString("message", message);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		} 
	}
	
	class FeedbackChatAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private ArrayList<FeedbackData> feedList;
		
		public FeedbackChatAdapter(ArrayList<FeedbackData> feedbackList)
		{
			this.feedList = feedbackList;
			this.mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return feedList == null ? 0 : feedList.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the FeedbackData at that position.
			return arg0;
		}

		@Override
		public long getItemId(int arg0){
			return arg0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;  
	        if (convertView == null) {  
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.feedback_chat_row, parent, false);
	            viewHolder.sendLayout = (RelativeLayout)convertView.findViewById(R.id.feedback_send_layout);
	            viewHolder.sendUserhead = (CircleImageView)convertView.findViewById(R.id.feed_back_send_userhead);
		        viewHolder.sendContent = (TextView)convertView.findViewById(R.id.feed_back_send_content);
		        viewHolder.sendUsernick = (TextView)convertView.findViewById(R.id.feed_back_send_usernick);
		        viewHolder.sendTime = (TextView)convertView.findViewById(R.id.feed_back_send_time);
	            viewHolder.receiveLayout = (RelativeLayout)convertView.findViewById(R.id.feedback_receive_layout);
	            viewHolder.receiveUserhead = (CircleImageView)convertView.findViewById(R.id.feed_back_receive_userhead);
		        viewHolder.receiveContent = (TextView)convertView.findViewById(R.id.feed_back_receive_content);
		        viewHolder.receiveUsernick = (TextView)convertView.findViewById(R.id.feedback_receive_usernick);
		        viewHolder.receiveTime = (TextView)convertView.findViewById(R.id.feedback_receive_time);
	            convertView.setTag(viewHolder);  
	        } else {  
	            viewHolder = (ViewHolder) convertView.getTag();  
	        }
	        // Every sent bubble shows the current user's stored name and avatar, whatever userId
	        // the entry carries.
	        viewHolder.sendUsernick.setText(userName);
	        FeedbackData data = feedList.get(position);
	        viewHolder.sendTime.setText(data.createTime);
	        imageLoader.displayImage(userImgText,viewHolder.sendUserhead,options,animateFirstListener);
	        viewHolder.sendContent.setText(data.content);
	        // Only entries with a reply time show the reply area. Both branches set visibility,
	        // because a recycled row may carry the previous entry's state.
	        if(data.replyTime != null){
	        	// recycled rows may have had the reply area hidden
	        	viewHolder.receiveLayout.setVisibility(View.VISIBLE);
	        	viewHolder.receiveTime.setText(data.replyTime);
	        	viewHolder.receiveContent.setText(data.replyContent);
	        }else{
	        	viewHolder.receiveLayout.setVisibility(View.GONE);
	        }
			return convertView;  
		}
	}
}
