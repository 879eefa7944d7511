/*
 * Lists friends with their user name, code, avatar and the points sent, one read-only row per
 * SendFriendPointInfo. The adapter holds its own copy of the entries: refresh replaces it and
 * addData appends to it. Neither redraws, so notifyDataSetChanged must follow them. getView reuses
 * rows through a ViewHolder kept in the view tag and starts an avatar load on each bind.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.SendFriendPointInfo;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SendFriendPointAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned copy; changes made to the caller's list after construction or refresh are not
     * reflected.
     */
    private List<SendFriendPointInfo> send_friend_point_list=new ArrayList<>();
    private ImageLoader mImageLoader;

    public SendFriendPointAdapter(Context context, List<SendFriendPointInfo> send_friend_point_list) {
        this.context = context;

        mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
        this.send_friend_point_list.clear();
        this.send_friend_point_list.addAll(send_friend_point_list);
    }

    public void refresh(List<SendFriendPointInfo> send_friend_point_list){
        this.send_friend_point_list.clear();
        this.send_friend_point_list.addAll(send_friend_point_list);
    }

    public void addData(List<SendFriendPointInfo> send_friend_point_list){
        this.send_friend_point_list.addAll(send_friend_point_list);
    }

    @Override
    public int getCount() {
        return send_friend_point_list==null?0:send_friend_point_list.size();
    }

    @Override
    public Object getItem(int position) {
        return send_friend_point_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        SendFriendPointInfo item=send_friend_point_list.get(position);
        ViewHolder holder;
        if(contentView==null){
            // Inflated with a null parent, so the layout parameters declared on the row's root
            // element are not applied.
            contentView= LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.item_send_friend_point, null);
            holder=new ViewHolder();
            holder.userName=(TextView)contentView.findViewById(R.id.userName);
            holder.userCode=(TextView)contentView.findViewById(R.id.userCode);
            holder.userImg=(CircleImageView)contentView.findViewById(R.id.userImg);
            holder.sendPoint=(TextView)contentView.findViewById(R.id.sendPoint);
            contentView.setTag(holder);
        }else{
            holder=(ViewHolder)contentView.getTag();
        }

        holder.userName.setText(item.getUserName());
        holder.userCode.setText(item.getUserCode());
        // String.valueOf turns the point value into text; setText given a bare int would look it
        // up as a string resource id instead.
        holder.sendPoint.setText(String.valueOf(item.getSendPoint()));
        // The load starts on every bind, including for recycled rows, so the image view is handed
        // the current item's avatar.
        mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
        return contentView;
    }

    static class ViewHolder {
        CircleImageView userImg;
        TextView userName;
        TextView userCode;
        TextView sendPoint;
    }
}
