/*
 * Shows advance pay records as RecyclerView rows, one per entry in the list given to the
 * constructor. onCreateViewHolder inflates item_adv_pay through createHolder into a PayViewHolder
 * that looks up the three text views once, and onBindViewHolder casts the holder back and fills it
 * in bindHolder from the record at that position.
 */
package com.vallelin.work.activity.advpay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.OrderAdvPay;

import java.util.List;

public class PayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public PayViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_adv_pay, parent, false);
        return new PayViewHolder(view);
    }

    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a PayViewHolder for every view type.
        PayViewHolder payHolder = (PayViewHolder) holder;
        bindHolder(payHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    public static class PayViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, timeView, moneyView;

        public PayViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            moneyView = (TextView) itemView.findViewById(R.id.money);
        }
    }

    /**
     * Held by reference; getItemCount and bindHolder read the caller's list as it is at bind time.
     */
    private List<OrderAdvPay> payList;

    public PayListAdapter(Context context, List<OrderAdvPay> list) {
        this.context = context;
        payList = list;
    }

    public void bindHolder(PayViewHolder holder, int position) {
        OrderAdvPay pay = payList.get(position);
        String title = pay.getStartdate();
        // TextUtils.equals also treats two null dates as equal; with start A and end B the title
        // becomes A到B预支工资, and with matching dates just A预支工资.
        if(!TextUtils.equals(pay.getStartdate(), pay.getEnddate())) {
            title += "到" + pay.getEnddate();
        }
        title += "预支工资";
        holder.titleView.setText(title);

        // Keeps characters 5 to 15 of settime, which for a value laid out as yyyy-MM-dd HH:mm:ss
        // is the MM-dd HH:mm part; a string shorter than 16 characters throws.
        String text = "发放时间：" + pay.getSettime().substring(5, 16);
        holder.timeView.setText(text);

        // The amount is shown exactly as String.valueOf prints it, with no currency sign or
        // rounding.
        holder.moneyView.setText(String.valueOf(pay.getMoney()));
    }

    @Override
    public int getItemCount() {
        return payList.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which gives NO_ID unless stable ids are turned on.
        return super.getItemId(position);
    }

}
