/*
 * Shows the recommended job ranking as a swipe-to-refresh list of Order items, drawn by
 * TabRankAdapter inside a MyRecyclerViewAdapter wrapper. onCreateView builds the view once and
 * sets up the BaseSwipeFragment base with the JOB_RANK endpoint, the argument type=recommend and a
 * count of 15, then calls init. The two overridden hooks each take a raw JSON response.
 * initRecyclerView reconciles a fresh first page with the current rows, and addRecyclerView
 * appends a further page. Both edit mRecommendList in place and notify the wrapper.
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

public class TabRecommendFragment extends BaseSwipeFragment {
    private View mFragmentView = null;
    /**
     * The same list instance is read by TabRankAdapter, so it must only be edited, never
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<Order> mRecommendList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached on the fragment, so setup and init run only on the first
        // onCreateView; later calls return the same view.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler2, null);
            MySwipeRefreshLayout myRefreshLayout =
                    (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.rank_recommend_empty));
            MyRecyclerView myRecyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.recycler_list);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(),
                    new TabRankAdapter(getActivity(), mRecommendList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.JOB_RANK);
            super.setUrlArg("type=recommend");
            super.setNum(15);
            init();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A View can have only one parent, so the cached view is detached here so that the next
        // onCreateView can hand it to a new container.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void initRecyclerView(String response) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(response, OrderListRet.class);
        List<Order> newList = orderListRet.getOrderList();

        // Compares position by position: equal items are left alone, differing ones are replaced
        // in place, and positions past the old end are appended. For example, with old size 2 and
        // new size 4, positions 0 and 1 are compared and 2 and 3 are inserted.
        for (int i = 0; i < newList.size(); i ++) {
            Order newItem = newList.get(i);
            if (i < mRecommendList.size()) {
                Order oldItem = mRecommendList.get(i);
                if (! oldItem.equals(newItem)) {
                    mRecommendList.set(i, newItem);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mRecommendList.add(i, newItem);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // oldSize is read after the loop, so it is the larger of the two sizes. With old 5 and new
        // 3 it is 5, and positions 4 then 3 are removed, working from the end so lower indices
        // stay valid.
        int oldSize = mRecommendList.size();
        int newSize = newList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i --) {
                mRecommendList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void addRecyclerView(String response) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(response, OrderListRet.class);
        List<Order> list = orderListRet.getOrderList();
        // The start position is captured before appending. With 15 rows shown and 15 new ones, the
        // range notified is start 15, count 15.
        int positionStart = mRecommendList.size();
        int itemCount = list.size();
        for (int i = 0; i < itemCount; i ++) {
            mRecommendList.add(list.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
