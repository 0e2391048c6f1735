/*
 * Feeds the category column of the channel picker, where each row shows one ChannelCate's name.
 * The row at selectedPosition gets a white background and every other row gets gray. A tap does
 * not move the highlight itself: the row sends a local CHANNEL_CATE_SELECT broadcast with the
 * category's type and row index, and the receiver must call setSelectedPosition and then
 * notifyDataSetChanged. The category list is held by reference, so the owner fills it and then
 * notifies.
 */
package com.vallelin.work.activity.forum.channel;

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

public class ChannelCateAdapter extends BaseAdapter {

    private Context context;
    private List<ChannelCate> cates;
    /**
     * Starts at 0, so the first category is highlighted before any tap.
     */
    private int selectedPosition = 0;

    public ChannelCateAdapter(Context context, List<ChannelCate> cates) {
        this.context = context;
        this.cates = cates;
    }

    /**
     * Only stores the index; rows keep their old backgrounds until the caller calls
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return cates.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the ChannelCate; the row data is read straight from
        // cates.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CateViewHolder vh;
        if (convertView == null) {
            vh = new CateViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_channel_cate, null);
            vh.title = (TextView) convertView.findViewById(R.id.text);
            // The holder is kept as the view's tag, so a recycled convertView skips the
            // findViewById lookup.
            convertView.setTag(vh);
        } else {
            vh = (CateViewHolder) convertView.getTag();
        }

        vh.title.setText(cates.get(position).getName());
        // Both branches set a background because a recycled row still carries the colour of
        // whatever row it showed before.
        if (position == this.selectedPosition) {
            vh.title.setBackgroundResource(R.color.white);
        } else {
            vh.title.setBackgroundResource(R.color.gray_f2f2f2);
        }
        // A new listener is attached on every bind so the captured position matches the row's
        // current data after recycling.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("CHANNEL_CATE_SELECT");
                intent.putExtra("type", cates.get(position).getType());
                intent.putExtra("position", position);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        return convertView;
    }

    public class CateViewHolder {
        public TextView title;
    }
}
