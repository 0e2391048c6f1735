/*
 * Shows a list of jobs from returnfee_date.php, with a share button and a link to the subsidy
 * photo screen. onCreate wraps JobAdapter2 in a HeaderFooterAdapter, binds it to the swipe layout
 * and calls reload with load-more off. onDataReceived merges a full reply into jobList by job key,
 * and onMoreDataReceived appends a page. The share popup is made on the first click, reused
 * afterwards, and dismissed with its bitmaps released in onDestroy.
 */
package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;

import java.util.ArrayList;
import java.util.List;

public class ReturnfeeDateActivity extends BaseListActivity {
    private HeaderFooterAdapter adapter;
    private List<Job> jobList = new ArrayList<Job>();

    private SharePopup sharePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_returnfee_date);

        final IconTextView shareView = (IconTextView) findViewById(R.id.tv_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared link, logo, title and summary are fixed and do not depend on the
                // listed jobs.
                String url = ApiUrls.webHost() + "/job/returnfee_date.php";
                String thumbnail = ApiUrls.staticHost() + "/imgm/app_logo.png";
                String title = getString(R.string.returnfee_date_share_title);
                String content = getString(R.string.returnfee_date_share_summary);
                // Built once and reused, so every share uses the values given on the first click.
                if (sharePopup == null) {
                    sharePopup = new SharePopup(ReturnfeeDateActivity.this, findViewById(R.id.tv_share),
                            url, title, content, thumbnail);
                }
                if (sharePopup.isReady()) {
                    sharePopup.show();
                }
            }
        });

        TextView subsidyPhotoView = (TextView) findViewById(R.id.subsidy_photo);
        subsidyPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReturnfeeDateActivity.this, SubsidyPhotoActivity.class);
                startActivity(intent);
            }
        });

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Text shown by the swipe layout when the reply has no jobs.
        swipeRefreshLayout.setEmptyStr(getString(R.string.returnfee_date_empty));
        MyRecyclerView listView = (MyRecyclerView) findViewById(R.id.recycler_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        JobAdapter2 jobAdapter = new JobAdapter2(this, jobList);
        adapter = new HeaderFooterAdapter(this, jobAdapter);
        listView.setAdapter(adapter);
        bindViews(swipeRefreshLayout, listView);

        super.setUrl("/job/returnfee_date.php");
        super.setLoadMoreEnabled(false);
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sharePopup != null) {
            sharePopup.dismiss();
            sharePopup.recycleBitmaps();
            sharePopup = null;
        }
    }

    @Override
    public void onDataReceived(String response) {
        List<Job> tmpList = new Gson().fromJson(response, JobListRet.class).getJobList();
        for (int i = 0; i < tmpList.size(); i++) {
            Job item = tmpList.get(i);
            if (i < jobList.size()) {
                // Rows are compared only by getKey. A job whose key is unchanged is not rebound
                // even if its other fields differ.
                if (!jobList.get(i).getKey().equals(item.getKey())) {
                    jobList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                jobList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        // After the loop the list is at least newCount long, so it is longer only when the
        // previous reply had more jobs. With 4 old jobs and 2 new ones, rows 3 and then 2 are
        // removed.
        int oldCount = jobList.size();
        int newCount = tmpList.size();
        if (oldCount > newCount) {
            for (int i = oldCount - 1; i >= newCount; i--) {
                jobList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        JobListRet jobListRet = new Gson().fromJson(response, JobListRet.class);
        // start is taken before appending, so with 10 rows and 5 new jobs the range notified is
        // (10, 5).
        int start = jobList.size();
        int itemCount = jobListRet.getJobList().size();
        for (int i = 0; i < itemCount; i++) {
            jobList.add(jobListRet.getJobList().get(i));
        }
        adapter.notifyItemRangeInserted(start, itemCount);
    }
}
