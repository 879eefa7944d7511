/*
 * getView fills recycled rows through a ViewHolder. A row shows its letter header only when its
 * head character differs from the row before. getSections makes one pass over the items and
 * rebuilds two parallel lists: the distinct head characters in order, and the first row of each.
 * getPositionForSection and getSectionForPosition read those lists, building them first if they
 * are empty. The items must already be grouped by head character, or one letter would turn into
 * several sections.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts sorted by head character: avatar and name per row, each letter's first row headed by
 * the letter. Its sections are those letters, for widget.Sidebar.
 */
public class ContactAdapter extends ArrayAdapter<User> implements SectionIndexer {

	private int res;
	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;
	/**
	 * Distinct head characters in row order; entry i pairs with entry i of sectionPositions.
	 */
	private List<String> sections = new ArrayList<String>();
	// first row of each section
	private List<Integer> sectionPositions = new ArrayList<Integer>();

	public ContactAdapter(Context context, int resource, List<User> objects) {
		super(context, resource, objects);
		this.res = resource;
		layoutInflater = LayoutInflater.from(context);
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, null);
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = getItem(position);
		String headChar = user.getHeadChar();
		// Example: heads A, A, B show a header on rows 0 and 2 only.
		if (position == 0 || !headChar.equals(getItem(position - 1).getHeadChar())) {
			holder.header.setVisibility(View.VISIBLE);
			holder.header.setText(headChar);
		} else {
			holder.header.setVisibility(View.GONE);
		}
		holder.name.setText(user.getUserName());
		// The default avatar goes in first, so a recycled row does not keep the previous user's
		// picture while the new one loads.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		mImageLoader.loadImage(user.getUserImg(), holder.avatar, true);
		return convertView;
	}

	private static class ViewHolder {
		TextView header;
		ImageView avatar;
		TextView name;
	}

	@Override
	public Object[] getSections() {
		sections.clear();
		sectionPositions.clear();
		for (int i = 0; i < getCount(); i++) {
			String headChar = getItem(i).getHeadChar();
			// Only the last section is compared, which is why the items must be grouped. Example:
			// heads A, A, B, B, C give sections [A, B, C] and positions [0, 2, 4].
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(headChar)) {
				sections.add(headChar);
				sectionPositions.add(Integer.valueOf(i));
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	@Override
	public int getPositionForSection(int section) {
		// The lists are built only on first use; changed data is seen only after getSections runs
		// again.
		if (sectionPositions.isEmpty()) {
			getSections();
		}
		return sectionPositions.get(section).intValue();
	}

	@Override
	public int getSectionForPosition(int position) {
		if (sectionPositions.isEmpty()) {
			getSections();
		}
		int section = 0;
		// Moves to the last section whose first row is at or before position. Example: with
		// positions [0, 2, 4], position 3 gives section 1.
		while (section + 1 < sectionPositions.size() && sectionPositions.get(section + 1).intValue() <= position) {
			section++;
		}
		return section;
	}
}
