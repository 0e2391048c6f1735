/*
 * Turns each WeekpayRecord of the given list into a row of four texts: the money after the yuan
 * sign, the ctime through a format string, the state text coloured by state code, and the memo,
 * hidden when empty. The list is held by reference and read on every bind and count.
 */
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
import com.vallelin.work.model.WeekpayRecord;

import java.util.List;

/**
 * Rows of WeekpayRecordActivity: one weekly-pay payout with its amount, time, state text and memo.
 */
public class WeekpayRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<WeekpayRecord> recordList;

    public WeekpayRecordAdapter(Context context, List<WeekpayRecord> list) {
        this.context = context;
        recordList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context is used for inflating; attachToRoot is false because RecyclerView
        // adds the row itself, while the parent still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_weekpay_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecordViewHolder recordHolder = (RecordViewHolder) holder;
        WeekpayRecord record = recordList.get(position);

        // Plain concatenation with no formatting here: a money of 25.5 shows as the sign string
        // followed by 25.5.
        recordHolder.moneyView.setText(context.getString(R.string.sign_yuan) + record.getMoney());
        // The ctime fills the placeholder of the weekpay_record_time format string.
        recordHolder.timeView.setText(context.getString(R.string.weekpay_record_time, record.getCtime()));

        // State 1 is a completed payout and shows green; any other state shows in main4.
        recordHolder.stateView.setText(record.getStatestr());
        recordHolder.stateView.setTextColor(ContextCompat.getColor(context,
                record.getState() == 1 ? R.color.green : R.color.main4));

        // Visibility is set on every bind because holders are recycled; otherwise a row with an
        // empty memo could keep a previous row's visible memo.
        recordHolder.memoView.setVisibility(TextUtils.isEmpty(record.getMemo()) ? View.GONE : View.VISIBLE);
        recordHolder.memoView.setText(record.getMemo());
    }

    @Override
    public int getItemCount() {
        return recordList.size();
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView moneyView, timeView, stateView, memoView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            moneyView = (TextView) itemView.findViewById(R.id.money);
            timeView = (TextView) itemView.findViewById(R.id.time);
            stateView = (TextView) itemView.findViewById(R.id.state);
            memoView = (TextView) itemView.findViewById(R.id.memo);
        }
    }
}
