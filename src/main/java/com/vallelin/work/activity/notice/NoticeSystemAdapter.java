/*
 * Renders system notices as recycler rows with an optional title, the content and the time. A tap
 * becomes a WebActivity launch that carries the notice's url as the "url" extra. Every bind reads
 * by position from the shared list reference, so the owner must change that list and then call the
 * matching notify method.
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
import com.vallelin.work.activity.zxing.WebActivity;
import com.vallelin.work.model.SystemNotice;

import java.util.List;

/**
 * 系统通知列表适配器. One row per SystemNotice: title, content and time. A notice with a url (跳转地址)
 * opens it in WebActivity; one without is only read here.
 */
public class NoticeSystemAdapter extends RecyclerView.Adapter<NoticeSystemAdapter.SystemNoticeHolder> {
    private Context context;
    /**
     * Held by reference; the adapter never copies or changes it, and only reads it in bind and
     * count.
     */
    private List<SystemNotice> notices;

    public NoticeSystemAdapter(Context context, List<SystemNotice> notices) {
        this.context = context;
        this.notices = notices;
    }

    @Override
    public SystemNoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_system_notice, parent, false);
        return new SystemNoticeHolder(view);
    }

    @Override
    public void onBindViewHolder(SystemNoticeHolder holder, int position) {
        // Final so the click listener reads this notice; each bind attaches a new listener,
        // replacing the one a recycled holder had.
        final SystemNotice notice = notices.get(position);
        // Holders are recycled, so the title's visibility is set in both cases.
        if (TextUtils.isEmpty(notice.getTitle())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(notice.getTitle());
            holder.title.setVisibility(View.VISIBLE);
        }
        holder.content.setText(notice.getContent());
        holder.time.setText(notice.getCtime());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a notice without a url are ignored rather than opening an empty page.
                if (TextUtils.isEmpty(notice.getUrl())) {
                    return;
                }
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", notice.getUrl());
                // Needed because context need not be an Activity, and starting an activity from a
                // non-activity context without a new task is rejected.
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
     * Caches the title, content and time views, so a bind never searches the row again.
     */
    public static class SystemNoticeHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView content;
        public TextView time;

        public SystemNoticeHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
