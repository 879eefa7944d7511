/*
 * Supplies the rows of a list of User friends, each showing the user name, code and avatar, with a
 * delete icon that appears only in edit mode. Tapping the icon passes a copy of that user, with
 * handle code -1, to a registered OnDelOpCallback. The adapter keeps its own list; refresh
 * replaces it and addData appends, and neither notifies the view.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FriendAdapter extends BaseAdapter {

	
	private Context context;  //运行上下文
	/**
	 * Edit mode flag read by getView; setEdit only stores it, so rows already on screen change
	 * only after the view is told to redraw.
	 */
	private boolean bEdit = false;
	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	private List<User> friend_request_list = new ArrayList<User>(); //信息集合
	public  FriendAdapter(Context context,List<User> friend_request_list,DisplayImageOptions options){
		this.context = context;	
		this.friend_request_list.clear();
		this.friend_request_list.addAll(friend_request_list);
	}
	public void setEdit(boolean isEdit){
		this.bEdit = isEdit;
	}
	public void refresh(List<User> friend_request_list){
		this.friend_request_list.clear();
		this.friend_request_list.addAll(friend_request_list);
	}
	
	public void addData(List<User> friend_request_list){
		this.friend_request_list.addAll(friend_request_list);
	}
	/**
	 * 获取信息条数
	 */
	@Override
	public int getCount() {
		return friend_request_list == null ? 0 : friend_request_list.size();
	}

	@Override
	public User getItem(int position) {
		return friend_request_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, not user ids.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		
		ViewHolder holder;
	    User item = friend_request_list.get(position);	  
		if (contentView == null) {			
			contentView = LayoutInflater.from(context.getApplicationContext())
					.inflate(R.layout.friend_item, null);
			holder = new ViewHolder();			
			holder.user_name = (TextView)contentView.findViewById(R.id.userName);
			holder.mobile = (TextView)contentView.findViewById(R.id.mobile);
			holder.user_img = (ImageView)contentView.findViewById(R.id.userImg);
			holder.del_op = (ImageView)contentView.findViewById(R.id.delOp);	
			contentView.setTag(holder);
		}else{
			holder = (ViewHolder)contentView.getTag();		
		}
		holder.user_name.setText(item.getUserName());
		System.out.println("---------bEdit="+bEdit);
		// Visibility is set in both branches because a recycled row may carry the other state;
		// GONE also frees the icon's space in the row.
		if(bEdit){
			holder.del_op.setVisibility(View.VISIBLE);
		}else{
			holder.del_op.setVisibility(View.GONE);
		}
		// A fresh listener on each bind replaces the one on a recycled row, so the callback
		// receives this row's user.
		holder.del_op.setOnClickListener(new OnDelOpClickListener(item,-1));
		holder.mobile.setText(item.getCode());
		mImageLoader.loadImage(item.getUserImg(), holder.user_img, true);
		return contentView;
	}
	static class ViewHolder{
		TextView user_name;
		TextView mobile;
		ImageView user_img;
		ImageView del_op;
	}
    /**
     * Snapshots the user at bind time, copying code, user id, image and name into a new User, so
     * later edits to the listed User's fields do not reach the callback.
     */
    class OnDelOpClickListener implements View.OnClickListener{
    	User friendInfo = new User();
    	int handleCode;
    	public OnDelOpClickListener(User friendInfo,int handleCode){
    		this.handleCode = handleCode;
    		this.friendInfo.setCode(friendInfo.getCode());
    		this.friendInfo.setUserId(friendInfo.getUserId());
    		this.friendInfo.setUserImg(friendInfo.getUserImg());
    		this.friendInfo.setUserName(friendInfo.getUserName());
    	}
    	
		@Override
		public void onClick(View v) {
			// The callback is looked up when the click happens; without one registered, the tap is
			// ignored.
			if(onDelOpCallback!=null){
				onDelOpCallback.onDelOp(friendInfo,handleCode);
			}
		}    	
    }
    private OnDelOpCallback onDelOpCallback;
    
	public void setOnDelOpCallback(OnDelOpCallback onDelOpCallback) {
		this.onDelOpCallback = onDelOpCallback;
	}	
	public interface OnDelOpCallback {
		public void onDelOp(User friendInfo,int handleCode);
	}
}
