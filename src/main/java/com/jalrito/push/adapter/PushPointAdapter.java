/*
 * Lists point entries, one row per PushPointInfo, showing its name, its per-action points, the
 * number of times and a signed total. The constructor and refresh replace the adapter's copy, and
 * addData appends to it. None of these redraw, so callers call notifyDataSetChanged afterwards.
 * Three friend counts (invited, pushing and pushed) are kept next to the list through plain
 * getters and setters, and getView does not read them.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.PushPointInfo;

import java.util.ArrayList;
import java.util.List;

public class PushPointAdapter extends BaseAdapter {
	
	static class ViewHolder {
		TextView pointName;
		TextView pointSingle;
		TextView pointCount;
		TextView pointTotal;
	}

	private long inviteFriendCount = 0;
	private long pushFriendCount = 0;
	private long bePushedFriendCount = 0;
	
	private List<PushPointInfo> push_point_list = new ArrayList<PushPointInfo>();
	private Context context;
	public PushPointAdapter(Context context,List<PushPointInfo> push_point_list) {
		this.context = context;
		this.push_point_list.clear();
		// Entries are added to this adapter's own list, so later changes to the caller's list do
		// not show until refresh or addData.
		this.push_point_list.addAll(push_point_list);
	}

	public void refresh(List<PushPointInfo> push_point_list) {
		this.push_point_list.clear();
		this.push_point_list.addAll(push_point_list);
	}
	
	public void addData(List<PushPointInfo> push_point_list) {
		this.push_point_list.addAll(push_point_list);
	}
	

	@Override
	public int getCount() {
		return null == push_point_list ? 0 : push_point_list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list; any other out-of-range position still throws from
		// List.get.
		return push_point_list.isEmpty()?null:push_point_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PushPointInfo item_info = push_point_list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context.getApplicationContext())
					.inflate(R.layout.push_point_item, null);

			holder = new ViewHolder();
			holder.pointName = (TextView) convertView.findViewById(R.id.pointName);
			holder.pointSingle = (TextView) convertView.findViewById(R.id.pointSingle);
			holder.pointCount = (TextView) convertView.findViewById(R.id.pointCount);
			holder.pointTotal = (TextView) convertView.findViewById(R.id.pointTotal);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.pointName.setText(item_info.getPointName());
		// The empty-string concatenation turns the number into text; an int passed to setText
		// would be read as a resource id.
		holder.pointSingle.setText(item_info.getPointSingle()+"");
		// The count gets the 次 ("times") suffix, e.g. 3 becomes "3次".
		holder.pointCount.setText(item_info.getPointCount()+"次");
		// The per-action value shows only when getPointVariable() is 0, and any other value
		// removes it with GONE, freeing its space; both branches set visibility, so recycled rows
		// carry nothing over.
		if(item_info.getPointVariable() == 0){
			holder.pointSingle.setVisibility(View.VISIBLE);
		}else{
			holder.pointSingle.setVisibility(View.GONE);
		}
		// Negative totals keep their own minus sign and use pushRed, while zero and positive
		// totals get a "+" prefix and pushmaincolor, e.g. -20 gives "-20", 0 gives "+0" and 35
		// gives "+35".
		if (item_info.getPointTotal() < 0) {
			holder.pointTotal.setText(""+item_info.getPointTotal()+"");
    		holder.pointTotal.setTextColor(context.getResources().getColor(R.color.pushRed));
    	}else {
    		holder.pointTotal.setText("+"+item_info.getPointTotal()+"");
    		holder.pointTotal.setTextColor(context.getResources().getColor(R.color.pushmaincolor));
		}

		return convertView;
	}
	
	/*
	 * 邀请的用户数
	 */
	public long getInviteFriendCount() {
		return inviteFriendCount;
	}
	public void setInviteFriendCount(long inviteFriendCount) {
		this.inviteFriendCount = inviteFriendCount;
	}

	/*
	 * 推数据的用户数
	 */
	public long getPushFriendCount() {
		return pushFriendCount;
	}
	public void setPushFriendCount(long pushFriendCount) {
		this.pushFriendCount = pushFriendCount;
	}

	/*
	 * 被推数据的用户数
	 */
	public long getBePushedFriendCount() {
		return bePushedFriendCount;
	}
	public void setBePushedFriendCount(long bePushedFriendCount) {
		this.bePushedFriendCount = bePushedFriendCount;
	}
	
}
