/*
 * Lists incoming push requests, each row showing the requester's name with points, the push text
 * and an avatar loaded by the image loader. Each row has accept and reject areas whose listeners
 * hand a snapshot of the row's data and the handle code 1 or -1 to the OnPushOpCallback set by the
 * caller. When a row has a push data image, that image is also loaded without a target view, and
 * on completion it is written as a PNG under external storage, named by push data id. refresh and
 * addData only change the adapter's copy of the list, so callers redraw with notifyDataSetChanged.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.model.PushDataDayInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 任务请求列表 adapter
 */
public class PushRequestAdapter extends BaseAdapter {

	// 所有互推数据任务
	private List<PushDataDayInfo> push_data_list = new ArrayList<PushDataDayInfo>();
	private Context context;

	private OnPushOpCallback onPushOpCallback;
	/**
	 * Display options from the constructor, used by both the avatar call and the push-image call
	 * to the image loader.
	 */
	private DisplayImageOptions options;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by all rows, so an avatar URI fades in only on its first completed load in this
	 * adapter.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	public PushRequestAdapter(Context context,
			List<PushDataDayInfo> push_data_list, DisplayImageOptions options) {
		this.context = context;
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data_list);
		this.options = options;
	}

	/**
	 * Returns the external storage root, or an empty string when storage is not mounted.
	 */
	private String getSDCardPath() {
        File sdcardDir = null;  
        boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   
        if (sdcardExist) {                               
        	sdcardDir = Environment.getExternalStorageDirectory();  
        }  
        return sdcardDir == null ? "" : sdcardDir.toString();	
	}

	public void refresh(List<PushDataDayInfo> push_data_list) {
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data_list);
	}

	public void addData(List<PushDataDayInfo> push_data_list) {
		this.push_data_list.addAll(push_data_list);
	}

	@Override
	public int getCount() {
		return null == push_data_list ? 0 : push_data_list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		PushDataDayInfo item = push_data_list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context.getApplicationContext())
					.inflate(R.layout.push_request_item, null);

			holder = new ViewHolder();
			holder.user_name = (TextView) convertView
					.findViewById(R.id.userName);
			holder.pushData = (TextView) convertView.findViewById(R.id.pushData);
			holder.user_img = (ImageView) convertView.findViewById(R.id.userImg);
			holder.delete_op = (RelativeLayout) convertView.findViewById(R.id.delete_op);
			holder.push_op = (RelativeLayout) convertView.findViewById(R.id.push_op);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The name and the point value are joined by a single space.
		holder.user_name.setText(item.getUserName() + " " +item.getPushUserPoint());  
		holder.pushData.setText(item.getPushData());
		// handle code 1: accept, -1: reject
		holder.push_op.setOnClickListener(new OnPushOpClickListener(item,1));
		holder.delete_op.setOnClickListener(new OnPushOpClickListener(item,-1));
		// The avatar uses animateFirstListener, so whether it fades depends on displayedImages.
		imageLoader.displayImage(item.getUserImg(), holder.user_img, options, animateFirstListener); 
		// An image id of -1 means the row has no push image; otherwise each bind calls loadImage
		// again, and MyImageListener saves the result.
		if (item.getPushDataImgId() != -1) {
			imageLoader.loadImage(item.getPushDataImg(), options, new MyImageListener(item.getPushDataId()));
		}

		return convertView;
	}

	/**
	 * Keeps the push data id so the finished bitmap is saved under that id; the other overrides
	 * only call the base class.
	 */
	class MyImageListener extends SimpleImageLoadingListener {
		long pushDataId;
		MyImageListener(long pushDataId) {
			this.pushDataId = pushDataId;
		}
		
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
        }
        
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        	FileOutputStream fos = null;
        	// With storage mounted at /sdcard and id 42, the file becomes
        	// /sdcard/pushimage/images/pushDataImg_42.png.
        	String SaveheadimagePath = getSDCardPath() + "/pushimage/images";
        	
            try {
                File path = new File(SaveheadimagePath);
                String filepath = SaveheadimagePath + "/pushDataImg_" + pushDataId + ".png";
                File file = new File(filepath);
                // mkdirs creates any missing parent folders, and createNewFile makes an empty file
                // only when none exists; the output stream overwrites any existing content either
                // way.
                if (!path.exists()) {
                    path.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                if (fos != null) {
                    // Any exception while writing is printed and not rethrown, so the image loader
                    // and the list never learn that the save failed.
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the stream whether the write succeeded or threw.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.onLoadingComplete(imageUri, view, loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

            super.onLoadingCancelled(imageUri, view);
        }
	}

	static class ViewHolder {
		ImageView user_img;
		TextView user_name;
		TextView pushData;
		RelativeLayout delete_op;
		RelativeLayout push_op;
	}

	class OnPushOpClickListener implements View.OnClickListener {
		int handleCode;
		/**
		 * A fresh object gets only the push text, image, user name, id and image id, so the
		 * callback sees the row as it was at bind time; other fields are not set here.
		 */
		PushDataDayInfo pushDataDayInfo = new PushDataDayInfo();

		public OnPushOpClickListener(PushDataDayInfo pushDataDayInfo,int handleCode) {
			this.handleCode = handleCode;
			this.pushDataDayInfo.setPushData(pushDataDayInfo.getPushData());
			this.pushDataDayInfo.setPushDataImg(pushDataDayInfo.getPushDataImg());
			this.pushDataDayInfo.setUserName(pushDataDayInfo.getUserName());
			this.pushDataDayInfo.setPushDataId(pushDataDayInfo.getPushDataId());
			this.pushDataDayInfo.setPushDataImgId(pushDataDayInfo.getPushDataImgId());
		}

		@Override
		public void onClick(View v) {

			// With no callback set, clicks on either area do nothing.
			if (null != onPushOpCallback) {

				onPushOpCallback.onPushOp(pushDataDayInfo, handleCode);

			}

		}
	}

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The contains check and the add make the 500 ms fade run only on the first
				// completed load of each avatar URI.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Receives the bind-time snapshot together with the handle code of the tapped area.
	 */
	public interface OnPushOpCallback {
		public void onPushOp(PushDataDayInfo pushDataDayInfo, int handleCode);
	}

	public void setOnPushOpCallback(OnPushOpCallback onPushOpCallback) {
		this.onPushOpCallback = onPushOpCallback;
	}

}
