package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend list: avatar, name and code per row, each letter's first row headed by the letter
 * (the users come sorted by head character).
 */
public class UserAdapter extends BaseAdapter implements SectionIndexer {

	private List<User> list = new ArrayList<User>();
	private Context mContext;
	private ImageLoader mImageLoader;

	public UserAdapter(Context mContext, List<User> list) {
		this.mContext = mContext;
		// a copy: the caller's list can change without the adapter knowing
		this.list.addAll(list);
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	}

	/**
	 * Shows these users instead and redraws.
	 */
	public void updateListView(List<User> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public List<User> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		User user = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_user, null);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.userImg = (CircleImageView) view.findViewById(R.id.userImg);
			viewHolder.userName = (TextView) view.findViewById(R.id.userName);
			viewHolder.userCode = (TextView) view.findViewById(R.id.userCode);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// the letter heads the first row of its section only
		if (position == getPositionForSection(getSectionForPosition(position))) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(user.getHeadChar());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.userImg.setImageResource(R.drawable.default_avatar);
		mImageLoader.loadImage(user.getUserImg(), viewHolder.userImg, true);
		viewHolder.userName.setText(user.getUserName());
		viewHolder.userCode.setText(user.getCode());
		return view;
	}

	private static class ViewHolder {
		TextView tvLetter;
		CircleImageView userImg;
		TextView userName;
		TextView userCode;
	}

	/**
	 * The section of a row: the char code of its user's head character ("A" is 65).
	 */
	@Override
	public int getSectionForPosition(int position) {
		return list.get(position).getHeadChar().charAt(0);
	}

	/**
	 * The first row whose head character is section, -1 if none.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			char firstChar = list.get(i).getHeadChar().toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
