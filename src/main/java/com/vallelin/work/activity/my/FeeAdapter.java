/*
 * Binds a list of fee records to rows of a RecyclerView, showing company, time, amount and type
 * text for each one. The caller supplies the list, and the adapter reads it on every bind and
 * count. It keeps no other state.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Fee;

import java.util.List;

public class FeeAdapter extends RecyclerView.Adapter<FeeAdapter.FeeViewHolder> {

    /**
     * The caller's list is stored by reference, not copied, so changes to it show only after the
     * caller sends the matching notify call.
     */
    private List<Fee> fees;
    private Context context;

    public FeeAdapter(Context context, List<Fee> fees) {
        this.context = context;
        this.fees = fees;
    }

    @Override
    public FeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_fee, parent, false);
        FeeViewHolder vh = new FeeViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(FeeViewHolder holder, int position) {
        Fee item = fees.get(position);
        // 公司
        holder.companyView.setText(item.getCompany());
        // 时间
        holder.timeView.setText(item.getCtime());
        // 金额
        String money = context.getString(R.string.sign_yuan) + item.getMoney();
        // The amount reads as the sign_yuan string followed directly by getMoney(), with no space
        // in between.
        holder.moneyView.setText(money);
        // 类型
        String typestr = item.getTypestr();
        holder.typeView.setText(typestr);
    }

    public static class FeeViewHolder extends RecyclerView.ViewHolder {
        public TextView companyView;
        public TextView timeView;
        public TextView typeView;
        public TextView moneyView;

        /**
         * The four text views are looked up once per holder, so binding only sets text and never
         * calls findViewById.
         */
        public FeeViewHolder(View itemView) {
            super(itemView);
            companyView = (TextView) itemView.findViewById(R.id.company);
            timeView = (TextView) itemView.findViewById(R.id.time);
            typeView = (TextView) itemView.findViewById(R.id.type);
            moneyView = (TextView) itemView.findViewById(R.id.money);
        }
    }

    @Override
    public int getItemCount() {
        return fees.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView.Adapter, which returns NO_ID because this adapter does not use
        // stable ids.
        return super.getItemId(position);
    }
}
