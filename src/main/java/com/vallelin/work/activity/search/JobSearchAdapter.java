/*
 * Lists the job suggestions under the search box, showing company, category and a stop marker, and
 * opens the job's detail page on tap. JobSearchActivity owns the list and refills it in place, so
 * the adapter only reads it. The create and bind methods do the work, and the RecyclerView
 * callbacks forward to them.
 */
package com.vallelin.work.activity.search;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.model.Job;

import java.util.List;

public class JobSearchAdapter extends RecyclerView.Adapter<JobSearchAdapter.JobViewHolder> {
    private Context context;
    private List<Job> jobs;

    public JobSearchAdapter(Context context, List<Job> jobs) {
        this.context = context;
        this.jobs = jobs;
    }

    public JobViewHolder createJobViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job_search, parent, false);
        return new JobViewHolder(v);
    }

    public void bindJobViewHolder(JobViewHolder holder, int position) {
        final Job job = jobs.get(position);
        holder.companyView.setText(job.getCompany());
        holder.cateView.setText(job.getJobcatename());
        // A stop of 0 hides the state view and any other value shows it; both branches set
        // visibility because recycled rows keep their last state.
        if (job.getStop() == 0) {
            holder.stopView.setVisibility(View.GONE);
        } else {
            holder.stopView.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, JobDetailActivity.class);
                // The detail page receives the job id and the company name, not the Job object.
                i.putExtra("jobid", job.getJobid());
                i.putExtra("companyname", job.getCompany());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK lets the start succeed when context is not an Activity.
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns RecyclerView.NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJobViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, int position) {
        bindJobViewHolder(holder, position);
    }


    public class JobViewHolder extends RecyclerView.ViewHolder {
        public TextView companyView;
        public TextView cateView;
        public TextView stopView;

        /**
         * Looks up the three row views once; the state view is bound to the stop flag.
         */
        public JobViewHolder(View v) {
            super(v);
            companyView = (TextView) v.findViewById(R.id.company);
            cateView = (TextView) v.findViewById(R.id.cate);
            stopView = (TextView) v.findViewById(R.id.state);
        }
    }
}
