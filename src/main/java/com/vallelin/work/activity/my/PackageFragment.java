/*
 * Lists Pack records for the user's mobile number from the package endpoint, using PackageAdapter
 * directly with a 5dp item decoration. With no header wrapper, list indices and adapter positions
 * are the same. Both callbacks parse a PackageListRet with Gson: onDataReceived merges a fresh
 * response into the packages list by index, and onMoreDataReceived appends a further page.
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

/**
 * 包裹通知、以及历史存件状态
 *
 */

public class PackageFragment extends BaseListFragment {

    private View rootView;
    private List<Pack> packages = new ArrayList<>();
    private PackageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Unlike the fee and fellow lists, reload() sits inside this block, so data is requested
        // only when the view is first built, not when the kept view is shown again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.express_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            adapter = new PackageAdapter(getActivity(), packages);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            super.bindViews(swipeRefreshLayout, recyclerView);

            // Request parameters are built from type 1 and the mobile stored in the inherited
            // userPrefs, read once at first creation.
            setParams("type=1&mobile=" + userPrefs.getMobile());
            super.setUrl("/user/package.php");

            // The 5dp gap is converted to pixels with the application context before the
            // decoration receives it.
            int space = DensityUtil.dp2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration itemDecoration = new SpaceItemDecoration(space);
            itemDecoration.setIncludeTop(true);
            recyclerView.addItemDecoration(itemDecoration);

            reload();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // The kept root must leave its old parent before it can be returned from onCreateView
            // again.
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String response){
        Gson gson = new Gson();
        PackageListRet ret = gson.fromJson(response, PackageListRet.class);
        List<Pack> tPacks = ret.getPackageList();

        // Rows equal to the new Pack by equals are kept as they are; only differing or new
        // positions are notified.
        for (int i = 0; i < tPacks.size(); i++){
            Pack tPack = tPacks.get(i);
            if (i < packages.size()){
                if (!packages.get(i).equals(tPack)){
                    packages.set(i, tPack);
                    adapter.notifyItemChanged(i);
                }
            }else{
                packages.add(i, tPack);
                adapter.notifyItemInserted(i);
            }
        }

        // Excess rows are dropped from the last index downward, so each notifyItemRemoved names a
        // position that still exists; an empty response empties the list.
        if (packages.size() > tPacks.size()){
            for (int i = packages.size() - 1; i >= tPacks.size(); i--){
                packages.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        PackageListRet ret = gson.fromJson(response, PackageListRet.class);
        List<Pack> tPacks = ret.getPackageList();

        // Read before the loop, so 10 rows plus 5 new ones notifies 5 inserts starting at position
        // 10.
        int startPos = packages.size();
        int addCount = tPacks.size();
        for (int i = 0; i < addCount; i++) {
            packages.add(tPacks.get(i));
        }

        adapter.notifyItemRangeInserted(startPos, addCount);
    }

}
