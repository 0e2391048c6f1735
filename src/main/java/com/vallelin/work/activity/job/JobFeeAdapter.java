/*
 * A RecyclerView adapter that shows one row per JobFee, with a date and a fee text.
 * onCreateViewHolder inflates item_job_fee into a JobFeeViewHolder, which looks up the date and
 * content TextViews once. onBindViewHolder casts the holder back and fills it from the list entry
 * at that position. The constructor keeps the caller's list itself, so whoever changes that list
 * must notify the adapter.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.JobFee;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JobFeeAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<JobFee> fees;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates JobFeeViewHolder instances.
        bindFee((JobFeeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public JobFeeAdapter(Context context, List<JobFee> fees) {
        this.context = context;
        this.fees = fees;
    }

    public JobFeeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job_fee, parent, false);
        return new JobFeeViewHolder(view);
    }

    public void bindFee(JobFeeViewHolder holder, int position) {
        JobFee fee = fees.get(position);
        try {
            // A day that does not match yyyy-MM-dd throws inside this block. The exception is only
            // printed, so dateView keeps whatever text it already had.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date tmpDate = sdf.parse(fee.getDay());
            // getMonth is zero-based, hence the +1. For example, the seventh of March parses to
            // month 2 and date 7, giving "3", the month string, "7" and then the day2 string.
            String date = tmpDate.getMonth() + 1
                    + context.getString(R.string.month) + tmpDate.getDate()
                    + context.getString(R.string.day2);
            holder.dateView.setText(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String feeStr;
        // A stop flag of 1 takes priority over the content. Null or empty content shows the free
        // string.
        if (fee.getStop() == 1) {
            feeStr = context.getString(R.string.job_stop);
        } else if (TextUtils.isEmpty(fee.getContent())) {
            feeStr = context.getString(R.string.free);
        } else {
            feeStr = fee.getContent();
        }
        holder.contentView.setText(feeStr);
    }

    @Override
    public int getItemCount() {
        return fees.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public class JobFeeViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView contentView;

        public JobFeeViewHolder(View view) {
            super(view);
            dateView = (TextView) view.findViewById(R.id.date);
            contentView = (TextView) view.findViewById(R.id.content);
        }
    }
}
