/*
 * Shows tomorrow's jobs for the city stored in the job preferences, in a pull-to-refresh
 * RecyclerView driven by BaseSwipeFragment with the JOB_LIST endpoint and a cityid and
 * type=tomorrow argument string. Fetched JSON either updates mJobList in place by position and key
 * in initRecyclerView or is appended in addRecyclerView. Each list change is followed by the
 * matching RecyclerView notification.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;
import com.vallelin.work.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class TabJobTomorrowFragment extends BaseSwipeFragment {
    private View mFragmentView;

    private MyRecyclerViewAdapter mRecyclerAdapter;
    /**
     * Passed to JobAdapter, and every change made to it below is paired with a notify call on
     * mRecyclerAdapter.
     */
    private List<Job> mJobList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_tomorrow_job, null);

            MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            mySwipeRefreshLayout.setEmptyStr(getString(R.string.tomorrow_job_empty));
            MyRecyclerView myRecyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.rv_joblist);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            JobAdapter jobAdapter = new JobAdapter(getActivity(), mJobList);
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(), jobAdapter);
            myRecyclerView.setAdapter(mRecyclerAdapter);

            super.setRefreshAndMore(mySwipeRefreshLayout, myRecyclerView);

            super.setUrlApi(ApiConf.JOB_LIST);
            // The city id is read only on first inflation, so the argument string keeps that value
            // for as long as this fragment holds the cached view.
            String cityid = SharePreferenceUtil.getInstance(getContext(), "job").getCityid();
            // For example, a city id of 12 gives cityid=12&type=tomorrow.
            super.setUrlArg("cityid=" + cityid + "&type=tomorrow");
        }

        // Called on each creation, including when the cached view is returned.
        init();

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old container, because a View may have only one parent
        // and onCreateView returns this same view next time.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    /**
     * 更新RecyclerView
     */
    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        JobListRet jobListRet = gson.fromJson(jsonData, JobListRet.class);
        List<Job> newJobList = jobListRet.getJobList();
        for (int i = 0; i < newJobList.size(); i++) {
            Job newJob = newJobList.get(i);

            if (i < mJobList.size()) {
                Job oldJob = mJobList.get(i);
                // A same-key job at the same position is left untouched, a differing key replaces
                // the item, and positions past the old end are inserted.
                if (!oldJob.getKey().equals(newJob.getKey())) {
                    mJobList.set(i, newJob);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mJobList.add(i, newJob);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // Surplus tail rows are removed from the highest index down so that indices stay valid;
        // for example, old 4 and new 2 removes index 3 and then 2.
        int oldSize = mJobList.size();
        int newSize = newJobList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mJobList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    /**
     * 追加
     */
    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        JobListRet jobListRet = gson.fromJson(jsonData, JobListRet.class);
        // Appended rows begin at the old size and are covered by one range notice; for example, 8
        // existing and 4 fetched give notifyItemRangeInserted(8, 4).
        int positionStart = mJobList.size();
        int itemCount = jobListRet.getJobList().size();
        for (int i = 0; i < itemCount; i++) {
            mJobList.add(jobListRet.getJobList().get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
