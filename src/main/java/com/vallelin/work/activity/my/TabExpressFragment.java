/*
 * Shows the user's packages as a refreshable list built on BaseSwipeFragment. The base class is
 * given the layout, the list, the package API and its query string, and is then started with init.
 * The overrides initRecyclerView and addRecyclerView parse result JSON: the first reconciles the
 * whole list by position, the second appends a page. Both edit the list that PackageInfoAdapter
 * holds by reference and send the matching notify calls.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Pack;
import com.vallelin.work.model.PackageListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabExpressFragment extends BaseSwipeFragment {
    private List<Pack> mPackageList = new ArrayList<>();
    private PackageInfoAdapter mAdapter;
    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in mFragmentView; later onCreateView calls return the
        // same view with its list and adapter intact.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);

            MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            refreshLayout.setEmptyStr(getString(R.string.express_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.recycler_list);
            mAdapter = new PackageInfoAdapter(getActivity(), mPackageList);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(mAdapter);
            super.setRefreshAndMore(refreshLayout, recyclerView);

            SharePreferenceUtil spUtil = SharePreferenceUtil.getInstance(getActivity(), "user");
            // The query asks for type 1 packages for the mobile number stored in the "user"
            // preferences.
            setUrlArg("type=1&mobile=" + spUtil.getMobile());
            super.setUrlApi(ApiConf.USER_PACKAGE);

            // Adds 10 dp, converted to pixels, of spacing through the item decoration.
            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            decoration.setIncludeTop(true);
            recyclerView.addItemDecoration(decoration);

            init();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept view from its old container, since a view can have only one parent, so
        // the next onCreateView can return it.
        if (mFragmentView != null) {
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void initRecyclerView(String result) {
        Gson gson = new Gson();
        PackageListRet packageListRet = gson.fromJson(result, PackageListRet.class);

        List<Pack> newList = packageListRet.getPackageList();
        for (int i = 0; i < newList.size(); i++) {
            Pack newPack = newList.get(i);
            if  (i >= mPackageList.size()) {
                mPackageList.add(i, newPack);
                mAdapter.notifyItemInserted(i);
            } else {
                Pack pack = mPackageList.get(i);
                if (!pack.equals(newPack)) {
                    mPackageList.set(i, newPack);
                    mAdapter.notifyItemChanged(i);
                }
            }
        }

        int oldSize = mPackageList.size();
        int newSize = newList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mPackageList.remove(i);
                mAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void addRecyclerView(String result) {
        Gson gson = new Gson();
        PackageListRet packageListRet = gson.fromJson(result, PackageListRet.class);

        List<Pack> newList = packageListRet.getPackageList();
        int positionStart = mPackageList.size();
        int itemCount = newList.size();
        for (int i = 0; i < itemCount; i++) {
            mPackageList.add(newList.get(i));
        }
        mAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
