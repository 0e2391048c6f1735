/*
 * Binds WxRecommend records to rows showing an avatar loaded from the record's head image URL, its
 * nickname and its state text. Unlike RecommendAdapter2, every value is read straight from the
 * record, with no null fallback.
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
import com.vallelin.work.model.WxRecommend;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class WxRecommendAdapter extends RecyclerView.Adapter<WxRecommendAdapter.WxRecommendViewHolder> {

    private Context context;
    private List<WxRecommend> wxRecommends;

    public WxRecommendAdapter(Context context, List<WxRecommend> wxRecommends) {
        this.context = context;
        this.wxRecommends = wxRecommends;
    }

    @Override
    public WxRecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommend_wx, parent, false);
        return new WxRecommendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WxRecommendViewHolder holder, int position) {
        WxRecommend wxRecommend = wxRecommends.get(position);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Reset on every bind because holders are recycled; these images are used while the URL
        // loads or after it fails.
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);
        String avatar = wxRecommend.getHeadimg();
        holder.avatar.setImageUrl(avatar, imageLoader);
        holder.nameText.setText(wxRecommend.getNick());

        // The state value is shown as returned, with no mapping.
        holder.stateText.setText(wxRecommend.getState());
    }

    @Override
    public int getItemCount() {
        return wxRecommends.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default id; stable ids are not enabled.
        return super.getItemId(position);
    }

    /**
     * Caches the item_recommend_wx views once per holder.
     */
    public static class WxRecommendViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView nameText;
        public TextView stateText;

        public WxRecommendViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.icon);
            nameText = (TextView) itemView.findViewById(R.id.name);
            stateText = (TextView) itemView.findViewById(R.id.state);
        }

    }

}
