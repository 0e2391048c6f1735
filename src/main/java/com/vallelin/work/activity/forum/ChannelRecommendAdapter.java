/*
 * Binds recommended channels to grid cells of picture and name, and opens a channel's detail
 * screen on tap. getView reuses cells through a ViewHolder kept in the view's tag. It loads each
 * picture through the shared image loader from MyImageLoader and rebuilds the click listener on
 * every bind, so the listener carries the channel the cell currently shows.
 */
package com.vallelin.work.activity.forum;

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
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

/**
 * Grid of recommended channels in TabGoodFragment's header. A tap opens ChannelDetailActivity with
 * the channel's "channelid" and "name".
 */
public class ChannelRecommendAdapter extends BaseAdapter {
    private List<Channel> mChannelList;
    private Context mContext;

    /**
     * Takes the list before the context, the reverse order of ChannelCateAdapter; the list is kept
     * by reference and read live.
     */
    public ChannelRecommendAdapter(List<Channel> channelList, Context context) {
        mChannelList = channelList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mChannelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannelList.get(position);
    }

    /**
     * The position doubles as the id, so ids shift whenever the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no view to reuse, the cell is inflated against the parent without attaching, and
        // its children are looked up once and cached in a holder on the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_channel_recommend, parent, false);
            holder = new ViewHolder();
            holder.ivImage = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Channel channel = mChannelList.get(position);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // The placeholder and the error image are the same grey colour, so a cell that is still
        // loading and one whose load failed look alike.
        holder.ivImage.setDefaultImageResId(R.color.gray_eee);
        holder.ivImage.setErrorImageResId(R.color.gray_eee);
        // A photoid of "0" or an empty URL means no picture; the empty URL also clears the image
        // a recycled view still shows.
        if (!TextUtils.equals("0", channel.getPhotoid()) && !TextUtils.isEmpty(channel.getUrl())) {
            holder.ivImage.setImageUrl(channel.getUrl(), imageLoader);
        } else {
            holder.ivImage.setImageUrl("", imageLoader);
        }
        holder.tvName.setText(channel.getName());

        // A fresh listener per bind over the final channel, so a reused cell opens the channel it
        // now shows, with that channel's id and name as extras.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChannelDetailActivity.class);
                intent.putExtra("channelid", channel.getChannelid());
                intent.putExtra("name", channel.getName());
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView ivImage;
        TextView tvName;
    }
}
