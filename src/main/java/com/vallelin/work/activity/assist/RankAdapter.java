package com.vallelin.work.activity.assist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.AssistRank;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

/**
 * 助力排名 适配器
 *
 */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.RankViewHolder> {

    private Context context;
    /**
     * The same list instance the activity mutates. It is never copied here, so the activity must
     * report every change.
     */
    private List<AssistRank> rankList; // 数据集

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class RankViewHolder extends RecyclerView.ViewHolder {

        // 排名
        public ImageView rankBadge;
        public TextView rankNumber;
        public CircleImageView avatar;
        public TextView nameText; // 名称
        public TextView pointText;

        public RankViewHolder(View itemView) {
            super(itemView);
            rankBadge = (ImageView) itemView.findViewById(R.id.iv_rank);
            rankNumber = (TextView) itemView.findViewById(R.id.tv_rank);
            avatar = (CircleImageView) itemView.findViewById(R.id.icon);
            nameText = (TextView) itemView.findViewById(R.id.name);
            pointText = (TextView) itemView.findViewById(R.id.point);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public RankAdapter(Context context, List<AssistRank> rankList) {
        this.context = context;
        this.rankList = rankList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_assist_rank, parent, false);
        return new RankViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RankViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        AssistRank rank = rankList.get(position);

        // Ranks 1 to 3 get a crown. Any other value, including 0 or a negative rank, is printed as
        // a plain number.
        switch (rank.getRank()) {
            case 1:
                holder.rankBadge.setImageResource(R.drawable.crown_1);
                break;
            case 2:
                holder.rankBadge.setImageResource(R.drawable.crown_2);
                break;
            case 3:
                holder.rankBadge.setImageResource(R.drawable.crown_3);
                break;
            default:
                holder.rankNumber.setText(String.valueOf(rank.getRank()));
                break;
        }
        // Visibility is set on every bind because holders are recycled. The hidden view may still
        // hold a value from an earlier row.
        if (rank.getRank() > 0 && rank.getRank() <= 3) {
            holder.rankBadge.setVisibility(View.VISIBLE);
            holder.rankNumber.setVisibility(View.GONE);
        } else {
            holder.rankBadge.setVisibility(View.GONE);
            holder.rankNumber.setVisibility(View.VISIBLE);
        }
        // The default and error images are set before the URL, so a missing or failing avatar
        // falls back to logo2.
        holder.avatar.setDefaultImageResId(R.drawable.logo2);
        holder.avatar.setErrorImageResId(R.drawable.logo2);
        // Retrieves an image specified by the URL, displays it in the UI.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.avatar.setImageUrl(rank.getIconurl(), imageLoader);
        holder.nameText.setText(rank.getName());
        holder.pointText.setText(String.valueOf(rank.getPoint()));
    }

    @Override
    public int getItemCount() {
        return rankList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
