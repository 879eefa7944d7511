/*
 * Binds PushTaskInfo records to rows of R.layout.push_data_day_item whose look depends on the
 * record's type. Types 0, 1 and 2 choose which of the task name, marker view and score line show,
 * what the avatar shows and does on tap, and the row backgrounds. Every row shows the user name,
 * the push text with smiley spans, and the good and bad evaluation counts. Taps on the push and
 * delete areas reach an OnPushOpCallback, and taps on the bad count reach an
 * OnBadEvaluateClickListener; both are optional and set through their setters. The row list is
 * filled by the constructor, refresh and addData, and getView reads it by position.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.utils.SmileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalrito.push.R;
import com.jalrito.push.activity.FriendInfoActivity;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.model.PushTaskInfo;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushDataDayAdapter extends BaseAdapter{
	
	/**
	 * A synchronized wrapper over the copied rows. The constructor, refresh and addData copy
	 * element references in, and none of them notifies the list view, so callers must call
	 * notifyDataSetChanged.
	 */
	private List<PushTaskInfo> push_data_list = Collections.synchronizedList(new ArrayList<PushTaskInfo>());
	
	private Context context;
	
	private ImageLoader mImageLoader;
	
	/**
	 * Stays null until setOnPushOpCallback is called; while it is null, taps on the push and
	 * delete areas do nothing.
	 */
	private OnPushOpCallback onPushOpCallback;
	
	/**
	 * Stays null until setOnBadEvaluateClickListener is called; while it is null, taps on the bad
	 * count do nothing.
	 */
	private OnBadEvaluateClickListener onBadEvaluateClickListener;
	
	
	public PushDataDayAdapter(Context context,List<PushTaskInfo> push_data,DisplayImageOptions headoptions){
		this.mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		this.context = context;
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data);
	}
	
	private String getSDCardPath(){
		File sdcardDir = null;
		//判断SDCard是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if(sdcardExist){
			sdcardDir = Environment.getExternalStorageDirectory();
		}   
		return sdcardDir.toString();
	}
	
	public void refresh(List<PushTaskInfo> push_data){
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data);
	}
	
	public void addData(List<PushTaskInfo> push_data){
		this.push_data_list.addAll(push_data);
	}
	@Override
	public int getCount() {
		return push_data_list==null?0:push_data_list.size();
	}

	@Override
	public Object getItem(int position) {
		return push_data_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final PushTaskInfo item = push_data_list.get(position);
		ViewHolder holder=null;
		if(convertView==null){
			convertView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.push_data_day_item, null);
			holder = new ViewHolder();
			holder.userPointLayout = (LinearLayout)convertView.findViewById(R.id.userPointLayout);
			holder.push_layout = (LinearLayout)convertView.findViewById(R.id.push_layout);
			holder.user_name = (TextView)convertView.findViewById(R.id.userName);
			holder.category_text = (TextView)convertView.findViewById(R.id.category_text);
			holder.userPoint = (TextView)convertView.findViewById(R.id.userPoint);
			holder.pushData = (TextView)convertView.findViewById(R.id.pushData);
			holder.user_img = (ImageView)convertView.findViewById(R.id.userImg);
			holder.circle_task = convertView.findViewById(R.id.circle_task);
			holder.delete_op = (RelativeLayout)convertView.findViewById(R.id.delete_op);
			holder.push_op = (RelativeLayout)convertView.findViewById(R.id.push_op);
			holder.taskName = (TextView)convertView.findViewById(R.id.taskName);
			holder.good_evaluate = (TextView)convertView.findViewById(R.id.good_evaluate);
			holder.bad_evaluate = (TextView)convertView.findViewById(R.id.bad_evaluate);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The counts are rewritten and the listener replaced on every bind, so a recycled row
		// reports the item it now shows rather than the one it was built for.
		holder.good_evaluate.setText(new StringBuilder(String.valueOf(item.getGoodEvaluateCount())).toString());
		holder.bad_evaluate.setText(new StringBuilder(String.valueOf(item.getBadEvaluateCount())).toString());
		holder.bad_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(onBadEvaluateClickListener!=null){
					onBadEvaluateClickListener.onBadEvaluateClick(item.getPushUserId(), item.getBadEvaluateCount(), item.getGoodEvaluateCount());
				}
			}
		});
		/*视图隐藏与显示*/
		switch(item.getType()){
			// Each case sets every view that differs by type, since a recycled row may carry
			// another type's settings; a type other than 0, 1 or 2 matches no case and keeps them
			// as the last binding left them. Type 0 shows the score line and the category name as
			// given, without the "null" check of types 1 and 2.
			case 0:
				holder.circle_task.setVisibility(View.GONE);
				holder.taskName.setVisibility(View.GONE);
				holder.category_text.setText(item.getCategoryName());
				holder.push_layout.setBackgroundColor(context.getResources().getColor(R.color.white));
				holder.userPointLayout.setVisibility(View.VISIBLE);
				// Positive scores show in the main color, and zero and negative scores in red,
				// with the same text pattern: 5 gives "5分" in pushmaincolor, while 0 or -2 give
				// "0分" or "-2分" in pushRed.
				if(item.getPushUserPoint()>0){
					holder.userPoint.setText(item.getPushUserPoint()+"分");
					holder.userPoint.setTextColor(context.getResources().getColor(R.color.pushmaincolor));
				}else{
					holder.userPoint.setText(item.getPushUserPoint()+"分");
					holder.userPoint.setTextColor(context.getResources().getColor(R.color.pushRed));
				}
				// Setting a listener also makes the view clickable again, undoing any
				// setClickable(false) left by a type 1 binding on a recycled row.
				holder.user_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// FriendInfoActivity receives the user id as a string under "userId" and
						// the friend status under "friendStatus".
						Intent intent = new Intent(context, FriendInfoActivity.class);
		        	    intent.putExtra("userId",  String.valueOf(item.getPushUserId()));
		        	    intent.putExtra("friendStatus", item.getFriendStatus());
		       		    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//如果该实例已经启动了，将其调到最前
		        	    context.startActivity(intent);
					}
				});
				mImageLoader.loadImage(item.getUserImg(), holder.user_img,true);
				convertView.setBackgroundResource(R.drawable.common_selector_b);
				break;
			// Type 1 shows a plus icon instead of an avatar and the task name as type 2 does, hides
			// the score and tints the row light cyan.
			case 1:
				holder.circle_task.setVisibility(View.GONE);
				holder.taskName.setVisibility(View.VISIBLE);
				// The task name comes from the help_push_task_name format string, filled with the
				// point change.
				holder.taskName.setText(String.format(context.getResources().getString(R.string.help_push_task_name),
						item.getPointChange()));
				holder.push_layout.setBackgroundColor(context.getResources().getColor(R.color.lightcyan));
				holder.userPointLayout.setVisibility(View.GONE);
				holder.user_img.setImageResource(R.drawable.icon_plus);
				holder.user_img.setOnClickListener(null);
				// A tap on the plus icon goes on to the row, as on a row never given a listener.
				holder.user_img.setClickable(false);
				// Only the literal text "null" is blanked; a real null category name is passed to
				// setText unchanged.
				if("null".equals(item.getCategoryName())){
					holder.category_text.setText("");
				}else{
					holder.category_text.setText(item.getCategoryName());
				}
				convertView.setBackgroundResource(R.drawable.my_push_data_selector);
				break;
			case 2:
				// Type 2 shows the marker view and the task name with the point change, hides the
				// score line, and keeps the avatar tappable as type 0 does.
				holder.circle_task.setVisibility(View.VISIBLE);
				holder.taskName.setVisibility(View.VISIBLE);
				holder.taskName.setText(String.format(context.getResources().getString(R.string.help_push_task_name),
						item.getPointChange()));
				holder.push_layout.setBackgroundColor(context.getResources().getColor(R.color.white));
				holder.userPointLayout.setVisibility(View.GONE);
				holder.user_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, FriendInfoActivity.class);
		        	    intent.putExtra("userId",  String.valueOf(item.getPushUserId()));
		        	    intent.putExtra("friendStatus", item.getFriendStatus());
		       		    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//如果该实例已经启动了，将其调到最前
		        	    context.startActivity(intent);
					}
				});
				mImageLoader.loadImage(item.getUserImg(), holder.user_img,true);
				if("null".equals(item.getCategoryName())){
					holder.category_text.setText("");
				}else{
					holder.category_text.setText(item.getCategoryName());
				}
				convertView.setBackgroundResource(R.drawable.common_selector_b);
				break;
		}
		/*常规属性赋值*/ 
		holder.user_name.setText(item.getUserName());
		Spannable span = SmileUtils.getSmiledText(context, item.getPushData());
		holder.pushData.setText(span, TextView.BufferType.SPANNABLE);
		/*处理事件注册*/
		holder.push_op.setOnClickListener(new OnPushOpClickListener(item, 1));
		// Push taps send handle code 1 and delete taps send -1, each through a fresh listener that
		// snapshots this row's item.
		holder.delete_op.setOnClickListener(new OnPushOpClickListener(item, -1));
		return convertView;
	}
	
	public interface OnPushOpCallback{
		void onPushOp(PushDataDayInfo item,int handleCode);
	}
	
	/**
	 * The constructor takes a PushDataDayInfo, so each PushTaskInfo that getView passes in is one.
	 * It copies five fields into a new PushDataDayInfo at bind time, and a click hands that copy,
	 * not the row item, to the callback, so the copy's other fields keep their defaults.
	 */
	class OnPushOpClickListener implements View.OnClickListener{
		
		int handleCode;
		
		PushDataDayInfo pushDataDayInfo  = new PushDataDayInfo();
		
		public OnPushOpClickListener(PushDataDayInfo item,int handleCode) {
		    this.handleCode = handleCode;
		    this.pushDataDayInfo.setPushData(item.getPushData());
		    this.pushDataDayInfo.setPushDataImg(item.getPushDataImg());
		    this.pushDataDayInfo.setUserName(item.getUserName());
		    this.pushDataDayInfo.setPushDataId(item.getPushDataId());
		    this.pushDataDayInfo.setPushDataImgId(item.getPushDataImgId());
		}
		@Override
		public void onClick(View v) {
			if(onPushOpCallback!=null){
				onPushOpCallback.onPushOp(pushDataDayInfo,handleCode);
			}
		}	
	}

	public void setOnBadEvaluateClickListener(OnBadEvaluateClickListener onBadEvaluateClickListener) {
		this.onBadEvaluateClickListener = onBadEvaluateClickListener;
	}
	/**
	 * Arguments arrive in the order user id, bad count, good count, as the bad-count click passes
	 * them.
	 */
	public interface OnBadEvaluateClickListener{
		void onBadEvaluateClick(long pushUserId,long badEvaluateCount,long goodEvaluateCount);
	}

	public void setOnPushOpCallback(OnPushOpCallback onPushOpCallback) {
		this.onPushOpCallback = onPushOpCallback;
	}

	/**
	 * Holds the views of one row, looked up once at inflation and kept in the row's tag.
	 */
	static class ViewHolder{
		LinearLayout push_layout;
		TextView user_name; //用户名称
		TextView userPoint;
		TextView category_text;
		TextView pushData; //推送内容
		RelativeLayout push_op;
		ImageView user_img; //用户头像
		View circle_task;
		RelativeLayout delete_op;
		LinearLayout userPointLayout;
		TextView taskName;
		TextView bad_evaluate;
		TextView good_evaluate;
	}

}
