/*
 * Turns a list of Job records into RecyclerView rows, each showing company, job category, update
 * time and return-fee date, and a post button that opens the job's detail screen.
 * onCreateViewHolder hands off to inflateViewHolder, which inflates a row and caches its five text
 * views in a JobViewHolder. onBindViewHolder hands off to bindJobItem, which fills those views
 * from the Job at that position. The adapter keeps the caller's list reference, so count and
 * binding always read its current contents.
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

public class JobAdapter2 extends RecyclerView.Adapter<JobAdapter2.JobViewHolder> {

    /**
     * The caller's list, kept without copying; the caller must notify the adapter after changing
     * it.
     */
    private List<Job> jobs;
    private Context context;
    
    /**
     * Package-private, so only classes in this package can build the adapter.
     */
    JobAdapter2(Context context, List<Job> jobs) {
        super();
        this.context = context;
        this.jobs = jobs;
    }
    
    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return inflateViewHolder(parent, position);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are never turned on here, so this returns RecyclerView's default of NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, int position) {
        bindJobItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    public class JobViewHolder extends RecyclerView.ViewHolder {
        public TextView companyView;
        public TextView jobCateView;
        public TextView timeView;
        public TextView contentView;
        public TextView postView;

        public JobViewHolder(View rootView) {
            super(rootView);
            companyView = (TextView) rootView.findViewById(R.id.company);
            jobCateView = (TextView) rootView.findViewById(R.id.jobcate);
            timeView = (TextView) rootView.findViewById(R.id.time);
            contentView = (TextView) rootView.findViewById(R.id.content);
            postView = (TextView) rootView.findViewById(R.id.post);
        }
    }

    public JobViewHolder inflateViewHolder(ViewGroup parent, int position) {
        // attachToRoot is false so the RecyclerView attaches the row itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job_returnfeedate, parent, false);
        return new JobViewHolder(view);
    }

    public void bindJobItem(JobViewHolder holder, int position) {
        // Declared final so the click listener below can capture this position's job.
        final Job job = jobs.get(position);
        String companyName = job.getCompanyname();
        // A present companyinfo wins, so the short name replaces the full company name.
        if (job.getCompanyinfo() != null) {
            companyName = job.getCompanyinfo().getShortname();
        }
        holder.companyView.setText(companyName);
        holder.jobCateView.setText(job.getJobcatename());
        
        String rtimestr = job.getRtimestr();
        // The update suffix is added only to a non-empty time, so a missing time never shows the
        // suffix alone.
        if (!TextUtils.isEmpty(rtimestr)) {
            rtimestr += context.getString(R.string.update);
        }
        holder.timeView.setText(rtimestr);
        holder.contentView.setText(job.getReturnfeedate());
        // A new listener is set on every bind, so a recycled holder always opens the job it now
        // shows.
        holder.postView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("post", true);
                // NEW_TASK lets startActivity work even when the stored context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
