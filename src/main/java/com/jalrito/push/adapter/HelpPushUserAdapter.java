/*
 * Binds HelpPushUserInfo records to rows of R.layout.item_help_push_user, showing each user's
 * name, code, push time and avatar. The constructor, refresh and addData fill a private list, and
 * getView reads it by position. Row views are reused through a ViewHolder kept in the view tag,
 * and the avatar URL and its CircleImageView are handed to an ImageLoader for loading.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.HelpPushUserInfo;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HelpPushUserAdapter extends BaseAdapter{
	
	/**
	 * A plain ArrayList with no synchronization, unlike the lists in the other adapters here;
	 * refresh and addData change it without notifying the list view.
	 */
	private List<HelpPushUserInfo> help_push_user_list = new ArrayList<HelpPushUserInfo>();
	
	private Context context;
	
	private ImageLoader mImageLoader;
	
	public HelpPushUserAdapter(Context context,List<HelpPushUserInfo> help_push_user_data){
		// The loader comes from ImageLoader.getInstance with the arguments 3 and Type.LIFO, and
		// this one field serves every row of the adapter.
		this.mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		this.context = context;
		this.help_push_user_list.clear();
		this.help_push_user_list.addAll(help_push_user_data);
	}
	
	public void refresh(List<HelpPushUserInfo> help_push_user_data){
		this.help_push_user_list.clear();
		this.help_push_user_list.addAll(help_push_user_data);
	}
	
	public void addData(List<HelpPushUserInfo> help_push_user_data){
		this.help_push_user_list.addAll(help_push_user_data);
	}
	@Override
	public int getCount() {
		return help_push_user_list==null?0:help_push_user_list.size();
	}

	@Override
	public Object getItem(int position) {
		return help_push_user_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final HelpPushUserInfo item = help_push_user_list.get(position);
		ViewHolder holder=null;
		if(convertView==null){
			convertView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.item_help_push_user, null);
			holder = new ViewHolder();
			holder.userName = (TextView)convertView.findViewById(R.id.userName);
			holder.userCode = (TextView)convertView.findViewById(R.id.userCode);
			holder.userImg= (CircleImageView)convertView.findViewById(R.id.userImg);
			holder.pushCreateTime = (TextView)convertView.findViewById(R.id.pushCreateTime);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// All four views are written on each bind, so a recycled row never keeps the previous
		// user's text, and the avatar request targets the holder's view each time.
		holder.userName.setText(item.getUserName());
		holder.userCode.setText(item.getUserCode());
		holder.pushCreateTime.setText(item.getPushCreateTime());
		mImageLoader.loadImage(item.getUserImg(), holder.userImg,true);
		return convertView;
	}
	
	static class ViewHolder{
		TextView userName; //用户名称
		TextView userCode; //用户ID
		CircleImageView userImg; //用户头像
		TextView pushCreateTime; //推送时间
	}

}
