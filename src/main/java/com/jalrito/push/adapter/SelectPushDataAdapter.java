/*
 * Renders a selectable list of push-data day entries, one row each with text, an optional
 * published badge and a check image. The adapter keeps its own copy of the entries, and getView
 * binds each row and attaches a click listener to its check image. A click updates the shared
 * selection field, redraws all rows and reports the new selection through OnPushSetCallback.
 * refresh and addData change the copy without redrawing, so notifyDataSetChanged has to follow
 * them.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.PushDataDayInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectPushDataAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned copy: the constructor and refresh copy entries in, so later changes to the caller's
     * list are not seen here.
     */
    private List<PushDataDayInfo> push_data_list = new ArrayList<>();
    /**
     * null means nothing is chosen; rows are matched against it by getPushDataId, not by object
     * identity.
     */
    private PushDataDayInfo selectPushDayInfo = null;
    /**
     * Controls whether entries with status 2 show the published badge; a change takes effect only
     * when rows are bound again.
     */
    private boolean showPush=true;

    public SelectPushDataAdapter(Context context, List<PushDataDayInfo> push_data_list, boolean showPush) {
        this.context = context;
        this.push_data_list.clear();
        this.push_data_list.addAll(push_data_list);
        this.showPush = showPush;
    }

    //设置选中
    public void setSelectPushDayInfo(PushDataDayInfo selectPushDayInfo) {
        this.selectPushDayInfo = selectPushDayInfo;
    }

    //获取选中数据
    public PushDataDayInfo getSelectPushDataDayInfo() {
        return this.selectPushDayInfo;
    }

    public void setShowPush(boolean showPush) {
        this.showPush = showPush;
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
        return push_data_list == null ? 0 : push_data_list.size();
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
    public View getView(int position, View contentView, ViewGroup parent) {
        // Rows are reused: when the list passes back a view, the holder stored in its tag is used
        // instead of inflating and looking up the child views again.
        final PushDataDayInfo item = push_data_list.get(position);
        ViewHolder holder;
        if (contentView == null) {
            contentView = LayoutInflater.from(context.getApplicationContext()).inflate(
                    R.layout.item_select_push_data, null);
            holder = new ViewHolder();
            holder.data_info = (TextView) contentView.findViewById(R.id.data_info);
            holder.is_pushed = (TextView) contentView.findViewById(R.id.is_pushed);
            holder.push_img = (ImageView) contentView.findViewById(R.id.push_img);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        // Status 2 marks a published entry. Visibility is set on every bind because a recycled row
        // may still show the badge from an earlier entry.
        if (item.getStatus() == 2) {//已发布
            if (showPush) {
                holder.is_pushed.setText("已发布到互推");
                holder.is_pushed.setBackgroundResource(R.drawable.text_green_bg);
            }
            holder.is_pushed.setVisibility(showPush ? View.VISIBLE : View.GONE);
        } else {
            holder.is_pushed.setVisibility(View.GONE);
        }

        holder.data_info.setText(item.getPushData());

        // The check image is set on every bind, checked or unchecked, so a recycled row never
        // keeps a stale checked state.
        if (selectPushDayInfo == null) {
            holder.push_img.setImageResource(R.drawable.select_nochecked);
        } else {
            if (selectPushDayInfo.getPushDataId() == item.getPushDataId()) {
                holder.push_img.setImageResource(R.drawable.select_checked);
            } else {
                holder.push_img.setImageResource(R.drawable.select_nochecked);
            }
        }

        // A fresh listener per bind ties the image to this row's current item, not to the item the
        // recycled view first showed.
        holder.push_img.setOnClickListener(new OnPushOnClickListener(item));
        return contentView;
    }

    //设置选中Id
    class OnPushOnClickListener implements View.OnClickListener {
        PushDataDayInfo id;

        OnPushOnClickListener(PushDataDayInfo id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Clicking the entry that is already selected does nothing, so the selection cannot be
            // cleared from here. Otherwise the selection moves, all rows redraw so the old check
            // clears, and the callback fires once.
            if (selectPushDayInfo == null || selectPushDayInfo.getPushDataId() != id.getPushDataId()) {
                selectPushDayInfo = id;
                notifyDataSetChanged();
                if (onPushSetCallback != null) {
                    onPushSetCallback.onPushSet(selectPushDayInfo);
                }
            }
        }
    }

    /**
     * Optional listener; when it is null, selection changes are only shown, not reported.
     */
    private OnPushSetCallback onPushSetCallback;

    public void setOnPushSetCallback(OnPushSetCallback onPushSetCallback) {
        this.onPushSetCallback = onPushSetCallback;
    }

    public interface OnPushSetCallback {
        public void onPushSet(PushDataDayInfo selectPushDayInfo);
    }


    static class ViewHolder {
        TextView data_info;//待发表的数据
        TextView push_state_desc;//发表透明标识
        TextView is_pushed;//已推送
        ImageView push_img;
    }
}
