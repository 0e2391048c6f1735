package com.vallelin.work.activity.weekpay;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.WeekpayPunch;

import java.util.List;

/**
 * Rows of WeekpayPunchActivity: one punch of the weekly-pay order, with its day, on or off duty,
 * time, address and, where the punch was not accepted as normal, the reason.
 */
public class WeekpayPunchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<WeekpayPunch> punchList;

    public WeekpayPunchAdapter(Context context, List<WeekpayPunch> list) {
        this.context = context;
        punchList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_weekpay_punch, parent, false);
        return new PunchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PunchViewHolder punchHolder = (PunchViewHolder) holder;
        WeekpayPunch punch = punchList.get(position);

        punchHolder.dayView.setText(punch.getDay());
        // Type 1 is the on-duty punch and 2 the off-duty punch, as WeekpayActivity sends them.
        punchHolder.typeView.setText(punch.getType() == 1 ? context.getString(R.string.on_punch)
                : context.getString(R.string.off_punch));

        punchHolder.timeView.setText(punch.getPunchTime());
        // State 1 is a normal punch and shows green; any other state shows in main4.
        punchHolder.timeView.setTextColor(ContextCompat.getColor(context,
                punch.getState() == 1 ? R.color.green : R.color.main4));

        punchHolder.addressView.setVisibility(TextUtils.isEmpty(punch.getAddress()) ? View.GONE : View.VISIBLE);
        punchHolder.addressView.setText(punch.getAddress());

        punchHolder.reasonView.setVisibility(TextUtils.isEmpty(punch.getReason()) ? View.GONE : View.VISIBLE);
        punchHolder.reasonView.setText(punch.getReason());
    }

    @Override
    public int getItemCount() {
        return punchList.size();
    }

    public static class PunchViewHolder extends RecyclerView.ViewHolder {
        public TextView dayView, typeView, timeView, addressView, reasonView;

        public PunchViewHolder(View itemView) {
            super(itemView);
            dayView = (TextView) itemView.findViewById(R.id.day);
            typeView = (TextView) itemView.findViewById(R.id.type);
            timeView = (TextView) itemView.findViewById(R.id.time);
            addressView = (TextView) itemView.findViewById(R.id.address);
            reasonView = (TextView) itemView.findViewById(R.id.reason);
        }
    }
}
