/*
 * Shows the "subsidy" ranking of orders in a paged, pull-to-refresh list on top of
 * BaseListFragment. onCreateView runs its setup once. It shares orders with an OrderAdapter inside
 * a HeaderFooterAdapter, sets the rank path, type=subsidy and 15 items per page, then calls
 * reload(). JSON results go to onDataReceived, which reconciles orders with the new list by
 * position, or to onMoreDataReceived, which appends to it. The wrapping adapter is notified after
 * each edit to keep the rows in step.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderListRet;

import java.util.ArrayList;
import java.util.List;

public class JobRankSubsidyFragment extends BaseListFragment {

    /**
     * Kept after onDestroyView, so recreating the view returns it as is, with no new request.
     */
    private View rootView;
    private HeaderFooterAdapter adapter;
    private List<Order> orders = new ArrayList<Order>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler2, null);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.rank_subsidy_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The orders list is shared, not copied, with OrderAdapter, so edits here are what it
            // binds.
            adapter = new HeaderFooterAdapter(getActivity(), new OrderAdapter(getActivity(), orders));
            recyclerView.setAdapter(adapter);
            super.bindViews(swipeRefreshLayout, recyclerView);
            super.setUrl("/job/rank.php");
            super.setParams("type=" + "subsidy");
            super.setPageSize(15);
            reload();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The kept view has to leave its previous parent before it can be attached again on the
        // next onCreateView.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String jsonStr) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(jsonStr, OrderListRet.class);
        List<Order> list = orderListRet.getOrderList();
        for (int i = 0; i < list.size(); i++) {
            Order order = list.get(i);
            if (i < orders.size()) {
                if (!orders.get(i).equals(order)) {
                    orders.set(i, order);
                    adapter.notifyItemChanged(i);
                }
            }else{
                // i equals the current size on this branch, so the item goes to the end.
                orders.add(i, order);
                adapter.notifyItemInserted(i);
            }
        }
        // Taken after the merge, so oldSize is at least newSize.
        int oldSize = orders.size();
        int newSize = list.size();
        if (oldSize > newSize) {
            // Going downward means each removal leaves lower indices untouched.
            for (int i = oldSize - 1; i >= newSize; i--) {
                orders.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String jsonStr) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(jsonStr, OrderListRet.class);
        List<Order> list = orderListRet.getOrderList();
        int oldSize = orders.size();
        int newSize = list.size();
        for (int i = 0; i < newSize; i++) {
            Order order = list.get(i);
            orders.add(order);
        }
        adapter.notifyItemRangeInserted(oldSize, newSize);
    }
}
