/*
 * Lists the remarks for the profile uid given in its arguments, on top of BaseListFragment, which
 * makes the requests and calls back with each page. onDataReceived merges a fresh first page into
 * remarkList item by item, and onMoreDataReceived appends a later page. Both tell the adapter
 * about every change. A COMPANY_REMARK local broadcast, heard from onCreate to onDestroy, triggers
 * reload.
 */
package com.vallelin.work.activity.user.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.my.RemarkAdapter;
import com.vallelin.work.custom.FullyLinearLayoutManager;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.CompanyRemarkListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ProfileRemarkFragment extends BaseListFragment {
    /**
     * Shared with the RemarkAdapter built in onCreateView and changed in place, so the adapter's
     * notifications match its contents.
     */
    private List<CompanyRemark> remarkList;
    private HeaderFooterAdapter adapter;
    private View rootView;

    public ProfileRemarkFragment() {
        remarkList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the application context in onCreate rather than with the view, so a reload
        // request is still heard while the view is torn down and rebuilt.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MyApplication
                .getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COMPANY_REMARK");
        broadcastManager.registerReceiver(refreshReceiver,
                intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view tree is built and set up once and reused on later calls, but reload still runs
        // every time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container,
                    false);

            // 设置 SwipeRefreshLayout
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView
                    .findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.profile_remark_empty));

            MyRecyclerView recyclerView = (MyRecyclerView) rootView
                    .findViewById(R.id.recycler_list);
            FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(
                    getActivity());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new HeaderFooterAdapter(getActivity(), new RemarkAdapter(
                    getActivity(), remarkList));
            recyclerView.setAdapter(adapter);
            int space = DensityUtil.dp2px(MyApplication.getAppContext(), 5.0F);
            recyclerView.addItemDecoration(new SpaceItemDecoration(space));

            super.bindViews(swipeRefreshLayout, recyclerView);
            String url = "/user/profile_remark.php";
            super.setUrl(url);

            // 设置参数
            if (getArguments() != null) {
                // Without arguments no profileuid parameter is set.
                String uid = getArguments().getString("uid");
                String params = "profileuid=" + uid;
                super.setParams(params);
            }
        }
        reload();
        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached root may still be attached to its old parent; detaching it lets the next
        // onCreateView return it again.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
            case "COMPANY_REMARK":
                reload();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDataReceived(String content) {
        CompanyRemarkListRet ret = new Gson().fromJson(content, CompanyRemarkListRet.class);

        List<CompanyRemark> newList = ret.getRemarkList();

        // Positions found in both lists are replaced only when unequal, and each is notified on
        // its own; extra new items are appended. E.g. with 2 old items and 4 new ones, positions 0
        // and 1 are compared and 2 and 3 inserted.
        for (int i = 0; i < newList.size(); i++) {
            CompanyRemark remark = newList.get(i);
            if (i < remarkList.size()) {
                if (!remarkList.get(i).equals(remark)) {
                    remarkList.set(i, remark);
                    adapter.notifyItemChanged(i);
                }
            } else {
                remarkList.add(i, remark);
                adapter.notifyItemInserted(i);
            }
        }

        // 处理原先多余的部分
        int originSize = remarkList.size();
        // After the loop the list holds at least newSize items, so anything beyond is stale. With
        // 5 old and 3 new, positions 4 then 3 are removed, working from the end so each notified
        // index is still valid.
        int newSize = newList.size();
        if (originSize > newSize) {
            for (int i = originSize - 1; i >= newSize; i--) {
                remarkList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String content) {
        CompanyRemarkListRet ret = new Gson().fromJson(content, CompanyRemarkListRet.class);

        List<CompanyRemark> newList = ret.getRemarkList();
        // The new rows start at the old size, e.g. 10 existing plus 10 fetched are reported as
        // inserted at 10 to 19.
        int oldSize = remarkList.size();
        int size = newList.size();
        for (int i = 0; i < size; i++) {
            remarkList.add(newList.get(i));
        }
        adapter.notifyItemRangeInserted(oldSize, size);
    }
}
