/*
 * Binds Recommend records to rows showing the recommended user's avatar, nickname and the start of
 * the recommendation time. A record without user info gets an empty avatar URL and a blank name
 * instead of throwing.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Recommend;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class RecommendAdapter2 extends RecyclerView.Adapter<RecommendAdapter2.RecommendViewHolder> {
    
    private Context context;
    private List<Recommend> recommends;
    
    public RecommendAdapter2(Context context, List<Recommend> recommends) {
        this.context = context;
        this.recommends = recommends;
    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommend_worker, parent, false);
        return new RecommendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder holder, int position) {
        Recommend recommend = recommends.get(position);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Reset on every bind because holders are recycled.
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);
        // Empty defaults stay in place when getUserInfo() returns null.
        String avatar = "";
        String name = "";
        if (recommend.getUserInfo() != null) {
            avatar = recommend.getUserInfo().getIconurl();
            name = recommend.getUserInfo().getNick();
        }
        holder.avatar.setImageUrl(avatar, imageLoader);
        holder.nameText.setText(name);

        // Keeps the first 11 characters of ctime; a null or shorter string throws.
        String time = recommend.getCtime().substring(0, 11);
        holder.timeText.setText(time);
    }

    @Override
    public int getItemCount() {
        return recommends.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default id; stable ids are not enabled.
        return super.getItemId(position);
    }

    /**
     * Caches the item_recommend_worker views once per holder.
     */
    public static class RecommendViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView nameText;
        public TextView timeText;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.icon);
            nameText = (TextView) itemView.findViewById(R.id.name);
            timeText = (TextView) itemView.findViewById(R.id.time);
        }

    }

}
