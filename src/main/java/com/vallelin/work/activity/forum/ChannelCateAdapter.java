/*
 * Turns a shared list of channel categories into list rows where one row's colour marks the
 * selection, and reports taps by local broadcast instead of a callback. The adapter holds no
 * reference to its activity: a tap sends the category's type and row index, the receiving screen
 * passes that index back through setSelectPosition, and the rows recolour the next time getView
 * runs for them.
 */
package com.vallelin.work.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.ChannelCate;

import java.util.List;

/**
 * Category list of ChannelActivity and ChannelSelectActivity. A tap broadcasts CHANNEL_CATE_SELECT
 * with the row's type and position; the activity then moves the highlight with setSelectPosition.
 */
public class ChannelCateAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list, kept by reference; getCount and getView read it live, so the caller
     * notifies after changing it.
     */
    private List<ChannelCate> mCateList;
    /**
     * Row shown highlighted; row 0 until the activity sets another.
     */
    private int mSelectPosition = 0;

    public ChannelCateAdapter(Context context, List<ChannelCate> cateList) {
        mContext = context;
        mCateList = cateList;
    }

    /**
     * Only stores the index; rows take the new colour when getView next runs for them, for example
     * after notifyDataSetChanged.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
    }

    @Override
    public int getCount() {
        return mCateList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCateList.get(position);
    }

    /**
     * The row index serves as the id, so ids do not stay with a category when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_channel_cate, parent, false);
            holder = new ViewHolder();
            holder.tvText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelCate cate = mCateList.get(position);
        holder.tvText.setText(cate.getName());
        // Both colours are set on every bind, because a recycled row keeps the last one.
        if (position == mSelectPosition) {
            holder.tvText.setBackgroundResource(R.color.white);
        } else {
            holder.tvText.setBackgroundResource(R.color.gray_f2f2f2);
        }

        // A new listener on every bind captures this bind's position and category, so a recycled
        // row reports the category it shows now, not the one it was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("CHANNEL_CATE_SELECT");
                intent.putExtra("type", cate.getType());
                intent.putExtra("position", position);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView tvText;
    }
}
