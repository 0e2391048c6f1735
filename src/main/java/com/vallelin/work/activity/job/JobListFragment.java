/*
 * Shows the job list from "/job/filter_list.php", feeding a JobAdapter wrapped in a
 * HeaderFooterAdapter, while the base list fragment handles refresh and paging. The first page
 * updates the list in place, compared position by position using each job's key, and later pages
 * are appended. A local broadcast receiver, registered in onCreate and removed in onDestroy,
 * passes location fixes to the adapter so the distances are redrawn.
 */
package com.vallelin.work.activity.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JobListFragment extends BaseListFragment {
    /**
     * The backing list, shared with the adapter. It is edited in place, and each edit is followed
     * by a matching notify call on the wrapper.
     */
    private List<Job> jobs = new ArrayList<>();
    /**
     * Kept across onDestroyView, so the view hierarchy and the adapters are built only once.
     */
    private View rootView;
    private HeaderFooterAdapter adapterWrapper;

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "JOB_GET_LOCATION":
                    double lat = intent.getDoubleExtra("lat", 0.0);
                    double lng = intent.getDoubleExtra("lng", 0.0);
                    // A zero latitude or longitude is treated as no fix and ignored. Before the
                    // view exists the wrapper is null, so the update is dropped.
                    if (lng != 0 && lat != 0 && adapterWrapper != null) {
                        ((JobAdapter) adapterWrapper.getInnerAdapter()).setUserLocation(new LatLng(lat, lng));
                        adapterWrapper.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).registerReceiver(locationReceiver, new IntentFilter("JOB_GET_LOCATION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.job_list_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            JobAdapter adapter = new JobAdapter(Objects.requireNonNull(getActivity()), jobs);
            // Starts with the last location known to JobIndexFragment, if any, so distances can
            // show before any broadcast arrives.
            if (JobIndexFragment.currentLatLng != null) {
                adapter.setUserLocation(JobIndexFragment.currentLatLng);
            }
            adapterWrapper = new HeaderFooterAdapter(getActivity(), adapter);
            recyclerView.setAdapter(adapterWrapper);
            super.bindViews(swipeRefreshLayout, recyclerView);
            super.setUrl("/job/filter_list.php");
        }
        // Runs on every view creation, including when the cached view is reused.
        this.reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onDataReceived(String data) {
        Gson gson = new Gson();
        JobListRet ret = gson.fromJson(data, JobListRet.class);
        JobAdapter adapter = (JobAdapter) adapterWrapper.getInnerAdapter();
        boolean changed = false;
        if (adapter != null) {
            // A changed query forces every kept row to rebind, because label highlighting depends
            // on the keyword.
            changed = !TextUtils.equals(adapter.getKeyword(), super.getParams());
            adapter.setKeyword(super.getParams());
        }
        List<Job> list = ret.getJobList();
        // Example: with 5 jobs shown and 3 received, positions 0 to 2 are updated only if the key
        // differs or the query changed, and then positions 4 and 3 are removed.
        for (int i = 0; i < list.size(); i++) {
            Job job = list.get(i);
            if (i < jobs.size()) {
                if (!jobs.get(i).getKey().equals(job.getKey()) || changed) {
                    jobs.set(i, job);
                    adapterWrapper.notifyItemChanged(i);
                }
            } else {
                jobs.add(i, job);
                adapterWrapper.notifyItemInserted(i);
            }
        }
        if (jobs.size() > list.size()) {
            // Removing from the end backwards keeps the remaining indexes valid for each
            // notifyItemRemoved call.
            for (int i = jobs.size() - 1; i >= list.size(); i--) {
                jobs.remove(i);
                adapterWrapper.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        Gson gson = new Gson();
        JobListRet ret = gson.fromJson(data, JobListRet.class);
        // New items start at the old size, so a single range insert covers the whole page; an
        // empty page inserts nothing.
        int start = jobs.size();
        int num = ret.getJobList().size();
        for (int i = 0; i < num; i++) {
            jobs.add(ret.getJobList().get(i));
        }
        adapterWrapper.notifyItemRangeInserted(start, num);
    }
}
