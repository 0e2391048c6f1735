/*
 * Shows prizes grouped by date in a RecyclerView, one card for each PrizeDate in the list passed
 * to the constructor. Each card shows the date taken from its first prize, then one row for every
 * prize in the group. The rows are built by hand into a LinearLayout inside the card, not by a
 * nested adapter. Tapping a row opens PrizeReceiveActivity and passes that prize's id, intro, time
 * string and status as extras.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Prize;
import com.vallelin.work.model.PrizeDate;

import java.util.List;

/**
 * 礼品
 */
public class PrizeAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Backing list, read by index on every bind. It is not copied, so the caller's changes show up
     * only after a notify call.
     */
    private List<PrizeDate> dates;

    public PrizeAdapter(Context context, List<PrizeDate> dateList) {
        this.context = context;
        dates = dateList;
    }

    @Override
    public PrizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindPrizeDate((PrizeViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public PrizeViewHolder createHolder(ViewGroup parent, int viewType) {
        // Attached to the parent for layout params but not added to it, as RecyclerView requires.
        View dateItemView = LayoutInflater.from(context).inflate(R.layout.item_prizelist, parent, false);
        PrizeViewHolder viewHolder = new PrizeViewHolder(dateItemView);
        return viewHolder;
    }

    public void bindPrizeDate(final PrizeViewHolder viewHolder, final int position) {
        PrizeDate prizeDate = dates.get(position);
        // The card's date comes from the first prize, so every PrizeDate must hold at least one
        // prize, or get(0) throws.
        viewHolder.dateView.setText(prizeDate.getDate().get(0).getCtimestr());
        // Holders are recycled, so rows from an earlier bind are cleared first, or they would pile
        // up under the new ones.
        viewHolder.prizeList.removeAllViews();
        for (int i = 0; i < prizeDate.getDate().size(); i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_prize_list, null);
            TextView prizeView = (TextView) view.findViewById(R.id.tv_prize);
            RelativeLayout prizeLayout = (RelativeLayout) view.findViewById(R.id.layout_prize);
            prizeView.setText(prizeDate.getDate().get(i).getPrizeIntro());

            // Copied into final locals so the click listener captures this row's values, not the
            // loop index.
            final String prizeid = prizeDate.getDate().get(i).getPrizeid();
            final String prizeIntro = prizeDate.getDate().get(i).getPrizeIntro();
            final String ctimestr = prizeDate.getDate().get(i).getCtimestr();
            final String status = prizeDate.getDate().get(i).getStatus();

            prizeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PrizeReceiveActivity.class);
                    intent.putExtra("prizeid", prizeid);
                    intent.putExtra("prizeIntro", prizeIntro);
                    intent.putExtra("ctimestr", ctimestr);
                    intent.putExtra("status", status);
                    // Needed because startActivity is called on the adapter's Context, which may
                    // not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            viewHolder.prizeList.addView(view);
        }
    }

    public class PrizeViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public LinearLayout prizeList;

        public PrizeViewHolder(View v) {
            super(v);

            dateView = (TextView) v.findViewById(R.id.date);
            prizeList = (LinearLayout) v.findViewById(R.id.coffer_prize_list);
        }
    }

}
