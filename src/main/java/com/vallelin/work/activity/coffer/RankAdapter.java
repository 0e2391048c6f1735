/*
 * Fills a ranking list of users: each row shows an avatar, a nickname, a gold amount and a rank
 * badge. Each Rank supplies its position and a User; the avatar is loaded through the shared
 * ImageLoader from RequestManager2. Tapping the avatar opens ProfileActivity for that user's uid.
 * The top three ranks get coloured glyphs from an icon font, and every other rank is shown as a
 * plain number.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Rank;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

/**
 * 排行
 */
public class RankAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Read by position in bindRank; its size is the item count.
     */
    private List<Rank> ranks;

    public RankAdapter(List<Rank> rankList, Context context) {
        ranks = rankList;
        this.context = context;
    }

    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindRank((RankViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return ranks.size();
    }

    public RankViewHolder createHolder(ViewGroup parent, int viewType) {
        View rankItemView = LayoutInflater.from(context).inflate(R.layout.item_rank_list, parent, false);
        RankViewHolder viewHolder = new RankViewHolder(rankItemView);
        return viewHolder;
    }

    public void bindRank(final RankViewHolder viewHolder, final int position) {
        Rank rank = ranks.get(position);
        User userInfo = rank.getUserInfo();

        //头像显示
        viewHolder.avatarView.setDefaultImageResId(R.drawable.user_default);
        viewHolder.avatarView.setErrorImageResId(R.drawable.user_default);
        String icon = userInfo.getIcon();
        String iconurl = userInfo.getIconurl();
        ImageLoader mImageLoader = RequestManager2.getInstance().getImageLoader();
        // An icon value of "0" marks a user with no uploaded picture. Volley's NetworkImageView
        // treats an empty URL as "show the default image", so such users get user_default. A null
        // icon would throw here.
        if (!icon.equals("0")) {
            viewHolder.avatarView.setImageUrl(iconurl, mImageLoader);
        } else {
            viewHolder.avatarView.setImageUrl("", mImageLoader);
        }
        final String uid = userInfo.getUid();
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", uid);
                // The adapter holds a plain Context, so the new-task flag lets startActivity run
                // from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        //昵称
        String nick = userInfo.getNick();
        viewHolder.nickView.setText(nick);

        //主宝子数量
        String accgold = String.valueOf(userInfo.getAccgold()) + context.getString(R.string.piece);
        viewHolder.goldView.setText(accgold);

        //排列
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        // Every branch sets typeface, text, size and colour. A recycled row that last showed rank
        // 1 would otherwise keep the icon font and 30sp when it is reused for rank 7.
        switch (rank.getRank()) {
            case 1:
                viewHolder.rankView.setTypeface(typeface);
                viewHolder.rankView.setText(context.getString(R.string.ico_first));
                viewHolder.rankView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                viewHolder.rankView.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                break;

            case 2:
                viewHolder.rankView.setTypeface(typeface);
                viewHolder.rankView.setText(context.getString(R.string.ico_second));
                viewHolder.rankView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                viewHolder.rankView.setTextColor(ContextCompat.getColor(context, R.color.orange));
                break;

            case 3:
                viewHolder.rankView.setTypeface(typeface);
                viewHolder.rankView.setText(context.getString(R.string.ico_third));
                viewHolder.rankView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                viewHolder.rankView.setTextColor(ContextCompat.getColor(context, R.color.red_coffer));
                break;

            // Ranks outside 1 to 3, including 0 or negative values, show the raw number in the
            // default font.
            default:
                viewHolder.rankView.setTypeface(Typeface.DEFAULT);
                viewHolder.rankView.setText(String.valueOf(rank.getRank()));
                viewHolder.rankView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                viewHolder.rankView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                break;
        }

    }

    public class RankViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;
        public TextView nickView;
        public TextView goldView;
        public TextView rankView;

        public RankViewHolder(View v) {
            super(v);

            avatarView = (CircleImageView) v.findViewById(R.id.icon);
            nickView = (TextView) v.findViewById(R.id.nick);
            goldView = (TextView) v.findViewById(R.id.now_gold);
            rankView = (TextView) v.findViewById(R.id.rank);
        }
    }
}
