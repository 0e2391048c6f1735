package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.JobSelectorView2;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.TouchLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Job list with the selector bar, opened already filtered: a "tag" extra (with its "name") selects
 * that job tag, a "position" extra (with "id", "city" and "dist") selects that place. Without
 * either it lists all jobs. Each new selection reloads the list from the first page.
 */
public class JobFilterActivity extends BaseSwipeActivity {
    private JobSelectorView2 mJobSelect;
    private MyRecyclerViewAdapter mRecyclerAdapter;
    private List<Job> mJobList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_filter);
        initHead();
        initJobSelect();
        initJobList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An open selector popup would outlive the window otherwise.
        mJobSelect.wipePopup();
    }

    private void initHead() {
        Intent intent = getIntent();
        // The title names the preset: the tag's name or the place, else "all jobs".
        String title = getString(R.string.job_label_filter);
        if (intent.hasExtra("tag") && !TextUtils.isEmpty(intent.getStringExtra("name"))) {
            title = intent.getStringExtra("name");
        } else if (intent.hasExtra("position") && !TextUtils.isEmpty(intent.getStringExtra("position"))) {
            title = intent.getStringExtra("position");
        }
        ((TextView) findViewById(R.id.title)).setText(title);

        TextView mapIcon = (TextView) findViewById(R.id.tv_map);
        mapIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(JobFilterActivity.this, JobNearbyActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout searchBox = (LinearLayout) findViewById(R.id.searchbox);
        searchBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(JobFilterActivity.this, JobSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initJobSelect() {
        mJobSelect = (JobSelectorView2) findViewById(R.id.job_select);
        Intent intent = getIntent();
        if (intent.hasExtra("tag")) {
            mJobSelect.addTag(intent.getStringExtra("tag"));
        }
        if (intent.hasExtra("position")) {
            mJobSelect.setPosition(intent.getStringExtra("id"), intent.getStringExtra("position"),
                    intent.getStringExtra("city"), intent.getStringExtra("dist"));
        }
        mJobSelect.setOnSelectListener(new JobSelectorView2.OnSelectListener() {
            @Override
            public void onSelect(String args) {
                // A new selection replaces the whole query and reloads from the first page.
                setUrlArg(args);
                init();
            }
        });
        final View mask = findViewById(R.id.mask);
        final TouchLayout touchLayout = (TouchLayout) findViewById(R.id.joblist_container);
        mJobSelect.setOnPopupShowListener(new JobSelectorView2.OnPopupShowListener() {
            @Override
            public void onPopupShow() {
                mask.setVisibility(View.VISIBLE);
                touchLayout.setIsIntercept(true);
            }
        });
        mJobSelect.setOnPopupDismissListener(new JobSelectorView2.OnPopupDismissListener() {
            @Override
            public void onPopupDismiss() {
                mask.setVisibility(View.GONE);
                touchLayout.setIsIntercept(false);
            }
        });
        // A tap on the mask closes the open popup.
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mJobSelect.wipePopup();
            }
        });
    }

    private void initJobList() {
        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.job_list_empty));
        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_joblist);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        JobAdapter jobAdapter = new JobAdapter(this, mJobList);
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, jobAdapter);
        myRecyclerView.setAdapter(mRecyclerAdapter);

        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
        super.setUrlApi(ApiConf.JOB_LIST);
        // The preset from the extras is already in the selector, so its args are the first query.
        super.setUrlArg(mJobSelect.getArgs());
        init();
    }

    /**
     * The first page is merged by position: a matching key keeps the row, a different one
     * replaces it, extra rows are appended and surplus ones removed from the end.
     */
    @Override
    public void initRecyclerView(String jsonData) {
        JobListRet jobListRet = new Gson().fromJson(jsonData, JobListRet.class);
        List<Job> newJobList = jobListRet.getJobList();
        for (int i = 0; i < newJobList.size(); i++) {
            Job newJob = newJobList.get(i);
            if (i < mJobList.size()) {
                if (!mJobList.get(i).getKey().equals(newJob.getKey())) {
                    mJobList.set(i, newJob);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mJobList.add(i, newJob);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }
        for (int j = mJobList.size() - 1; j >= newJobList.size(); j--) {
            mJobList.remove(j);
            mRecyclerAdapter.notifyItemRemoved(j);
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        JobListRet jobListRet = new Gson().fromJson(jsonData, JobListRet.class);
        int positionStart = mJobList.size();
        int itemCount = jobListRet.getJobList().size();
        mJobList.addAll(jobListRet.getJobList());
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
