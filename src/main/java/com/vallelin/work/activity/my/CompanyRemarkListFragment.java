package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.CompanyRemarkListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's company remarks from /user/remark.php. It listens for COMPANY_REMARK from
 * onCreate to onDestroy.
 */
public class CompanyRemarkListFragment extends BaseListFragment {
    private View rootView;
    private HeaderFooterAdapter adapter;
    private List<CompanyRemark> remarks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COMPANY_REMARK");
        // Kept registered across view recreation and removed only in onDestroy.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                .registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view, adapter and spacing are created once and reused afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout =
                    (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.my_remark_empty));
            MyRecyclerView mRecyclerView = (MyRecyclerView)rootView.findViewById(R.id.recycler_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new HeaderFooterAdapter(getActivity(), new RemarkAdapter(getActivity(), remarks));
            mRecyclerView.setAdapter(adapter);

            int right = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(right);
            spaceItemDecoration.setIncludeTop(true);
            mRecyclerView.addItemDecoration(spaceItemDecoration);

            super.bindViews(swipeRefreshLayout, mRecyclerView);
            super.setUrl("/user/remark.php");
        }

        // Reloads every time the view is created, including when the cached root is reused.
        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached root so the next onCreateView can return it without a parent
        // conflict.
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            switch (intent.getAction()) {
                case "COMPANY_REMARK":
                    // A remark change reloads the whole list. No extra is read from the intent.
                    reload();
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String responseString) {
        Gson gson = new Gson();
        CompanyRemarkListRet remarkListRet = gson.fromJson(responseString, CompanyRemarkListRet.class);
        List<CompanyRemark> mdRemarks = remarkListRet.getRemarkList();

        // Merge the fresh list into the current one, notifying only changed rows
        for (int i = 0; i < mdRemarks.size(); i++) {
            CompanyRemark mRemark = mdRemarks.get(i);

            // Rows are merged by position, and equal rows keep their views. For example, 3 local
            // rows and 5 fresh ones give 3 comparisons and 2 inserts.
            if (i < remarks.size()) {
                CompanyRemark oldRemark = remarks.get(i);
                if (!oldRemark.equals(mRemark)) {
                    remarks.set(i, mRemark);
                    adapter.notifyItemChanged(i);
                }
            } else {
                remarks.add(i, mRemark);
                adapter.notifyItemInserted(i);
            }
        }

        int localSize = remarks.size();
        int remoteSize = mdRemarks.size();
        if (localSize > remoteSize) {
            // Removes from the tail so the indexes reported to the adapter stay correct.
            for (int k = localSize - 1; k >= remoteSize; k--) {
                remarks.remove(k);
                adapter.notifyItemRemoved(k);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String responseString) {
        Gson gson = new Gson();
        CompanyRemarkListRet remarkListRet = gson.fromJson(responseString, CompanyRemarkListRet.class);
        List<CompanyRemark> mdRemarks = remarkListRet.getRemarkList();

        // Size is captured before appending. For example, 12 rows plus 8 fetched reports an insert
        // at 12 of 8 rows.
        int localSize = remarks.size();
        int remoteSize = mdRemarks.size();
        for (int i = 0; i < remoteSize; i++) {
            remarks.add(mdRemarks.get(i));
        }
        adapter.notifyItemRangeInserted(localSize, remoteSize);
    }
}
