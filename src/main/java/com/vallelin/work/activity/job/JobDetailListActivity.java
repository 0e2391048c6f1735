package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Job details of a filtered list, one JobDetailFragment per page, so the user swipes from job to
 * job. The list is read from "/job/filter_list.php" with the "query" extra, in pages of 10; the
 * pager opens on the tapped job ("jobid", "companyid", "companyname" extras). A tapped job that is
 * not in the first page is put in front of it.
 */
public class JobDetailListActivity extends BaseSupportActivity {
    private static final int PAGE_SIZE = 10;

    private ViewPager viewPager;
    private JobPagerAdapter pagerAdapter;
    private List<Job> jobList = new ArrayList<>();
    private Job tappedJob;
    private String query;
    private int offset = 0;
    private boolean loading = false;
    private boolean hasMore = true;

    private ListHandler handler = new ListHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail_list);

        query = getIntent().getStringExtra("query");
        tappedJob = new Job();
        tappedJob.setJobid(getIntent().getStringExtra("jobid"));
        tappedJob.setCompanyid(getIntent().getStringExtra("companyid"));
        tappedJob.getCompanyinfo().setShortname(getIntent().getStringExtra("companyname"));

        viewPager = (ViewPager) findViewById(R.id.body);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The next page of the list is fetched when the last loaded job is shown.
                if (position >= jobList.size() - 1) {
                    loadMore();
                }
            }
        });

        showLoading();
        loading = true;
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/job/filter_list.php", buildQuery(0)), 0, handler);
    }

    /**
     * With query "tags=3" and start 10: "tags=3&start=10&num=10".
     */
    private String buildQuery(int start) {
        String page = "start=" + start + "&num=" + PAGE_SIZE;
        return TextUtils.isEmpty(query) ? page : query + "&" + page;
    }

    private void loadMore() {
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/job/filter_list.php", buildQuery(offset + PAGE_SIZE)), 1, handler);
    }

    /**
     * The first page: builds the pager and opens it on the tapped job. A failed request shows the
     * tapped job alone.
     */
    private void handleList(String result) {
        loading = false;
        hideLoading();

        List<Job> list = new ArrayList<>();
        if (!TextUtils.equals("error", result)) {
            try {
                list = new Gson().fromJson(result, JobListRet.class).getJobList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hasMore = list.size() >= PAGE_SIZE;

        int current = indexOf(list, tappedJob.getJobid());
        if (current < 0) {
            jobList.add(tappedJob);
            current = 0;
        }
        jobList.addAll(list);

        pagerAdapter = new JobPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(current, false);
    }

    /**
     * A further page is appended; the tapped job is skipped when it was put in front.
     */
    private void handleMore(String result) {
        loading = false;
        if (TextUtils.equals("error", result)) {
            return;
        }
        List<Job> list;
        try {
            list = new Gson().fromJson(result, JobListRet.class).getJobList();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        offset += PAGE_SIZE;
        hasMore = list.size() >= PAGE_SIZE;
        for (Job job : list) {
            if (indexOf(jobList, job.getJobid()) < 0) {
                jobList.add(job);
            }
        }
        pagerAdapter.notifyDataSetChanged();
    }

    private static int indexOf(List<Job> list, String jobId) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getJobid(), jobId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One JobDetailFragment per job, given its "jobid" and "companyname" as arguments.
     */
    private class JobPagerAdapter extends FragmentStatePagerAdapter {

        JobPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Job job = jobList.get(position);
            Bundle arguments = new Bundle();
            arguments.putString("jobid", job.getJobid());
            arguments.putString("companyname", job.getCompanyinfo().getShortname());
            JobDetailFragment fragment = new JobDetailFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return jobList.size();
        }
    }

    /**
     * Holds the activity weakly, so a late reply neither keeps a closed screen alive nor touches
     * it. what 0 is the first page, 1 a further page.
     */
    private static class ListHandler extends Handler {
        private final WeakReference<JobDetailListActivity> activityRef;

        ListHandler(JobDetailListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JobDetailListActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.handleList((String) msg.obj);
                    break;
                case 1:
                    activity.handleMore((String) msg.obj);
                    break;
            }
        }
    }
}
