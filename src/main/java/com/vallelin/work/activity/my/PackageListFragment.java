/*
 * Shows the user's package list from "/user/package.php" in a swipe-refresh RecyclerView. It has
 * no broadcast receiver, so it changes only through server responses. onDataReceived reconciles
 * the first page into dataList by position using Pack.equals, and onMoreDataReceived appends
 * further pages. Both parse PackageListRet with Gson and notify the PackageAdapter directly.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Pack;
import com.vallelin.work.model.PackageListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class PackageListFragment extends BaseListFragment {
    private List<Pack> dataList = new ArrayList<>();
    /**
     * This adapter is not wrapped in HeaderFooterAdapter, so notify positions go straight to
     * PackageAdapter.
     */
    private PackageAdapter adapter;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup and the first reload() both happen only when the view is first built. A reused
        // cached view is returned without reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);

            final MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.luggage_empty));
            MyRecyclerView recList = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            adapter = new PackageAdapter(getActivity(), dataList);
            recList.setLayoutManager(new LinearLayoutManager(getActivity()));
            recList.setAdapter(adapter);
            bindViews(swipeRefreshLayout, recList);
            // The query sends type=0 and the mobile number from userPrefs, read once when the view
            // is built.
            setParams("type=0&mobile=" + userPrefs.getMobile());
            setUrl("/user/package.php");
            int dp5 = DensityUtil.dp2px(MyApplication.getAppContext(), 5);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(dp5);
            spaceItemDecoration.setIncludeTop(true);
            recList.addItemDecoration(spaceItemDecoration);
            reload();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching from the old parent lets a later onCreateView attach the cached view again.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String data) {
        Gson gson = new Gson();
        PackageListRet packageListRet = gson.fromJson(data, PackageListRet.class);
        List<Pack> newDataList = packageListRet.getPackageList();

        // Replace changed items in place, append new ones, then drop the surplus tail
        for (int i = 0; i < newDataList.size(); i++) {
            Pack pack = newDataList.get(i);
            if (i < dataList.size()) {
                if (!dataList.get(i).equals(pack)) {
                    dataList.set(i, pack);
                    adapter.notifyItemChanged(i);
                }
            } else {
                dataList.add(i, pack);
                adapter.notifyItemInserted(i);
            }
        }

        int oldSize = dataList.size();
        int newSize = newDataList.size();
        // Surplus rows are removed from the end. For example, 4 old packs and 2 new ones remove
        // index 3 and then index 2, so each remove(i) still matches the position just notified.
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                dataList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        Gson gson = new Gson();
        PackageListRet packageListRet = gson.fromJson(data, PackageListRet.class);
        List<Pack> moreDataList = packageListRet.getPackageList();
        // New packs are appended after the current last index, and that old size is the start of
        // the inserted range.
        int positionStart = dataList.size();
        int itemCount = moreDataList.size();
        for (int i = 0; i < itemCount; i++) {
            dataList.add(moreDataList.get(i));
        }
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
