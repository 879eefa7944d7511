/*
 * Shows a list of push tasks, each row filled with the poster's user name, the task text, the
 * category name and the point value. setData replaces the adapter's own copy without redrawing,
 * which is how the constructor fills it. refreshData replaces the copy and then calls
 * notifyDataSetChanged. An image-loader listener is kept alongside; it fades in an image the first
 * time its URI completes, and the URIs already seen are held in a synchronized list.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.model.PushTaskInfo;
import com.jalrito.push.view.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 互推任务adapter
 */
public class PushFriendTaskAdapter extends BaseAdapter {

	// 所有互推数据任务
	private List<PushTaskInfo> task_list = new ArrayList<PushTaskInfo>();

	private Context context;

	private DisplayImageOptions options;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Record of URIs already faded in; entries are only added, so each URI fades in once for the
	 * life of this adapter.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	public PushFriendTaskAdapter(Context context, List<PushTaskInfo> list) {
		this.context = context;
		setData(list);
	}

	public void refreshData(List<PushTaskInfo> list) {
		task_list.clear();
		task_list.addAll(list);
		notifyDataSetChanged();
	}

	public void setData(List<PushTaskInfo> list) {
		task_list.clear();
		task_list.addAll(list);
	}

	@Override
	public int getCount() {
		return null == task_list ? 0 : task_list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list; any other out-of-range position still throws from
		// List.get.
		return task_list.isEmpty()?null: task_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PushTaskInfo item = task_list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context.getApplicationContext())
					.inflate(R.layout.item_friendpush_task, null);
			
			holder = new ViewHolder();
			holder.userName = (TextView)convertView.findViewById(R.id.sysName);
			holder.taskContent = (TextView)convertView.findViewById(R.id.taskContent);
			holder.category = (TextView)convertView.findViewById(R.id.category);
			holder.point = (TextView)convertView.findViewById(R.id.point);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The points are turned into a string by concatenation, e.g. 15 becomes "15", because an
		// int passed straight to setText is read as a string resource id.
		if(null != item){
			holder.userName.setText(item.getUserName());
			holder.taskContent.setText(item.getPushData());
			holder.category.setText(item.getCategoryName());
			holder.point.setText(""+item.getPushUserPoint());
		}
		return convertView;
	}

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The contains check and the add make the 500 ms fade run only on the first
				// completed load of each URI; later loads of the same URI appear without
				// animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	/**
	 * Holds a row's views and is stored as the inflated view's tag so getView can reuse them on
	 * recycled rows.
	 */
	class ViewHolder {
		TextView userName;
		TextView taskContent;
		TextView category;
		TextView point;
		CircleImageView sysImageUrl;
	}
}
