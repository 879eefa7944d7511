/*
 * Shows pending friend requests in a list, each row with an accept button and an ignore button. A
 * click opens a wait dialog and starts a worker thread that posts this user's id, the requester's
 * id and an accepted flag ("1" or "-1") to the server. The thread hands the outcome to mHandler as
 * a what=1 message. On that handler's thread the dialog is closed and, on status 200, the row is
 * removed. An accepted request also triggers an asynchronous profile fetch that stores the new
 * friend and adds it to the app-wide user list, and a broadcast goes out. workingWaitDialog is
 * shared state: each click replaces it and the handler cancels and clears it.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.db.UserDao;
import com.jalrito.push.model.User;
import com.jalrito.push.util.CharacterParser;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestAdapter extends BaseAdapter {

	/**
	 * Owned by the adapter: the constructor and refresh copy the caller's references into it, so
	 * later edits to the caller's list do not show here, while the handler removes accepted or
	 * ignored entries from it.
	 */
	private List<User> friend_request_list = new ArrayList<User>();
	private Context context;	
	private DisplayImageOptions options;
	/**
	 * Set by whichever click listener ran last and cleared by mHandler once the server replies.
	 */
	private WorkingWaitDialog workingWaitDialog;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * URIs whose image has already faded in; it grows for the adapter's lifetime so each URI
     * animates once.
     */
    private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Sent as "userId" in every post; token is only passed into the URL builders.
	 */
	private String userId;
	private String token;
	
	public FriendRequestAdapter(Context context,List<User> friend_request_list,DisplayImageOptions options,String userId,String token)
	{
		this.userId = userId;
		this.token = token;
		this.context = context;
		this.friend_request_list.clear();
		this.friend_request_list.addAll(friend_request_list);
		this.options = options;
	}
	
	/**
	 * Replaces the rows but does not call notifyDataSetChanged, so the caller must do that for the
	 * list to redraw.
	 */
	public void refresh(List<User> friend_request_list)
	{
		this.friend_request_list.clear();	
		this.friend_request_list.addAll(friend_request_list);
	}
	
	/**
	 * Appends without checking for users already present.
	 */
	public void addData(List<User> friend_request_list)
	{
		this.friend_request_list.addAll(friend_request_list);
	}
	@Override
	public int getCount() 
	{
		return friend_request_list == null ? 0 : friend_request_list.size();
	}

	@Override
	public Object getItem(int position) {
		return friend_request_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the handler removes a row above.
		return position;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		final User item = friend_request_list.get(position);
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder in its tag, so the five views are looked
		// up only when a row is first inflated.
		if (contentView == null) 
		{
			contentView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.friend_request_item, null);
			holder = new ViewHolder();
			
			holder.user_name = (TextView) contentView.findViewById(R.id.userName);
			holder.mobile = (TextView) contentView.findViewById(R.id.mobile);
			holder.user_img = (ImageView) contentView.findViewById(R.id.userImg);			
			holder.cancel_op = (RelativeLayout) contentView.findViewById(R.id.cancel_op);
			holder.add_op = (RelativeLayout) contentView.findViewById(R.id.add_op);
			
			contentView.setTag(holder);
			
		} else 
		{
			holder = (ViewHolder) contentView.getTag();
		}
		
		holder.user_name.setText(item.getUserName());
		holder.mobile.setText(item.getCode());
		// Listeners are rebuilt on every bind because a recycled row may still hold listeners for
		// the user it showed before.
		holder.add_op.setOnClickListener(new OnAddOpClickListener(item));
		holder.cancel_op.setOnClickListener(new OnCancelOpClickListener(item));
        imageLoader.displayImage(item.getUserImg(), holder.user_img, options, animateFirstListener);
				        
		return contentView;
	}
		
	static class ViewHolder
	{
		TextView user_name;
		TextView mobile;
		ImageView user_img;
		RelativeLayout cancel_op;
		RelativeLayout add_op;
	}		
	
	/**
	 * Fades an image in only the first time its URI finishes loading; a later load of the same
	 * URI, for example after scrolling back, shows it without animation.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // For a URI not yet in displayedImages this is true, so it fades for 500 ms and is
                // recorded; the next completion of the same URI skips the fade.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
	
	/**
	 * Copies mobile, image, name and id into its own User when the row is bound, so the click
	 * sends the id the row showed at bind time.
	 */
	class OnAddOpClickListener implements View.OnClickListener
	{		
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
			workingWaitDialog.setWorkInfo("正在建立好友中...");
			// A touch outside does not close the dialog; it stays until mHandler cancels it.
			workingWaitDialog.setCanceledOnTouchOutside(false);
			Window window = workingWaitDialog.getWindow(); 
			window.setGravity(Gravity.CENTER);
	        window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			workingWaitDialog.show();
			
			// "1" marks acceptance; the id goes out as a string and the thread parses it back to a
			// long for the reply.
			new FriendRequestDealThread(""+friendInfo.getUserId(), "1").start();			
		}
		
	}
	
	class OnCancelOpClickListener implements View.OnClickListener
	{      
        /**
         * Same four-field snapshot as the accept listener, used to ignore the request instead.
         */
        User friendInfo = new User();
		public OnCancelOpClickListener(User friendInfo)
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
			workingWaitDialog.setWorkInfo("正在处理中...");
			workingWaitDialog.setCanceledOnTouchOutside(false);
			Window window = workingWaitDialog.getWindow(); 
			window.setGravity(Gravity.CENTER);
	        window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			workingWaitDialog.show();
			
			// "-1" marks the request as ignored.
			new FriendRequestDealThread(""+friendInfo.getUserId(), "-1").start();				
		}
	}
	
	/**
	 * Runs the blocking accept or ignore post off the calling thread and always ends by posting a
	 * reply to mHandler.
	 */
	private class FriendRequestDealThread extends Thread
	{
		String friendId;
		String accepted;
		
		public FriendRequestDealThread(String friendId,String accepted)
		{
			this.friendId = friendId;
			this.accepted =accepted;
		}
		@Override
		public void run() 
		{
			// These defaults survive when the post returns null or the JSON cannot be read, so the
			// handler sees status -1 and shows the error toast.
			int status = -1;
    		String message = "";
    		
			JSONObject param = new JSONObject();
			
			try {
				param.put("userId", userId);
				param.put("friendId", friendId);
				param.put("accepted", accepted);
				
				// Blocking network call; the result must contain "status" and "message" or
				// getInt/getString throw JSONException.
				JSONObject result = PushTools.HttpPost(PushTools.friendRequestDealUrl(token), param);
	            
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
				// 1 is the only code mHandler handles.
				msg.what = 1;
				Bundle data = new Bundle();
				data.putInt("status", status);
				data.putLong("friendId", Long.parseLong(friendId));
				data.putInt("accepted", Integer.parseInt(accepted));
				data.putString("message", message);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * created the adapter, and list edits, dialogs and toasts happen there.
	 */
	private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 1:
            	Bundle data = msg.getData();
            	
            	int status = data.getInt("status",-1);
            	String message = data.getString("message");
            	
            	// Clearing the field after cancel makes a second reply skip the dialog step.
            	if(workingWaitDialog != null)
				{
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
            	
            	// Only 200 counts as success; -1 from the thread defaults or any other server
            	// status falls to the error branch.
            	if(status == 200)
            	{
            		long friendId = data.getLong("friendId");
            		// Removes the first row whose user id matches and stops there, redrawing the
            		// list right away; if none matches the list is unchanged.
            		for(int i=0;i<friend_request_list.size();i++)
                	{
                		if(friendId == friend_request_list.get(i).getUserId())
                		{
                			friend_request_list.remove(i);
                			FriendRequestAdapter.this.notifyDataSetChanged();
                			break;
                		}
                	}
            		// The accepted flag travels back in the bundle, because the handler cannot
            		// otherwise tell an accept reply from an ignore reply.
            		if(data.getInt("accepted")==1)
            		{
            			Toast.makeText(context, "已成为好友", Toast.LENGTH_SHORT).show();
            			
            			try
            			{
            				// Separate asynchronous client for the profile fetch: up to 3 retries
            				// and a 5000 ms timeout.
            				FinalHttp fh = new FinalHttp();
                           	fh.configRequestExecutionRetryCount(3);
                           	fh.configTimeout(5000);
                           	
                           	JSONObject newparam = new JSONObject();                        	
                           	newparam.put("userId", userId);
                           	newparam.put("friendId", friendId);

                           	// Posts JSON with userId and friendId; onSuccess or onFailure runs
                           	// later, after this handler has already returned.
                           	fh.post(PushTools.getFriendInfoUrl(token),new StringEntity(newparam.toString(),"UTF-8"),"application/json",new AjaxCallBack<Object>() {
                           	    @Override
                           	    public void onSuccess(Object t) {
                           	    // A null or empty body is treated the same as a failed request.
                           	    if (t != null && !t.toString().equals(""))
                                {
                           	    	System.out.println("JsonStr:" + t.toString()); 
			           	    		try {
			                            	JSONObject resultFriend = new JSONObject(t.toString());
			                            	if(resultFriend.getInt("status") == 200)
			                            	{
			                            		JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
			                            		
			                            		User user = new User();
			                            		// The id comes from the accepted request, not from
			                            		// the response, so the stored user always matches
			                            		// the removed row.
			                            		user.setUserId(friendId);
			                            		user.setUserName(infoObj.getString("name"));
			                            		user.setGender(infoObj.getInt("gender"));
			                            		user.setUserImg(infoObj.getString("imageUrl"));
			                            		user.setCode(infoObj.getString("code"));
			                            		user.setCity(infoObj.getString("city"));
			                            		user.setProvince(infoObj.getString("province"));
			                            		user.setCountry(infoObj.getString("country"));
			                            		user.setMobile(infoObj.getString("mobile"));
			                            		
			                            		// The sort letter is the first pinyin letter,
			                            		// upper-cased. A pinyin spelling "li" gives "L", one
			                            		// starting with a digit gives "#", and a spelling of
			                            		// one character or null also gives "#" because the
			                            		// length must exceed 1.
			                            		CharacterParser characterParser = CharacterParser.getInstance();
			       			    			    String pinyin = characterParser.getSelling(user.getUserName());
			       			    			    if(pinyin != null && pinyin.length() >1)
			       			    			    {
			       			    			    	String sortString = pinyin.substring(0, 1).toUpperCase();
				       			    			    if (sortString.matches("[A-Z]")) 
				       			                    {
				       			    			    	user.setHeadChar(sortString.toUpperCase());
				       			                    }else 
				       			                    {
				       			    			    	user.setHeadChar("#");
				       			                    }			       			    			    						       			    			    						       			    			    	
			       			    			    }else
			       			    			    {
			       			    			    	user.setHeadChar("#");
			       			    			    }
			       			    			    
			                            		//入库
			                            		UserDao dao = new UserDao(context);
       				            				dao.saveContact(user);
       				                        	
       				                        	//添加列表
       				                        	List<User> userlist = PushApplication.getInstance().getUserList();
       				                        	// Only the shared list is changed here; nothing in
       				                        	// this adapter notifies the views that display it.
       				                        	userlist.add(user);
			                            	}
			                            	else
			                            	{
			                            		Toast.makeText(context, "获取好友信息失败", Toast.LENGTH_SHORT).show();
			                            	}
			                            	
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(context, "获取好友信息失败", Toast.LENGTH_SHORT).show();
										}
                                }
                           	    else
                           	    {
                           	    	Toast.makeText(context, "获取好友信息失败", Toast.LENGTH_SHORT).show();
                           	    }
                           	}
                           	    // Network failure after the retries; only a toast is shown and
                           	    // nothing is stored.
                           	    public void onFailure(Throwable t, int errorNo, String strMsg) {
                           	    	Toast.makeText(context, "获取好友信息失败", Toast.LENGTH_SHORT).show();
                           	    }
                           	});
                        }catch(JSONException e1)
                        {
                        	e1.printStackTrace();
                        }catch(UnsupportedEncodingException e)
                        {
                        	e.printStackTrace();
                        }
            		}
            		else
            		{
            			Toast.makeText(context, "已忽略好友请求", Toast.LENGTH_SHORT).show();
            		}
            		
            		// Sent for both accept and ignore, right after the profile fetch is started,
            		// so receivers may run before the new friend is saved.
            		sendBroadCast();
            	}
            	else
            	{
            		// The toast includes the raw status and server message, for example status -1
            		// with an empty message when the post returned nothing.
            		if(data.getInt("accepted")==1)
            			Toast.makeText(context, "发送好友请求异常，status:"+status+" message:"+message,Toast.LENGTH_SHORT).show();
            		else
            			Toast.makeText(context, "忽略好友请求异常，status:"+status+" message:"+message,Toast.LENGTH_SHORT).show();
            	}
            	
            	break;
            }
        }
    };
    
    /**
     * Broadcasts the action with PUSH_TYPE set to the new-friend push code so listening screens
     * can react to the change.
     */
    public void  sendBroadCast()
    {
    	Intent intent=new Intent("com.jalrito.push.pushbroadcast"); 
		intent.putExtra("PUSH_TYPE",PushConst.PUSH_TYPE_CODE.PUSHFRIENDNEW_TYPE);
		context.sendBroadcast(intent); 
    }
}
