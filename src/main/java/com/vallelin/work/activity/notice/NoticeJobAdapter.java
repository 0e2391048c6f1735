/*
 * Binds job notices to recycler rows that show each notice's content and time. Tapping a row whose
 * notice carries a job id starts JobDetailActivity with that id as the "jobid" extra. The adapter
 * keeps the caller's list reference rather than a copy, so the owner must change that same list
 * and then call the matching notify method. getItemCount reads the list's size on every layout
 * pass.
 */
package com.vallelin.work.activity.notice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.model.JobNotice;

import java.util.List;

/**
 * 职位通知列表适配器. One row per JobNotice: its content and time. A row whose notice names a job
 * opens that job's detail; NoticeJobActivity owns the list and notifies after each change.
 */
public class NoticeJobAdapter extends RecyclerView.Adapter<NoticeJobAdapter.JobNoticeHolder> {
    private Context context;
    /**
     * The caller's own list, not a copy: rows and the item count follow whatever the list holds
     * when each bind runs.
     */
    private List<JobNotice> notices;

    public NoticeJobAdapter(Context context, List<JobNotice> notices) {
        this.context = context;
        this.notices = notices;
    }

    @Override
    public JobNoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_job_notice, parent, false);
        return new JobNoticeHolder(view);
    }

    @Override
    public void onBindViewHolder(JobNoticeHolder holder, int position) {
        // Final so the click listener captures the notice bound at this position now; a recycled
        // holder gets a fresh listener on every bind, which replaces the previous one.
        final JobNotice notice = notices.get(position);
        holder.content.setText(notice.getContent());
        holder.time.setText(notice.getCtime());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A notice that names no job ("" or "0") has nothing to open.
                String jobid = notice.getJobid();
                if (TextUtils.isEmpty(jobid) || TextUtils.equals(jobid, "0")) {
                    return;
                }
                Intent intent = new Intent(context, JobDetailActivity.class);
                intent.putExtra("jobid", jobid);
                // context may be any Context, not only an Activity, and the platform rejects
                // starting an activity from a non-activity context without this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    /**
     * Looks up the content and time views once per inflated row, so binding only sets their
     * values.
     */
    public static class JobNoticeHolder extends RecyclerView.ViewHolder {
        public TextView content;
        public TextView time;

        public JobNoticeHolder(View view) {
            super(view);
            content = (TextView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
