/*
 * Reads the job from the intent, titles the screen with its company, and gives BaseListActivity
 * the list views, the fee url and the job id before reload. A first page comes back through
 * onDataReceived and a further page through onMoreDataReceived. Both parse a JobFeeListRet and
 * edit feeList, which JobFeeAdapter shows inside a HeaderFooterAdapter, so every list change is
 * followed by the matching notify on that wrapper.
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
import com.vallelin.work.model.JobFee;
import com.vallelin.work.model.JobFeeListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Fee history of the job passed in the "job" extra, one row per day (JobFeeAdapter), paged from
 * "/job/fee.php".
 */
public class FeeActivity extends BaseListActivity {
    private HeaderFooterAdapter adapter;
    /**
     * JobFeeAdapter reads this same list, so it is edited in place and never reassigned.
     */
    private List<JobFee> feeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee);

        Job job = (Job) getIntent().getSerializableExtra("job");

        // The title names the company when the job carries one: "company-历史费用".
        TextView titleView = (TextView) findViewById(R.id.title);
        String title = getString(R.string.job_label_fee);
        if (!TextUtils.isEmpty(job.getCompanyinfo().getShortname())) {
            title = job.getCompanyinfo().getShortname() + "-" + title;
        }
        titleView.setText(title);

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.job_label_fee_empty));
        MyRecyclerView listView = (MyRecyclerView) findViewById(R.id.recycler_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // Every notify call below goes to this wrapper, not to JobFeeAdapter.
        adapter = new HeaderFooterAdapter(this, new JobFeeAdapter(this, feeList));
        listView.setAdapter(adapter);
        bindViews(swipeRefreshLayout, listView);

        super.setUrl("/job/fee.php");
        // With a job id of 12 the params are "jobid=12".
        super.setParams("jobid=" + job.getJobid());
        reload();
    }

    /**
     * First page after reload or refresh: merged by position, so unchanged rows are not rebound.
     */
    @Override
    public void onDataReceived(String response) {
        List<JobFee> tmpList = new Gson().fromJson(response, JobFeeListRet.class).getFeeList();
        for (int i = 0; i < tmpList.size(); i++) {
            JobFee item = tmpList.get(i);
            // Example: 5 rows shown and 3 received. Rows 0 to 2 are compared, and JobFee.equals
            // decides whether each is replaced; the loop below then removes rows 4 and 3.
            if (i < feeList.size()) {
                if (!feeList.get(i).equals(item)) {
                    feeList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // Here i equals feeList.size(), so this add appends.
                feeList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        // Surplus rows are removed from the end so the indices left stay valid.
        for (int i = feeList.size() - 1; i >= tmpList.size(); i--) {
            feeList.remove(i);
            adapter.notifyItemRemoved(i);
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        List<JobFee> tmpList = new Gson().fromJson(response, JobFeeListRet.class).getFeeList();
        // The size is taken before addAll: with 20 rows shown and 20 received, the insert is
        // reported at positions 20 to 39.
        int start = feeList.size();
        feeList.addAll(tmpList);
        adapter.notifyItemRangeInserted(start, tmpList.size());
    }
}
