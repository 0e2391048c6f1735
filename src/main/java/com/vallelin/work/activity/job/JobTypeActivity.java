/*
 * Reads the type and its description from the intent, titles the screen, and gives
 * BaseListActivity the list views, the type url and the params before reload. First pages arrive
 * in onDataReceived and are merged into jobList by position and job key; further pages arrive in
 * onMoreDataReceived and are appended. jobList is shared with JobAdapter inside a
 * HeaderFooterAdapter, so each change is reported to that wrapper.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs of one type (the "type" extra: highpay, subsidy, temp, free ...), paged from
 * "/job/type.php". The "typedesc" extra is the title; without one a generic title shows.
 */
public class JobTypeActivity extends BaseListActivity {
    private HeaderFooterAdapter adapter;
    /**
     * JobAdapter reads this same list, so it is edited in place and never reassigned.
     */
    private List<Job> jobList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_type);

        String type = getIntent().getStringExtra("type");
        String typedesc = getIntent().getStringExtra("typedesc");

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(TextUtils.isEmpty(typedesc) ? getString(R.string.job_label_type) : typedesc);

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.job_list_empty));
        MyRecyclerView listView = (MyRecyclerView) findViewById(R.id.recycler_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new HeaderFooterAdapter(this, new JobAdapter(this, jobList));
        listView.setAdapter(adapter);
        bindViews(swipeRefreshLayout, listView);

        super.setUrl("/job/type.php");
        // The type goes into the query as is: "highpay" gives "type=highpay", and a missing extra
        // gives "type=null".
        super.setParams("type=" + type);
        reload();
    }

    /**
     * First page after reload or refresh, merged by position and job key so unchanged rows are
     * not rebound.
     */
    @Override
    public void onDataReceived(String response) {
        List<Job> tmpList = new Gson().fromJson(response, JobListRet.class).getJobList();
        for (int i = 0; i < tmpList.size(); i++) {
            Job item = tmpList.get(i);
            if (i < jobList.size()) {
                // Rows are compared by getKey alone, so a job whose other fields changed under the
                // same key is not rebound. Example: keys A, B shown and A, C received keeps row 0
                // and replaces row 1.
                if (!jobList.get(i).getKey().equals(item.getKey())) {
                    jobList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // Here i equals jobList.size(), so this add appends.
                jobList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        // Surplus rows are removed from the end so the indices left stay valid.
        for (int i = jobList.size() - 1; i >= tmpList.size(); i--) {
            jobList.remove(i);
            adapter.notifyItemRemoved(i);
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        List<Job> tmpList = new Gson().fromJson(response, JobListRet.class).getJobList();
        // The size is taken before addAll: with 10 rows shown and 10 received, the insert is
        // reported as 10 rows from position 10.
        int start = jobList.size();
        jobList.addAll(tmpList);
        adapter.notifyItemRangeInserted(start, tmpList.size());
    }
}
