/*
 * Backs a list of daily push-data rows in which the checked row is tracked by check_position, with
 * -1 meaning none. The constructor and refresh replace the adapter's own copy of the rows, and
 * addData appends to it. getView binds each row's text, its optional shout time and its checked
 * and published look. Clicking a row's image toggles check_position, redraws through
 * notifyDataSetChanged and reports the selected id, or -1, to the OnPushSetCallback. The shout
 * button instead posts a message to the Handler given to the constructor; refresh and addData do
 * not redraw, so callers call notifyDataSetChanged after them.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.PushDataDayInfo;

import java.util.ArrayList;
import java.util.List;

public class PushDataSetAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views on the inflated view's tag so recycled rows skip findViewById;
	 * push_state_desc is not looked up in getView.
	 */
	static class ViewHolder {
		TextView data_info;
		TextView is_pushed;
		ImageView push_img;
		TextView push_state_desc;
		ImageView btn_cry_out;
		TextView cry_out_time;
		TextView cry_out_time_title;
	}

	// 所有互推数据任务
	private List<PushDataDayInfo> push_data_list = new ArrayList<PushDataDayInfo>();
	private Context context;

	/**
	 * Index of the checked row, or -1 when none; besides the click listeners, getView itself sets
	 * it the first time it draws a published row while it is -1.
	 */
	private int check_position = -1;
	private boolean bCheckWork = true;

	private OnPushSetCallback onPushSetCallback;
	private Handler mHandler;

	public PushDataSetAdapter(Context context,
			List<PushDataDayInfo> push_data_list, boolean bCheckWork,
			Handler handler) {
		this.context = context;
		this.bCheckWork = bCheckWork;
		// Entries are added to this adapter's own list, so later changes to the caller's list show
		// only through refresh or addData.
		this.push_data_list.clear();

		this.push_data_list.addAll(push_data_list);
		this.mHandler = handler;
	}

	public int getCheckPosition() {
		return check_position;
	}

	public void setCheckPosition(int position) {
		check_position = position;
	}

	public void refresh(List<PushDataDayInfo> push_data_list, boolean bCheckWork) {
		// Resetting to -1 lets getView pick the first published row it draws as the checked one
		// again.
		check_position = -1;
		this.bCheckWork = bCheckWork;
		this.push_data_list.clear();
		this.push_data_list.addAll(push_data_list);
	}

	public void addData(List<PushDataDayInfo> push_data_list, boolean bCheckWork) {
		this.bCheckWork = bCheckWork;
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
					.inflate(R.layout.push_data_set_item, null);

			holder = new ViewHolder();
			holder.data_info = (TextView) convertView
					.findViewById(R.id.data_info);
			holder.is_pushed = (TextView) convertView
					.findViewById(R.id.is_pushed);
			holder.push_img = (ImageView) convertView
					.findViewById(R.id.push_img);
			holder.btn_cry_out = (ImageView) convertView
					.findViewById(R.id.btn_cry_out);
			holder.cry_out_time = (TextView) convertView
					.findViewById(R.id.data_set_cry_out_time);
			holder.cry_out_time_title = (TextView) convertView
					.findViewById(R.id.cry_out_time_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches set visibility, so a recycled row never keeps the previous row's time;
		// INVISIBLE hides the time and its title but keeps their space.
		String str_time = push_data_list.get(position).getYoTime();  
		if(str_time.isEmpty()) {
			holder.cry_out_time_title.setVisibility(View.INVISIBLE);
			holder.cry_out_time.setVisibility(View.INVISIBLE);
		}else {
			holder.cry_out_time_title.setVisibility(View.VISIBLE);
			holder.cry_out_time.setVisibility(View.VISIBLE);
			holder.cry_out_time.setText(str_time);
		}
		// status 2: already published
		if (item.getStatus() == 2) {
			holder.push_img.setImageResource(R.drawable.select_checked);
			holder.is_pushed.setText("已发布到互推");
			holder.is_pushed.setBackgroundResource(R.drawable.text_green_bg);
		}

		holder.data_info.setText(item.getPushData());
		// With nothing checked, the first published row drawn becomes checked and its id goes to
		// the callback. For example, rows with status 0, 2, 2 drawn in order make row 1 checked,
		// and row 2 then falls into the later else branch and shows unchecked but still labelled
		// published.
		if (check_position == -1) {
			if (item.getStatus() == 2) {
				holder.push_img.setImageResource(R.drawable.select_checked);
				holder.is_pushed.setText("已发布到互推");
				holder.is_pushed.setBackgroundResource(R.drawable.text_green_bg);
				check_position = position;

				if (null != onPushSetCallback) {
					onPushSetCallback.onPushSet(item.getPushDataId());
				}
			} else {
				holder.push_img.setImageResource(R.drawable.select_nochecked);
				holder.is_pushed.setText("");
				holder.is_pushed.setBackgroundDrawable(null);
			}
		} else {
			// Once a row is checked, the checked image follows check_position alone, while the
			// published label and green background follow status 2 whatever the selection.
			if (check_position == position) {
				if (item.getStatus() == 2) {
					holder.push_img.setImageResource(R.drawable.select_checked);
					holder.is_pushed.setText("已发布到互推");
					holder.is_pushed
							.setBackgroundResource(R.drawable.text_green_bg);
				} else {
					holder.push_img.setImageResource(R.drawable.select_checked);
					holder.is_pushed.setText("");
					holder.is_pushed.setBackgroundDrawable(null);
				}
			} else {
				if (item.getStatus() == 2) {
					holder.push_img
							.setImageResource(R.drawable.select_nochecked);
					holder.is_pushed.setText("已发布到互推");
					holder.is_pushed
							.setBackgroundResource(R.drawable.text_green_bg);
				} else {
					holder.push_img
							.setImageResource(R.drawable.select_nochecked);
					holder.is_pushed.setText("");
					holder.is_pushed.setBackgroundDrawable(null);
				}
			}
		}

		// New listeners are set on every bind because a recycled view may now show a different
		// position.
		holder.push_img.setOnClickListener(new OnPushOnClickListener(position));
		holder.btn_cry_out.setOnClickListener(new OnCryOutClickListener(position));

		return convertView;
	} 
	
	/**
	 * Posts message code 5 with the row position under the key "position" to the constructor's
	 * Handler, which decides what follows.
	 */
	class OnCryOutClickListener implements View.OnClickListener {
		int position;

		OnCryOutClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.what = 5;
			data.putInt("position", position);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}

	}

	class OnPushOnClickListener implements View.OnClickListener {
		int position;

		OnPushOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// Clicking an unchecked row checks it and reports its id; clicking the checked row
			// again clears the selection and reports -1.
			if (check_position != position) {
				check_position = position;

				notifyDataSetChanged();

				if (null != onPushSetCallback) {
					onPushSetCallback
							.onPushSet(push_data_list.get(position)
									.getPushDataId());
				}
			} else {
				check_position = -1;

				notifyDataSetChanged();

				if (null != onPushSetCallback) {
					onPushSetCallback.onPushSet(-1);
				}
			}
		}
	}

	/**
	 * Same toggle driven by a checked flag: true checks this row unless it is already checked, and
	 * false clears only when this row is the checked one, so a repeated flag causes no redraw or
	 * callback.
	 */
	class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		int position;

		MyOnCheckedChangeListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checkFlag) {
			if (checkFlag) {
				if (check_position != position) {
					check_position = position;

					notifyDataSetChanged();

					if (null != onPushSetCallback) {
						onPushSetCallback.onPushSet(push_data_list.get(position)
								.getPushDataId());
					}
				}
			} else {
				if (check_position == position) {
					check_position = -1;

					notifyDataSetChanged();

					if (null != onPushSetCallback) {
						onPushSetCallback.onPushSet(-1);
					}
				}
			}
		}
	}

	/**
	 * Receives the selected row's push data id, or -1 when the selection is cleared.
	 */
	public interface OnPushSetCallback {
		public void onPushSet(long push_data_id);
	}

	public void setOnPushSetCallback(OnPushSetCallback onPushSetCallback) {
		this.onPushSetCallback = onPushSetCallback;
	}
}
