/*
 * Binds each liked-by user to a row showing an avatar, a nickname and an optional intro. A tap on
 * the row opens ProfileActivity with the user's uid. The list is held by reference, so rows
 * reflect whatever the owning activity has put in it, and getItemCount follows its size.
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
import com.vallelin.work.R;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class LikeListAdapter extends RecyclerView.Adapter<LikeListAdapter.ViewHolder>{
    private List<User> mLikeList;
    private Context mContext;

    public LikeListAdapter(Context context,List<User> mLikeList) {
        this.mContext = context;
        this.mLikeList = mLikeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.item_like_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final User user = mLikeList.get(position);
        // Default and error images are set on every bind, because the holder may be reused from
        // another user's row.
        holder.ivIcon.setDefaultImageResId(R.drawable.user_default);
        holder.ivIcon.setErrorImageResId(R.drawable.user_default);
        String icon = user.getIcon();
        String iconurl = user.getIconurl();

        ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
        // An icon value of "0" means no avatar. The empty URL then makes Volley's NetworkImageView
        // show the default drawable set above instead of loading iconurl.
        if (!icon.equals("0")) {
            holder.ivIcon.setImageUrl(iconurl, mImageLoader);
        } else {
            holder.ivIcon.setImageUrl("", mImageLoader);
        }

        String intro = user.getIntro();
        String nick = user.getNick();
        // The intro view is hidden with GONE when the intro is empty, so the nickname row takes no
        // space for it. It is made visible again otherwise, because holders are recycled.
        if (!TextUtils.isEmpty(intro)) {
            holder.tvNick.setText(nick);
            holder.tvIntro.setText(intro);
            holder.tvIntro.setVisibility(View.VISIBLE);
        } else {
            holder.tvNick.setText(nick);
            holder.tvIntro.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind and captures this position's user, so a recycled
        // row opens the right profile.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mContext, ProfileActivity.class);
                mIntent.putExtra("uid", user.getUid());
                mContext.startActivity(mIntent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mLikeList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Looks up the three child views once per inflated row, so binding does no view searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivIcon;
        public TextView tvNick;
        public TextView tvIntro;
        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = (CircleImageView) itemView.findViewById(R.id.icon);
            tvNick = (TextView) itemView.findViewById(R.id.nick);
            tvIntro = (TextView) itemView.findViewById(R.id.intro);
        }
    }
}
