/*
 * Binds each Channel in the list shared with ChannelSelectActivity to a row showing its image,
 * name and post count. Tapping a row sends a local CHANNEL_SELECT broadcast carrying the channel's
 * id and name, and the activity closes when it receives it. The adapter never changes the list
 * itself. It reads the list live, so the item count follows whatever the activity adds or removes.
 */
package com.vallelin.work.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.Channel;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class ChannelSelectAdapter extends RecyclerView.Adapter<ChannelSelectAdapter.ViewHolder> {
    private Context mContext;
    private List<Channel> mChannelList;

    public ChannelSelectAdapter(Context context, List<Channel> channelList) {
        mContext = context;
        // Kept by reference, so additions and removals made by the activity are visible here
        // without copying.
        mChannelList = channelList;
    }

    @Override
    public ChannelSelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_channel_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ChannelSelectAdapter.ViewHolder holder, final int position) {
        Channel channel = mChannelList.get(position);

        // 设置图片
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // When the photo id equals "0" or the URL is empty, an empty URL is set instead of
        // skipping the call, so each bind sets an image URL for the current channel rather than
        // leaving the recycled row's value.
        if (!channel.getPhotoid().equals("0") && !TextUtils.isEmpty(channel.getUrl())) {
            holder.ivIcon.setImageUrl(channel.getUrl(), imageLoader);
        } else {
            holder.ivIcon.setImageUrl("", imageLoader);
        }
        holder.tvTitle.setText(channel.getName());
        holder.tvPostNum.setText(channel.getNum());

        // 隐藏图标
        holder.tvIcon.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("CHANNEL_SELECT");
                // The id and name are looked up at click time from the bound position in the
                // shared list.
                intent.putExtra("channelid", mChannelList.get(position).getChannelid());
                intent.putExtra("name", mChannelList.get(position).getName());

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
                manager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from the shared list each time, so it matches the notifications the activity sends.
        return mChannelList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Caches the row's child views found by id, so binding does no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public IconTextView tvIcon;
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
            tvIcon = (IconTextView) itemView.findViewById(R.id.iv_arrow_message);
        }
    }
}
