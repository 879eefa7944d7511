/*
 * Supplies the rows of a list of CryOutDataInfo posts, each showing the poster's name, category,
 * time, post text with emoji spans from SmileUtils, and avatar. A badge marks a post as the
 * viewer's own, a friend's, or one with a pending friend request. The push and delete buttons hand
 * a reduced copy of the post to a registered OnPushOpCallback with code 1 or -1, and tapping the
 * avatar opens FriendInfoActivity for the poster. refresh replaces the adapter's own list and
 * addData appends to it; neither notifies the view.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.utils.SmileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalrito.push.R;
import com.jalrito.push.activity.FriendInfoActivity;
import com.jalrito.push.model.CryOutDataInfo;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CryOutDayAdapter extends BaseAdapter {

	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	private Context context;  //运行上下文
	/**
	 * Id of the viewing user as a decimal string; getView parses it for every row, so a value that
	 * is not a number makes binding throw NumberFormatException.
	 */
	private String userId;
	private List<CryOutDataInfo> push_data_list = new ArrayList<CryOutDataInfo>(); //信息集合
	public  CryOutDayAdapter(Context context,List<CryOutDataInfo> push_data_list,DisplayImageOptions options,String userId){
		this.context = context;	
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data_list);
		this.userId = userId;
	}
	public void refresh(List<CryOutDataInfo> push_data_list){
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data_list);
	}
	
	public void addData(List<CryOutDataInfo> push_data_list){
		this.push_data_list.addAll(push_data_list);
	}
	/**
	 * 获取信息条数
	 */
	@Override
	public int getCount() {
		return push_data_list == null ? 0 : push_data_list.size();
	}

	@Override
	public CryOutDataInfo getItem(int position) {
		return push_data_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		
		ViewHolder holder;
	    final CryOutDataInfo item = push_data_list.get(position);	  
		if (contentView == null) {			
			contentView = LayoutInflater.from(context.getApplicationContext())
					.inflate(R.layout.cry_out_day_item, null);
			holder = new ViewHolder();			
			holder.nick_name = (TextView)contentView.findViewById(R.id.nick_name);
			holder.category_text = (TextView)contentView.findViewById(R.id.category_text);
			holder.is_friend = (TextView)contentView.findViewById(R.id.is_friend);
			holder.cry_out_time = (TextView)contentView.findViewById(R.id.cry_out_time);
			holder.pushData = (TextView)contentView.findViewById(R.id.pushData);
			holder.user_img = (ImageView)contentView.findViewById(R.id.userImg);
			
			holder.delete_op = (RelativeLayout)contentView.findViewById(R.id.delete_op);
			holder.push_op = (RelativeLayout)contentView.findViewById(R.id.push_op);
			contentView.setTag(holder);
		}else{
			holder = (ViewHolder)contentView.getTag();		
		}
		// Own posts get a green 自己 badge whatever their friend status; for other posters, status 1
		// shows a green 好友 badge, 10 a red 请求中 badge, and any other value hides the badge. Each
		// branch sets visibility because a recycled row may still show the previous row's badge.
		if(Long.valueOf(userId)==item.getPushUserId()){
			holder.is_friend.setVisibility(View.VISIBLE);
			holder.is_friend.setText("自己");
			holder.is_friend.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.text_green_bg));
		}else{
			switch(item.getFriendStatus()){
			case 1:				
				holder.is_friend.setVisibility(View.VISIBLE);
				holder.is_friend.setText("好友");
				holder.is_friend.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.text_green_bg));
			    break;
			case 10:				
				holder.is_friend.setVisibility(View.VISIBLE);
				holder.is_friend.setText("请求中");			
				holder.is_friend.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.text_pushred_bg));
			    break;
			default:
				// INVISIBLE keeps the badge's space, so the rest of the row does not shift.
				holder.is_friend.setVisibility(View.INVISIBLE);
				break;
				}		
		}
		holder.cry_out_time.setText(item.getCreateTime());
		holder.nick_name.setText(item.getUserName());
		holder.category_text.setText(item.getCategoryName());
		item.getPushUserPoint();
		// Emoji codes in the text become image spans, and BufferType.SPANNABLE keeps those spans
		// on the TextView.
		Spannable span = SmileUtils.getSmiledText(context,item.getPushData());
		
		//设置内容
		holder.pushData.setText(span, TextView.BufferType.SPANNABLE);
		
		// Listeners are attached again on every bind, replacing those left on a recycled row so
		// that a click refers to this position's post.
		holder.push_op.setOnClickListener(new OnPushOpClickListener(item,1));
		holder.delete_op.setOnClickListener(new OnPushOpClickListener(item,-1));
		holder.user_img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Unlike the buttons, this reads the post from the list by position at click time,
				// so after a refresh it opens whatever entry then sits at that index.
				// REORDER_TO_FRONT brings an existing FriendInfoActivity forward instead of
				// starting another one.
				Intent intent = new Intent(context, FriendInfoActivity.class);
				intent.putExtra("userId", String.valueOf(push_data_list.get(position).getPushUserId()));
				intent.putExtra("friendStatus", push_data_list.get(position).getFriendStatus());
	            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(intent);
			}
			
		});
		mImageLoader.loadImage(item.getUserImg(), holder.user_img, true);
		return contentView;
	}	
	static class ViewHolder{
		TextView nick_name;
		TextView category_text;
		TextView is_friend;
		TextView cry_out_time;
		TextView pushData;
		ImageView user_img;
		
	    RelativeLayout delete_op;
	    RelativeLayout push_op;
	}
    /**
     * Snapshots the post at bind time: only the text, image, user name, post id and image id are
     * copied into a fresh CryOutDataInfo, so the callback sees every other field as a new instance
     * holds it.
     */
    class OnPushOpClickListener implements View.OnClickListener{
    	CryOutDataInfo pushDataDayInfo = new CryOutDataInfo();
    	int handleCode;
    	public OnPushOpClickListener(CryOutDataInfo pushDataDayInfo,int handleCode){
    		this.handleCode = handleCode;
    		this.pushDataDayInfo.setPushData(pushDataDayInfo.getPushData());
    		this.pushDataDayInfo.setPushDataImg(pushDataDayInfo.getPushDataImg());
    		this.pushDataDayInfo.setUserName(pushDataDayInfo.getUserName());
    		this.pushDataDayInfo.setPushDataId(pushDataDayInfo.getPushDataId());
    		this.pushDataDayInfo.setPushDataImgId(pushDataDayInfo.getPushDataImgId());
    	}
    	
		@Override
		public void onClick(View v) {
			// The callback is looked up when the click happens, so it can be set after rows are
			// bound; with none set, the click does nothing.
			if(onPushOpCallback!=null){
				onPushOpCallback.onPushOp(pushDataDayInfo,handleCode);
			}
		}    	
    }
    private OnPushOpCallback onPushOpCallback;
    
	public void setOnPushOpCallback(OnPushOpCallback onPushOpCallback) {
		this.onPushOpCallback = onPushOpCallback;
	}	
	public interface OnPushOpCallback {
		public void onPushOp(CryOutDataInfo pushDataInfo,int handleCode);
	}
}
