/*
 * Lists orders that are waiting for a company remark, loaded from /user/order_remark.php into a
 * pull-to-refresh list with all order actions hidden. A COMPANY_REMARK broadcast removes the
 * remarked order, or reloads everything when no ordid is given. Page merging, the view cache and
 * the receiver lifetime follow the same pattern as the other order lists. orders stays shared with
 * the wrapped OrderAdapter.
 */
package com.vallelin.work.activity.my;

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

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class OrderRemarkFragment extends BaseListFragment {

    /**
     * The same list object is given to OrderAdapter, so it must only change together with a notify
     * call on adapter.
     */
    private List<Order> orders = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册广播接收器
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COMPANY_REMARK");
        // Only COMPANY_REMARK is registered, so the switch in remarkReceiver has a single case.
        localBroadcastManager.registerReceiver(remarkReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // First call builds the views and adapter; later calls reuse rootView and only reload.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setEmptyStr(getString(R.string.my_order_remark_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            OrderAdapter orderAdapter = new OrderAdapter(getActivity(), orders);
            // Tells OrderAdapter to hide all actions for rows in this list.
            orderAdapter.setHideAllActions(true);
            adapter = new HeaderFooterAdapter(getActivity(), orderAdapter);
            recyclerView.setAdapter(adapter);
            // 为recyclerView添加分割线
            int px = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration decoration = new SpaceItemDecoration(px);
            decoration.setIncludeTop(true);
            recyclerView.addItemDecoration(decoration);

            super.bindViews(swipeRefresh, recyclerView);
            super.setUrl("/user/order_remark.php");
        }
        // 每次创建视图都刷新数据
        super.reload();
        return rootView;
    }

    // 从父布局中移除rootView
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the cached view from its old parent so it can be attached again on the next
        // onCreateView.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        localBroadcastManager.unregisterReceiver(remarkReceiver);
    }

    // 接收更新单条评价工单的广播
    private BroadcastReceiver remarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "COMPANY_REMARK":
                        // With a non-empty ordid only the first matching order is removed;
                        // otherwise the whole list reloads.
                        String ordid = intent.getStringExtra("ordid");
                        if (!TextUtils.isEmpty(ordid)) {
                            for (int i = 0; i < orders.size(); i++) {
                                // The break matters: after remove(i) the next entry moves into
                                // index i, so continuing the loop would skip it.
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    orders.remove(i);
                                    // 移除条目
                                    adapter.notifyItemRemoved(i);
                                    break;
                                }
                            }
                            // Uses the swipeRefresh field inherited from the base class; the empty
                            // text set in onCreateView shows once the last order is gone.
                            if (swipeRefresh != null && orders.size() == 0) {
                                swipeRefresh.showEmpty();
                            }
                        } else {
                            // 全部更新
                            reload();
                        }
                        break;
                }
            }
        }
    };

    // 数据加载完成
    @Override
    public void onDataReceived(String response) {
        // Merges the first page into orders in place, so only changed, added or removed positions
        // are notified.
        List<Order> newOrders = new Gson().fromJson(response, OrderListRet.class).getOrderList();

        // 处理新数据
        for (int i = 0; i < newOrders.size(); i++) {
            Order newOrder = newOrders.get(i);
            if (i < orders.size()) {
                // 已存在条目
                if (!orders.get(i).equals(newOrder)) {
                    orders.set(i, newOrder);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // 新添条目
                orders.add(i, newOrder);
                adapter.notifyItemInserted(i);
            }
        }
        // 删除多余条目
        int oldSize = orders.size();
        int newSize = newOrders.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                orders.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    // 上拉加载的数据加载完成
    @Override
    public void onMoreDataReceived(String response) {
        List<Order> newOrders = new Gson().fromJson(response, OrderListRet.class).getOrderList();

        // 处理新数据
        int positionStart = orders.size();
        // New items start at the old end. With 8 loaded and 4 received, positionStart is 8 and
        // itemCount is 4.
        int itemCount = newOrders.size();
        // 新添条目
        for (int i = 0; i < itemCount; i++) {
            Order newOrder = newOrders.get(i);
            orders.add(newOrder);
        }
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
