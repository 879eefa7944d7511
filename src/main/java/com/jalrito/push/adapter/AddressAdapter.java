/*
 * Supplies the rows of an Android list, one per AddressInfo, each showing only that entry's name
 * in an address_item layout. The adapter keeps its own list: the constructor and refresh replace
 * its contents, addData appends, and getView binds by position, reusing row views through a
 * ViewHolder stored as the view's tag.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.AddressInfo;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

	
	private Context context;  //运行上下文
	private List<AddressInfo> address_list = new ArrayList<AddressInfo>(); //信息集合
	/**
	 * Copies the entries instead of keeping the caller's list, so later changes to that list reach
	 * the rows only through refresh or addData; a null list makes addAll throw.
	 */
	public  AddressAdapter(Context context,List<AddressInfo> address_list){
		this.context = context;	
		this.address_list.clear();
		this.address_list.addAll(address_list);
	}
	/**
	 * Neither refresh nor addData notifies the attached view, so the caller has to trigger a
	 * redraw after changing the data.
	 */
	public void refresh(List<AddressInfo> address_list){
		this.address_list.clear();
		this.address_list.addAll(address_list);
	}
	
	public void addData(List<AddressInfo> address_list){
		this.address_list.addAll(address_list);
	}
	/**
	 * 获取信息条数
	 */
	@Override
	public int getCount() {
		return address_list == null ? 0 : address_list.size();
	}

	@Override
	public Object getItem(int position) {
		return address_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids are positions, not address keys.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		
		ViewHolder holder;
	    AddressInfo item = address_list.get(position);	  
		if (contentView == null) {			
			contentView = LayoutInflater.from(context.getApplicationContext())
					.inflate(R.layout.address_item, null);
			holder = new ViewHolder();			
			holder.addressName = (TextView)contentView.findViewById(R.id.addressName);
			contentView.setTag(holder);
		}else{
			holder = (ViewHolder)contentView.getTag();		
		}		
		holder.addressName.setText(item.getName());
		return contentView;
	}
	static class ViewHolder{
		TextView addressName;
	}
}
