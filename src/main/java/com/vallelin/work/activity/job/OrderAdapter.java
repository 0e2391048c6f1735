/*
 * Shows each Order as a ranking row with a round icon, name, info line and an amount in yuan.
 * onCreateViewHolder inflates a row through inflateViewHolder and caches its views in an
 * OrderViewHolder. onBindViewHolder fills them through bindOrderItem from the list the caller
 * shares with it. The ranking fragments wrap this adapter and edit that list, then notify.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Order;

import java.text.DecimalFormat;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * A shared reference to the caller's list, read live by count and binding.
     */
    private List<Order> orders;
    private Context context;
    
    public OrderAdapter(Context context, List<Order> orders) {
        super();
        this.context = context;
        this.orders = orders;
    }
    
    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return inflateViewHolder(parent, position);
    }

    @Override
    public long getItemId(int position) {
        // No stable ids are enabled, so this gives RecyclerView's NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        bindOrderItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView iconView;
        public TextView nameView;
        public TextView infoView;
        public TextView moneyView;

        public OrderViewHolder(View rootView) {
            super(rootView);
            iconView = (CircleImageView) rootView.findViewById(R.id.icon);
            nameView = (TextView) rootView.findViewById(R.id.name);
            moneyView = (TextView) rootView.findViewById(R.id.money);
            infoView = (TextView) rootView.findViewById(R.id.info);
        }
    }

    public OrderViewHolder inflateViewHolder(ViewGroup parent, int position) {
        // Inflates with the stored context, and the parent is passed only for layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_rank, parent, false);
        return new OrderViewHolder(view);
    }

    public void bindOrderItem(OrderViewHolder holder, int position) {
        Order order = orders.get(position);
        // The logo is both the placeholder and the error image, and no image address is set in
        // this bind.
        holder.iconView.setDefaultImageResId(R.drawable.logo2);
        holder.iconView.setErrorImageResId(R.drawable.logo2);
        holder.nameView.setText(order.getName());
        holder.infoView.setText(order.getInfo());
        // "0.##" drops trailing zeros and keeps at most two decimals, so 12.0 becomes "12", 12.5
        // stays "12.5", and 3.456 becomes "3.46". The yuan sign string is then put in front.
        DecimalFormat moneyFormat = new DecimalFormat("0.##");
        String moneyStr = context.getString(R.string.sign_yuan) + moneyFormat.format(order.getMoney());
        holder.moneyView.setText(moneyStr);
    }
}
