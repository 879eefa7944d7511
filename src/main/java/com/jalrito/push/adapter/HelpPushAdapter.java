/*
 * Binds a list of HelpPushInfo records to rows of R.layout.item_help_push, each showing a status
 * label, a percent and a round progress bar, the push text with smiley spans, the creation time,
 * the point total and the push total. The adapter keeps its own synchronized copy of the rows. The
 * constructor, refresh and addData fill that copy, and getView reads it by position, reusing each
 * row's views through a ViewHolder stored as the view tag.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chatuidemo.utils.SmileUtils;
import com.jalrito.push.R;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HelpPushAdapter  extends BaseAdapter{
	
	/**
	 * Holds copies of the element references handed in, so later changes to the caller's list are
	 * not seen here; refresh and addData change it but do not call notifyDataSetChanged, so the
	 * caller must.
	 */
	private List<HelpPushInfo> help_push_list = Collections.synchronizedList(new ArrayList<HelpPushInfo>());
	
	private Context context;

	
	public HelpPushAdapter(Context context,List<HelpPushInfo> help_push_data){
		this.context = context;
		this.help_push_list.clear();
		this.help_push_list.addAll(help_push_data);
	}
	
	public void refresh(List<HelpPushInfo> help_push_data){
		this.help_push_list.clear();
		this.help_push_list.addAll(help_push_data);
	}
	
	public void addData(List<HelpPushInfo> help_push_data){
		this.help_push_list.addAll(help_push_data);
	}
	@Override
	public int getCount() {
		return help_push_list==null?0:help_push_list.size();
	}

	@Override
	public Object getItem(int position) {
		return help_push_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final HelpPushInfo item = help_push_list.get(position);
		ViewHolder holder=null;
		// The lookups run only when a row is first inflated; recycled rows fetch the cached holder
		// from the tag.
		if(convertView==null){
			convertView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.item_help_push, null);
			holder = new ViewHolder();
			holder.pushprogressvalue = (TextView)convertView.findViewById(R.id.pushprogressvalue);
			holder.totalPoint = (TextView)convertView.findViewById(R.id.totalPoint);
			holder.totalPushNum = (TextView)convertView.findViewById(R.id.totalPushNum);
			holder.createTime = (TextView)convertView.findViewById(R.id.createTime);
			holder.pushData = (TextView)convertView.findViewById(R.id.pushData);
			holder.status = (TextView)convertView.findViewById(R.id.status);
			holder.pushprogress = (RoundProgressBar)convertView.findViewById(R.id.pushprogress);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Every branch sets the visibility, so a recycled row that showed a label for a status
		// from -3 to 0 has it hidden again for any other status.
		switch (item.getStatus()) {
		case -3:
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("锁定");
			break;
		case -2:
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("审核不通过");
			break;
		case -1:
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("中途取消");
			break;
		case 0:
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("审核中");
			break;

		default:
			holder.status.setVisibility(View.GONE);
			break;
		}
		// The math is done in long to avoid int overflow, and the division truncates: pushNum 7 of
		// totalPushNum 30 gives 700 / 30 = 23, shown as "23%". totalPushNum must not be 0, or the
		// division throws ArithmeticException.
		holder.pushprogressvalue.setText(new StringBuilder(String.valueOf((item.getPushNum()*100L)/item.getTotalPushNum())).append("%").toString());
		holder.pushprogress.setProgress((int)((item.getPushNum()*100L)/item.getTotalPushNum()));
		Spannable span = SmileUtils.getSmiledText(context, item.getPushData());
		holder.pushData.setText(span, TextView.BufferType.SPANNABLE);
		holder.createTime.setText(String.format(context.getResources().getString(R.string.help_push_createtime), item.getCreateTime()));
		holder.totalPoint.setText(String.valueOf(item.getTotalPoint()));
		holder.totalPushNum.setText(String.valueOf(item.getTotalPushNum()));
		return convertView;
	}
	
	static class ViewHolder{
		RoundProgressBar pushprogress;
		TextView pushprogressvalue;  //进度值
		TextView pushData; //推送内容
		TextView status; //状态：锁定  中途取消  审核不通过  审核中
		TextView createTime; //推送发起时间
		TextView totalPoint; //总积分
		TextView totalPushNum; //总推送量
	}

}
