/*
 * Shows the subsidy job ranking as a swipe-to-refresh list of Order items, drawn by TabRankAdapter
 * inside a MyRecyclerViewAdapter wrapper. The first onCreateView builds the view and gives the
 * BaseSwipeFragment base the JOB_RANK endpoint, the argument type=subsidy and a count of 15, then
 * calls init. initRecyclerView and addRecyclerView each parse a JSON response into an
 * OrderListRet. The first reconciles it with the rows on screen, and the second appends it. Both
 * work on mSubsidyList in place and report each change to the wrapper.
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
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderListRet;

import java.util.ArrayList;
import java.util.List;

public class TabSubsidyFragment extends BaseSwipeFragment {
    private View mFragmentView = null;
    /**
     * Passed by reference to TabRankAdapter, so it is edited in place and never replaced; a new
     * list would leave the adapter bound to the old one.
     */
    private List<Order> mSubsidyList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view survives view destruction on the fragment, so setup and init happen only once
        // per fragment instance.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler2, null);
            MySwipeRefreshLayout myRefreshLayout =
                    (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.rank_subsidy_empty));
            MyRecyclerView myRecyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.recycler_list);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(),
                    new TabRankAdapter(getActivity(), mSubsidyList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.JOB_RANK);
            super.setUrlArg("type=subsidy");
            super.setNum(15);
            init();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached view is removed from its old parent, because adding a view that still has a
        // parent to a new container would fail.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void initRecyclerView(String response) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(response, OrderListRet.class);
        List<Order> newList = orderListRet.getOrderList();

        // Items at the same position are compared with equals: changed ones are set and reported
        // with notifyItemChanged, and extra new items are appended. For example, with old size 1
        // and new size 3, position 0 is compared and positions 1 and 2 are inserted.
        for (int i = 0; i < newList.size(); i ++) {
            Order newItem = newList.get(i);
            if (i < mSubsidyList.size()) {
                Order oldItem = mSubsidyList.get(i);
                if (! oldItem.equals(newItem)) {
                    mSubsidyList.set(i, newItem);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mSubsidyList.add(i, newItem);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // Measured after the loop, oldSize is the larger of the two sizes. With old 4 and new 1,
        // positions 3, 2 and 1 are removed in that order, last first, so each index is still valid
        // when it is removed.
        int oldSize = mSubsidyList.size();
        int newSize = newList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i --) {
                mSubsidyList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void addRecyclerView(String response) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(response, OrderListRet.class);
        List<Order> list = orderListRet.getOrderList();
        // Recorded before the loop. With 30 rows present and 15 added, notifyItemRangeInserted
        // gets start 30 and count 15.
        int positionStart = mSubsidyList.size();
        int itemCount = list.size();
        for (int i = 0; i < itemCount; i ++) {
            mSubsidyList.add(list.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
