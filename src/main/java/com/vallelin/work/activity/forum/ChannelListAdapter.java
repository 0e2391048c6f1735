/*
 * Binds each channel to a row showing its icon, name and post count, and opens
 * ChannelDetailActivity with that channel's id and name when the row is tapped. The list is the
 * one passed in, stored without copying, so ChannelListActivity's edits appear here once it
 * notifies the wrapping adapter.
 */
package com.vallelin.work.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.model.Channel;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {

    private Context mContext;
    private List<Channel> mChannelList;

    public ChannelListAdapter(Context mContext, List<Channel> channelList) {
        this.mContext = mContext;
        mChannelList = channelList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_channel_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Rows are recycled, so every bind sets an image URL, including "" when photoid is "0" or
        // the URL is empty; otherwise a reused row could keep an earlier channel's icon.
        final Channel channel = mChannelList.get(position);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        if (!channel.getPhotoid().equals("0") &&
                !TextUtils.isEmpty(channel.getUrl()) ) {
            holder.ivIcon.setImageUrl(channel.getUrl(), imageLoader);
        } else {
            holder.ivIcon.setImageUrl("", imageLoader);
        }
        holder.tvTitle.setText(channel.getName());
        holder.tvPostNum.setText(channel.getNum());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel is looked up when the row is tapped, using the position captured at
                // bind time.
                Intent channelDetailIntent = new Intent(mContext, ChannelDetailActivity.class);
                channelDetailIntent.putExtra("channelid", mChannelList.get(position).getChannelid());
                channelDetailIntent.putExtra("name", mChannelList.get(position).getName());
                mContext.startActivity(channelDetailIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mChannelList.size();
    }

    /**
     * Caches the row's views once per inflation, so bind calls don't repeat the findViewById
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView ivIcon;
        public TextView tvTitle;
        public TextView tvVisitNum;
        public TextView tvPostNum;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = (NetworkImageView) itemView.findViewById(R.id.icon);
            tvTitle = (TextView) itemView.findViewById(R.id.title);
            tvVisitNum = (TextView) itemView.findViewById(R.id.tv_visit_num);
            tvPostNum = (TextView) itemView.findViewById(R.id.tv_post_num);
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
