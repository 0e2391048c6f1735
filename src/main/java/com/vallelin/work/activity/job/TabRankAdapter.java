/*
 * Binds each Order of the caller's list to an item_rank row. The avatar loads from the order's
 * icon url through the ImageLoader of the shared RequestManager2, and the amount is shown after
 * the yuan sign. The list is kept by reference, so the owning fragment changes it and then
 * notifies this adapter.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Order;
import com.vallelin.work.util.RequestManager2;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Rows of the recommend and subsidy rank tabs (TabRecommendFragment, TabSubsidyFragment) in the
 * item_rank layout: avatar, name, info and the amount paid.
 */
public class TabRankAdapter extends RecyclerView.Adapter<TabRankAdapter.ViewHolder> {
    private Context mContext;
    private List<Order> mOrderList;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView name;
        public TextView info;
        public TextView money;

        public ViewHolder(View v) {
            super(v);
            icon = (CircleImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            info = (TextView) v.findViewById(R.id.info);
            money = (TextView) v.findViewById(R.id.money);
        }
    }

    public TabRankAdapter(Context context, List<Order> orderList) {
        mContext = context;
        mOrderList = orderList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated from the adapter's context against the parent but not attached, since
        // RecyclerView attaches the row.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_rank, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Order order = mOrderList.get(position);
        holder.icon.setDefaultImageResId(R.drawable.logo2);
        holder.icon.setErrorImageResId(R.drawable.logo2);
        // The loader is fetched from the shared RequestManager2 instance on every bind.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.icon.setImageUrl(order.getIconurl(), imageLoader);
        holder.name.setText(order.getName());
        holder.info.setText(order.getInfo());
        // At most two decimals, trailing zeros dropped: 12.50 shows "12.5".
        DecimalFormat moneyFormat = new DecimalFormat("0.##");
        // The sign string comes first, then the number: 3.00 shows the sign followed by "3", and
        // 0.5 shows it followed by "0.5".
        String moneyStr = mContext.getString(R.string.sign_yuan) + moneyFormat.format(order.getMoney());
        holder.money.setText(moneyStr);
    }

    @Override
    public int getItemCount() {
        return mOrderList.size();
    }
}
