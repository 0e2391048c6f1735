/*
 * Shows the user's company remarks in a swipe-to-refresh list whose paging and loading are handled
 * by BaseSwipeFragment. This class supplies the layout, the adapter and the ApiConf.USER_REMARK
 * endpoint. It parses the JSON passed to initRecyclerView and addRecyclerView with Gson into
 * mRemarkList. initRecyclerView reconciles the list in place and addRecyclerView appends a page. A
 * local "COMPANY_REMARK" broadcast calls init() again so another screen can force a reload. The
 * receiver lives from onCreate to onDestroy.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.CompanyRemarkListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabMyRemarkFragment extends BaseSwipeFragment {
    private View mFragmentView;

    private MyRecyclerViewAdapter mRecyclerAdapter;

    /**
     * Passed by reference into MyRemarkAdapter and never reassigned here, so every edit must be
     * done in place and followed by a notify call on mRecyclerAdapter.
     */
    private List<CompanyRemark> mRemarkList = new ArrayList<>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the action added to the filter in onCreate can arrive, so this single case
            // covers every delivered intent.
            switch (intent.getAction()) {
                case "COMPANY_REMARK": {
                    init();
                    break;
                }
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate rather than onCreateView, so broadcasts are still handled while
        // the view is torn down; the unregister in onDestroy pairs with it.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COMPANY_REMARK");

        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view destruction, so the adapter, layout manager and
        // item decoration are set up once and the decoration is not stacked again when the
        // fragment returns.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.my_remark_empty));
            MyRecyclerView myRecyclerView = (MyRecyclerView)mFragmentView.findViewById(R.id.recycler_list);

            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The wrapper adapter is the one attached to the RecyclerView, so all notifications
            // below go through mRecyclerAdapter rather than the inner MyRemarkAdapter.
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(), new MyRemarkAdapter(getActivity(), mRemarkList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            // 10 dp converted to pixels, applied as spacing between rows and, via setIncludeTop,
            // above the first row too.
            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            decoration.setIncludeTop(true);
            myRecyclerView.addItemDecoration(decoration);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.USER_REMARK);
        }

        // Runs on every onCreateView, including when the cached view is reused, so the list is
        // reloaded each time the view comes back.
        init();

        return mFragmentView;
    }

    public void onDestroyView() {
        super.onDestroyView();

        // The cached view is detached from its old container so the next onCreateView can hand it
        // to a new one, since a View may have only one parent.
        if(mFragmentView != null)
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
    }

    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        CompanyRemarkListRet listRet = gson.fromJson(jsonData, CompanyRemarkListRet.class);
        List<CompanyRemark> newList = listRet.getRemarkList();
        // Update the list in place so only changed positions are notified
        for (int i=0; i<newList.size(); i++) {
            CompanyRemark newItem = newList.get(i);
            if (i < mRemarkList.size()) {
                CompanyRemark oldItem = mRemarkList.get(i);
                // Positions whose item is equal by CompanyRemark.equals are left untouched, so
                // their rows are not rebound.
                if (!oldItem.equals(newItem)) {
                    mRemarkList.set(i, newItem);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                // Here i always equals the current size, so this appends; e.g. 3 old items and 5
                // new ones compare positions 0 to 2 and insert at 3 and 4.
                mRemarkList.add(i, newItem);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // Taken after the loop, so this is the larger of the old and new lengths; e.g. 5 old and 2
        // new leaves 5 here and removes positions 4, 3 and 2.
        int oldSize = mRemarkList.size();
        int newSize = newList.size();

        if (oldSize > newSize) {
            // Removing from the end keeps each removed index equal to the adapter position being
            // notified.
            for (int j=oldSize-1; j>=newSize; j--) {
                mRemarkList.remove(j);
                mRecyclerAdapter.notifyItemRemoved(j);
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        CompanyRemarkListRet listRet = gson.fromJson(jsonData, CompanyRemarkListRet.class);
        List<CompanyRemark> list = listRet.getRemarkList();

        // Captured before appending; e.g. 20 rows plus a page of 10 notifies a range starting at
        // 20 with count 10, and an empty page notifies a count of 0.
        int positionStart = mRemarkList.size();
        int itemCount = list.size();
        for (int i=0; i<itemCount; i++) {
            mRemarkList.add(list.get(i));
        }

        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
