/*
 * Shows a contact list of users where one user can be chosen, with a letter header above the first
 * user of each group. Rows are grouped by the first character of each user's getHeadChar, so each
 * letter header appears once only when the list is sorted by that value. getView binds name, code,
 * avatar and check image, and tapping the check image toggles the shared selectUser field and
 * redraws every row. updateListView replaces the data and redraws in one call.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.view.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class SelectUserAdapter extends BaseAdapter implements SectionIndexer {
	
	/**
	 * Owned copy filled in the constructor and replaced by updateListView.
	 */
	private List<User> list = new ArrayList<>();
	private com.jalrito.push.util.imgutil.ImageLoader mImageLoader;
	private Context mContext;
    /**
     * null means no user is chosen; rows are compared against it by getUserId.
     */
    private User selectUser;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Records URIs already faded in, so each image animates only on its first completed load; the
	 * list is wrapped as synchronized.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());
    private FinalBitmap fb;


	public SelectUserAdapter(Context mContext, List<User> list) {
		mImageLoader = com.jalrito.push.util.imgutil.ImageLoader.getInstance(3,
				com.jalrito.push.util.imgutil.ImageLoader.Type.LIFO);
		this.mContext = mContext;
		this.list.addAll(list);
        //个人头像缓存
        fb = FinalBitmap.create(mContext);
        // Avatar disk cache under external storage at /push/userimgcache/, capped at 1024 * 1024 *
        // 10 = 10,485,760 bytes, with the green logo shown both while loading and on failure, and
        // 3 loading threads.
        fb.configDiskCachePath(Environment.getExternalStorageDirectory() + "/push/userimgcache/");
        fb.configLoadingImage(R.drawable.logo_green);
        fb.configLoadfailImage(R.drawable.logo_green);
        fb.configDiskCacheSize(1024 * 1024 * 10);//缓存10MB
        fb.configBitmapLoadThreadSize(3);
	}

    public void setSelectUser(User selectUser) {
        this.selectUser = selectUser;
    }

    public User getSelectUser() {
        return selectUser;
    }

	public void updateListView(List<User> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	//得到联系人信息
	public synchronized List<User> getList() {
		// Returns the adapter's own list rather than a copy, so changes made through it alter what
		// is shown, but the view redraws only after notifyDataSetChanged.
		return list;
	}

	public Object getItem(int position) {
		// An empty list yields null instead of throwing.
		return list.isEmpty() ? null : list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final User user = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_select_user, null);
			viewHolder.userName = (TextView) view.findViewById(R.id.userName);
			viewHolder.userCode = (TextView) view.findViewById(R.id.userCode);
			viewHolder.userImg = (CircleImageView) view.findViewById(R.id.userImg);
            viewHolder.select_img=(ImageView)view.findViewById(R.id.select_img);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The section is the char code of the row's head character, e.g. "B" gives 66. The header
		// shows only when this row is the first whose uppercased head character matches, so later
		// "B" rows hide it.
		int section = getSectionForPosition(position);

		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(user.getHeadChar());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		mImageLoader.loadImage(user.getUserImg(), viewHolder.userImg,true);
		
		viewHolder.userName.setText(list.get(position).getUserName());
        viewHolder.userCode.setText(list.get(position).getCode());

        //选中还是未选中
        if(selectUser!=null){
            if(selectUser.getUserId()==user.getUserId()){
                viewHolder.select_img.setImageResource(R.drawable.select_checked);
            }else{
                viewHolder.select_img.setImageResource(R.drawable.select_nochecked);
            }
        }else{
            viewHolder.select_img.setImageResource(R.drawable.select_nochecked);
        }

        //选中数据
        viewHolder.select_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果选中的用户是原来的用户
                if(selectUser!=null&&selectUser.getUserId()==user.getUserId()){
                    selectUser=null;
                }else{
                    selectUser=user;
                }
                notifyDataSetChanged();
            }
        });

		return view;

	}

	final static class ViewHolder {
		ImageView select_img;//选中图片
		CircleImageView userImg;
		TextView userName;
		TextView userCode;
		TextView tvLetter;
	}

	public int getSectionForPosition(int position) {
		// Uses the code value of the first character of getHeadChar as is, without changing its
		// case.
		return list.get(position).getHeadChar().charAt(0);
	}

	public int getPositionForSection(int section) {
		// Linear scan from the top on every call, so each bind costs time in proportion to the
		// list size; returns -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr =list.get(i).getHeadChar();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	
	private String getAlpha(String str) {
		// Takes the first non-blank character, uppercased, or "#" for anything outside A–Z; e.g. "
		// smith" gives "S" and "9x" gives "#". A blank or empty string makes substring throw.
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Only successful loads count; a URI is recorded after its first 500 ms fade-in, so
			// later displays of the same image appear without animation.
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
}
