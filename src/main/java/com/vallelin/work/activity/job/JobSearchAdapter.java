/*
 * Binds each Job of the caller's list to an item_job_search row. A tap on the row opens
 * JobDetailActivity with the job's id, its company id and the company name shown on the row. The
 * list is held by reference, so its owner changes it and then notifies this adapter.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Job;

import java.util.List;

/**
 * Live suggestion rows of JobSearchActivity (item_job_search): company, job category and the
 * stopped flag. A tap opens the job's detail.
 */
public class JobSearchAdapter extends RecyclerView.Adapter<JobSearchAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The caller's own list, read on every bind and count; the constructor does not copy it.
     */
    private List<Job> mJobList;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView company;
        public TextView cate;
        public TextView state;

        public ViewHolder(View v) {
            super(v);
            company = (TextView) v.findViewById(R.id.company);
            cate = (TextView) v.findViewById(R.id.cate);
            state = (TextView) v.findViewById(R.id.state);
        }
    }

    public JobSearchAdapter(Context context, List<Job> jobList) {
        mContext = context;
        mJobList = jobList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_job_search, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so that the click listener below captures the job of this bind.
        final Job job = mJobList.get(position);
        // The short name of the company info when the suggestion carries one, else the plain name.
        final String companyName = TextUtils.isEmpty(job.getCompanyinfo().getShortname())
                ? job.getCompany() : job.getCompanyinfo().getShortname();
        holder.company.setText(companyName);
        holder.cate.setText(job.getJobcatename());
        // A stop value of 1 marks a job that no longer hires; recycled rows reset the flag.
        if (job.getStop() == 1) {
            holder.state.setText(mContext.getString(R.string.job_stop));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
        // Each bind sets a new listener in place of the one for the row's previous job, so a
        // recycled row opens the job it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyid", job.getCompanyid());
                // This is the name shown on the row, so the detail screen gets the short name
                // whenever there is one.
                intent.putExtra("companyname", companyName);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mJobList.size();
    }
}
