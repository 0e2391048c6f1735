/*
 * Lists channels inside the channel picker, reusing item_channel_list from ChannelListAdapter with
 * its arrow icon hidden. Each row shows the icon, name and post count. A tap does not open a
 * screen: it sends a local CHANNEL_SELECT broadcast carrying the channel's id and name, and
 * ChannelSelectActivity finishes when it receives it. The list is the activity's own channelList,
 * so rows change only when the activity mutates that list and notifies the wrapping adapter.
 */
package com.vallelin.work.activity.forum.channel;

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
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class ChannelSelectAdapter extends RecyclerView.Adapter {

    private List<Channel> channels;
    private Context context;

    public ChannelSelectAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns a ChannelSelectViewHolder.
        bindHolder((ChannelSelectViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public ChannelSelectViewHolder createHolder(ViewGroup viewGroup, int i) {
        // attachToRoot false keeps the item's layout params while leaving attachment to
        // RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel_list, viewGroup, false);
        return new ChannelSelectViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base class, which returns NO_ID unless stable ids are set up.
        return super.getItemId(position);
    }

    public void bindHolder(ChannelSelectViewHolder vh, final int position) {
        final Channel channel = channels.get(position);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // A photoid of "0" or an empty url means no picture. The empty url makes NetworkImageView
        // drop whatever image a recycled row still shows.
        if(TextUtils.equals("0", channel.getPhotoid()) || TextUtils.isEmpty(channel.getUrl())) {
            vh.icon.setImageUrl("", imageLoader);
        } else {
            vh.icon.setImageUrl(channel.getUrl(), imageLoader);
        }
        vh.title.setText(channel.getName());
        vh.postNum.setText(channel.getNum());
        // The arrow is hidden on every bind, so a tap here reads as choosing a channel, not
        // opening it.
        vh.arrowView.setVisibility(View.GONE);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast has no component target, so any local receiver registered for
                // CHANNEL_SELECT gets it, with the id and name as extras.
                Intent intent = new Intent();
                intent.setAction("CHANNEL_SELECT");
                intent.putExtra("channelid", channel.getChannelid());
                intent.putExtra("name", channel.getName());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    public class ChannelSelectViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView icon;
        public TextView title;
        public TextView visitNum;
        public TextView postNum;
        public IconTextView arrowView;

        /**
         * This holder alone looks up iv_arrow_message, which bindHolder hides.
         */
        public ChannelSelectViewHolder(View convertView) {
            super(convertView);
            icon = (NetworkImageView) convertView.findViewById(R.id.icon);
            title = (TextView) convertView.findViewById(R.id.title);
            visitNum = (TextView) convertView.findViewById(R.id.tv_visit_num);
            postNum = (TextView) convertView.findViewById(R.id.tv_post_num);
            arrowView = (IconTextView) convertView.findViewById(R.id.iv_arrow_message);
        }
    }
}
