/*
 * Binds channels into a RecyclerView. Each row shows the channel icon, loaded through the shared
 * Volley ImageLoader from RequestManager2, together with its name and post count.
 * onCreateViewHolder and onBindViewHolder only forward to the public createHolder and bindHolder.
 * Tapping a row opens ChannelDetailActivity with the channel's id and name. The channel list is
 * kept by reference, so whoever mutates it must send the matching notify calls.
 */
package com.vallelin.work.activity.forum.channel;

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
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {

    private List<Channel> channels;
    private Context context;

    public ChannelListAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns a ChannelViewHolder.
        bindHolder((ChannelViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public ChannelViewHolder createHolder(ViewGroup viewGroup, int i) {
        // Inflating against the parent with attachToRoot false keeps the item's layout params, and
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel_list, viewGroup, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base class, which returns NO_ID unless stable ids are set up.
        return super.getItemId(position);
    }

    public void bindHolder(ChannelViewHolder vh, final int position) {
        final Channel channel = channels.get(position);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // A photoid of "0" or an empty url both mean there is no picture. An empty url is passed
        // instead of skipping the call, so NetworkImageView cancels any pending load and a
        // recycled row drops the previous channel's image.
        if(TextUtils.equals("0", channel.getPhotoid()) || TextUtils.isEmpty(channel.getUrl())) {
            vh.icon.setImageUrl("", imageLoader);
        } else {
            vh.icon.setImageUrl(channel.getUrl(), imageLoader);
        }
        vh.title.setText(channel.getName());
        vh.postNum.setText(channel.getNum());
        // The channel is captured as a final local, so the click uses the channel that was bound
        // even if the list changes later.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChannelDetailActivity.class);
                intent.putExtra("channelid", channel.getChannelid());
                intent.putExtra("name", channel.getName());
                // NEW_TASK is needed when context is not an Activity, because starting an activity
                // from a non-Activity context requires that flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView icon;
        public TextView title;
        public TextView visitNum;
        public TextView postNum;

        /**
         * All four views come from item_channel_list, the same layout ChannelSelectAdapter
         * inflates.
         */
        public ChannelViewHolder(View convertView) {
            super(convertView);
            icon = (NetworkImageView) convertView.findViewById(R.id.icon);
            title = (TextView) convertView.findViewById(R.id.title);
            visitNum = (TextView) convertView.findViewById(R.id.tv_visit_num);
            postNum = (TextView) convertView.findViewById(R.id.tv_post_num);
        }
    }
}
