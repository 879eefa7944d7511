/*
 * Shows user search results. Each row marks the signed-in user as self, a user already marked as a
 * friend as added, and anyone else with an add button. Tapping add shows a wait dialog and starts
 * AddFriendThread, which posts userId and friendId and reports back to mHandler as a what=3
 * message. On status 200 the handler removes that row and says the request is waiting for the
 * other side; otherwise it shows the status and message. workingWaitDialog is set by the click and
 * cleared by the handler.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendSearchAdapter extends BaseAdapter {

	/**
	 * Holds copies of the caller's references; refresh replaces them and the handler removes a row
	 * once its request succeeds.
	 */
	private List<User> friend_search_list = new ArrayList<User>();
	private Context context;	
	private DisplayImageOptions options;
	private WorkingWaitDialog workingWaitDialog;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Must hold a numeric string, since getView parses it with Long.parseLong to find the
	 * signed-in user's row.
	 */
	private String userId;
	private String token;
	
	public FriendSearchAdapter(Context context,List<User> friend_search_list,DisplayImageOptions options,String userId,String token)
	{
		this.userId = userId;
		this.token = token;
		this.context = context;
		this.friend_search_list.clear();
		this.friend_search_list.addAll(friend_search_list);
		this.options = options;
	}
	
	/**
	 * Does not call notifyDataSetChanged; the caller has to.
	 */
	public void refresh(List<User> friend_search_list)
	{
		this.friend_search_list.clear();	
		this.friend_search_list.addAll(friend_search_list);
	}
	
	public void addData(List<User> friend_search_list)
	{
		this.friend_search_list.addAll(friend_search_list);
	}
	@Override
	public int getCount() 
	{
		return friend_search_list == null ? 0 : friend_search_list.size();
	}

	@Override
	public Object getItem(int position) {
		return friend_search_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		final User item = friend_search_list.get(position);
		ViewHolder holder = null;
		if (contentView == null) 
		{
			contentView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.friend_search_item, null);
			holder = new ViewHolder();
			
			holder.add_name = (TextView) contentView.findViewById(R.id.add_name);
			holder.user_name = (TextView) contentView.findViewById(R.id.userName);
			holder.mobile = (TextView) contentView.findViewById(R.id.mobile);
			holder.user_img = (ImageView) contentView.findViewById(R.id.userImg);			
			holder.add_op = (RelativeLayout) contentView.findViewById(R.id.add_op);
			
			contentView.setTag(holder);
			
		} else 
		{
			holder = (ViewHolder) contentView.getTag();
		}		
		holder.user_name.setText(item.getUserName());
		holder.mobile.setText(item.getCode());
		
		// The signed-in user's own row gets a label and no action, so a user cannot send a request
		// to themselves.
		if(item.getUserId() == Long.parseLong(userId))
		{
			holder.add_name.setText("自己");
			// Setting null removes a listener left behind when a recycled row showed a different
			// user.
			holder.add_op.setOnClickListener(null);
		}
		else
		{
			// Only users whose friend flag is false get an add listener; friends get the added
			// label and no action.
			if(!item.getFriendFlag())
			{
				holder.add_name.setText("添加");
				holder.add_op.setOnClickListener(new OnAddOpClickListener(item));
			}
			else
			{
				holder.add_name.setText("已添加");
				holder.add_op.setOnClickListener(null);
			}
		}
		
        // The fade-in listener animates each image URI only on its first successful load.
        imageLoader.displayImage(item.getUserImg(), holder.user_img, options, animateFirstListener);
				        
		return contentView;
	}
		
	static class ViewHolder
	{
		TextView add_name;
		TextView user_name;
		TextView mobile;
		ImageView user_img;
		RelativeLayout add_op;
	}		
	
	/**
	 * Same one-time fade as in the request list: the URI is recorded after its first animation.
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
	
	class OnAddOpClickListener implements View.OnClickListener
	{		
		/**
		 * Copies four fields at bind time, so the posted id is the one the row showed.
		 */
		User friendInfo = new User();
		public OnAddOpClickListener(User friendInfo)
		{
			this.friendInfo.setMobile(friendInfo.getMobile());
			this.friendInfo.setUserImg(friendInfo.getUserImg());
			this.friendInfo.setUserName(friendInfo.getUserName());
			this.friendInfo.setUserId(friendInfo.getUserId());
		}
		
		@Override
		public void onClick(View arg0) 
		{
			workingWaitDialog = new WorkingWaitDialog(context,R.style.musicFolderDialogstyle);
			workingWaitDialog.setWorkInfo("正在建立好友关系中...");
			workingWaitDialog.setCanceledOnTouchOutside(false);
			Window window = workingWaitDialog.getWindow(); 
			window.setGravity(Gravity.CENTER);
	        window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			workingWaitDialog.show();
			
			// The id is sent as a string; the thread parses it back to a long for the reply
			// bundle.
			new AddFriendThread(""+friendInfo.getUserId()).start();			
		}	
	}
	
	private class AddFriendThread extends Thread
	{
		String friendId;
		
		public AddFriendThread(String friendId)
		{
			this.friendId = friendId;
		}
		@Override
		public void run() 
		{
			// Left at -1 and "" if the post returns null or the response lacks a field, which
			// makes the handler report an error.
			int status = -1;
    		String message = "";
    		
			JSONObject param = new JSONObject();
			
			try {
				param.put("userId", userId);
				param.put("friendId", friendId);
				
				// Blocking post to the add-friend URL built from token, run on this worker thread.
				JSONObject result = PushTools.HttpPost(PushTools.addFriendUrl(token), param);
	            
				if(result != null)
				{
					status = result.getInt("status");
					message = result.getString("message");					
				}
			} catch (JSONException e) {			
				e.printStackTrace();
			}finally
			{
				Message msg = new Message();
				// 3 is the only code this adapter's handler acts on.
				msg.what = 3;
				Bundle data = new Bundle();
				data.putInt("status", status);
				data.putLong("friendId", Long.parseLong(friendId));
				data.putString("message", message);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Built on the thread that created the adapter, so the row removal and toasts run on that
	 * thread's looper.
	 */
	private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 3:
            	Bundle data = msg.getData();
            	
            	int status = data.getInt("status",-1);
            	String message = data.getString("message");
            	
            	if(workingWaitDialog != null)
				{
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
            	
            	if(status == 200)
            	{
            		long friendId = data.getLong("friendId");
            		// After a successful request the row is removed, so the same user cannot be
            		// added twice from this list; the first matching id wins.
            		for(int i=0;i<friend_search_list.size();i++)
                	{
                		if(friendId == friend_search_list.get(i).getUserId())
                		{
                			friend_search_list.remove(i);
                			FriendSearchAdapter.this.notifyDataSetChanged();
                			break;
                		}
                	}            		
            		Toast.makeText(context, "已发送好友请求,等待对方同意", Toast.LENGTH_SHORT).show();
            	}
            	else
            	{
            		// Any status other than 200, including -1 from the thread defaults, is shown
            		// as it came in, together with the server message.
            		Toast.makeText(context, "发送好友请求异常，status:"+status+" message:"+message,Toast.LENGTH_SHORT).show();
            	}
            	
            	break;
            }
        }
    };
}
