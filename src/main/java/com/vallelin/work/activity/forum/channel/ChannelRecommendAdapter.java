/*
 * Shows recommended channels in an AdapterView, one picture and name per cell, and caches lookups
 * with a holder stored in the view's tag. Pictures load through RequestManager2's shared
 * ImageLoader. A gray placeholder covers loading, failure and channels with no photo. Tapping a
 * cell opens ChannelDetailActivity with the channel's id and name, the same as a tap in
 * ChannelListAdapter.
 */
package com.vallelin.work.activity.forum.channel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.model.Channel;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class ChannelRecommendAdapter extends BaseAdapter {

    private List<Channel> channels;
    private Context context;

    public ChannelRecommendAdapter(List<Channel> channels, Context context) {
        this.channels = channels;
        this.context = context;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the Channel; the channel is read straight from channels.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecommendViewHolder vh;
        if (convertView == null) {
            vh = new RecommendViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_channel_recommend, null);
            vh.image = (NetworkImageView) convertView.findViewById(R.id.image);
            vh.name = (TextView) convertView.findViewById(R.id.name);
            // Storing the holder as the tag lets a recycled convertView skip the findViewById
            // calls.
            convertView.setTag(vh);
        } else {
            vh = (RecommendViewHolder) convertView.getTag();
        }

        // With an empty url, NetworkImageView shows the default image, so channels without a
        // picture show this gray block and no broken image.
        vh.image.setDefaultImageResId(R.color.gray_eee);
        vh.image.setErrorImageResId(R.color.gray_eee);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // The rule matches ChannelListAdapter: a photoid of "0" or an empty url means no picture,
        // and the empty url also clears an image left on a recycled cell.
        if(TextUtils.equals("0", channels.get(position).getPhotoid()) || TextUtils.isEmpty(channels.get(position).getUrl())) {
            vh.image.setImageUrl("", imageLoader);
        } else {
            vh.image.setImageUrl(channels.get(position).getUrl(), imageLoader);
        }

        vh.name.setText(channels.get(position).getName());
        // The click handler reads channels.get(position) when it fires, not when the view is
        // bound, so it uses whatever channel sits at that index at tap time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChannelDetailActivity.class);
                intent.putExtra("channelid", channels.get(position).getChannelid());
                intent.putExtra("name", channels.get(position).getName());
                // NEW_TASK lets the start succeed when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    public class RecommendViewHolder {
        public NetworkImageView image;
        public TextView name;
    }
}
