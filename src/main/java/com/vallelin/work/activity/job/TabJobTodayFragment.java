/*
 * Shows today's jobs in a pull-to-refresh RecyclerView driven by BaseSwipeFragment, which is given
 * the layout, the list, the JOB_TODAY endpoint and a false load-more flag. Fetched JSON arrives at
 * initRecyclerView, which updates mJobList in place by position and key, or at addRecyclerView,
 * which appends. Each time the view is created, a hint dialog also appears if the local hour is 14
 * or later.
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
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TabJobTodayFragment extends BaseSwipeFragment {
    private View mFragmentView;

    private MyRecyclerViewAdapter mRecyclerAdapter;
    /**
     * Passed to JobAdapter, and every change made to it below is followed by a matching notify
     * call on mRecyclerAdapter.
     */
    private List<Job> mJobList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_today_job, null);

            MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.today_job_empty));
            MyRecyclerView myRecyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.rv_joblist);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            JobAdapter jobAdapter = new JobAdapter(getActivity(), mJobList);
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(), jobAdapter);
            myRecyclerView.setAdapter(mRecyclerAdapter);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.JOB_TODAY);
            super.setLoadMoreFlag(false);////今日工作


        }
        // Runs on every creation, including when the cached view is reused.
        init();

        // Checked on each view creation, so after 14:00 the dialog appears again every time this
        // tab's view is created.
        timeOutDialog();

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old container so the next onCreateView can add it
        // again.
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

            // A position that is already filled is replaced only when the job key differs, so a
            // job with the same key keeps its old object and is not re-notified. New jobs beyond
            // the old end are inserted one at a time.
            if (i < mJobList.size()) {
                Job oldJob = mJobList.get(i);
                if (!oldJob.getKey().equals(newJob.getKey())) {
                    mJobList.set(i, newJob);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mJobList.add(i, newJob);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // After the loop, mJobList is at least as long as the new list. The surplus tail is
        // removed from the end so that indices stay valid; for example, old 5 and new 3 removes
        // index 4 and then 3.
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
        // New rows start at the old size, and one range notice covers them all; for example, 10
        // existing and 5 fetched give notifyItemRangeInserted(10, 5).
        int positionStart = mJobList.size();
        int itemCount = jobListRet.getJobList().size();
        for (int i = 0; i < itemCount; i++) {
            mJobList.add(jobListRet.getJobList().get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

        //客户端提示弹窗
    private void timeOutDialog() {
        Date now = new Date();
        // HH yields the 24-hour hour, from 00 to 23, in the device's time zone.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("HH", Locale.getDefault());
        String hour=simpleFormat.format(now);

        // From 14:00 onwards a one-button hint dialog is shown, and pressing its button only
        // dismisses it.
        if(Integer.parseInt(hour) >= 14){
            String message = getString(R.string.time_out_today_job);
            String sure = getString(R.string.known);
            final HintDialog dialog = new HintDialog(getActivity(), message, sure);
            dialog.setListener(new HintDialog.HintListener() {
                @Override
                public void onEnsure() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }



    }
}
