/*
 * Shows the user's interview orders in a pull-to-refresh list. The first page comes back through
 * onDataReceived, which patches the shared orders list entry by entry. onMoreDataReceived appends
 * further pages. Local broadcasts remove or update single entries between loads. The inflated view
 * is cached across view destruction, while the receiver lives from onCreate to onDestroy. Because
 * of that, orders and adapter stay in step even while the view is gone.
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

public class InterviewFragment extends BaseListFragment {

    /**
     * This same list instance is handed to OrderAdapter, so every change here must be followed by
     * a notify call on adapter for the screen to match.
     */
    private List<Order> orders = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    /**
     * Kept after onDestroyView so the next onCreateView reuses the same view tree, adapter and
     * scroll state instead of inflating again.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册广播接收器
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ORDER_INTERVIEW_RESULT");
        intentFilter.addAction("ORDER_LOTTERY_COMPLETE");
        // Registered in onCreate and unregistered in onDestroy, not tied to the view, so
        // broadcasts that arrive while the view is destroyed still update orders.
        localBroadcastManager.registerReceiver(interviewReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, adapter and URL are set up only on the first call; later calls fall through and
        // only trigger the reload below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setEmptyStr(getString(R.string.my_interview_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            OrderAdapter orderAdapter = new OrderAdapter(getActivity(), orders);
            orderAdapter.setShowInterviewOnly(true);
            adapter = new HeaderFooterAdapter(getActivity(), orderAdapter);
            recyclerView.setAdapter(adapter);
            // 为recyclerView添加分割线
            int px = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration decoration = new SpaceItemDecoration(px);
            decoration.setIncludeTop(true);
            recyclerView.addItemDecoration(decoration);

            super.bindViews(swipeRefresh, recyclerView);
            // A relative endpoint path handed to the base class, which owns the loading that ends
            // in onDataReceived or onMoreDataReceived.
            super.setUrl("/user/order_interview.php");
        }
        // 每次创建视图都刷新数据
        super.reload();
        return rootView;
    }

    // 从父布局中移除rootView
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached rootView must be detached from its old parent, because Android refuses to add
        // a view that already has a parent when it is returned again.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        localBroadcastManager.unregisterReceiver(interviewReceiver);
    }

    // 接收更新单条面试工单的广播
    private BroadcastReceiver interviewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // A missing or empty ordid means the sender did not name one order, so the
                // interview-result case falls back to reloading the whole list.
                String ordid = intent.getStringExtra("ordid");
                boolean isOrdidEmpty = TextUtils.isEmpty(ordid);
                switch (intent.getAction()) {
                    case "ORDER_INTERVIEW_RESULT":
                        if (!isOrdidEmpty) {
                            for (int i = 0; i < orders.size(); i++) {
                                // Only the first match is removed, and the break is required
                                // because removal shifts every later index down by one.
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    orders.remove(i);
                                    // 移除条目
                                    adapter.notifyItemRemoved(i);
                                    break;
                                }
                            }
                            // swipeRefresh here is the field inherited from the base class, not
                            // the local declared in onCreateView; it shows the empty state once
                            // the last order is gone.
                            if (swipeRefresh != null && orders.size() == 0) {
                                swipeRefresh.showEmpty();
                            }
                        } else {
                            // 全部更新
                            reload();
                        }
                        break;
                    case "ORDER_LOTTERY_COMPLETE":
                        if (!isOrdidEmpty) {
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    // There is no break, so every entry with this ordid is
                                    // cleared; changing a flag does not shift indices, so
                                    // continuing the loop is harmless.
                                    orders.get(i).setLottery(false);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    // 数据加载完成
    @Override
    public void onDataReceived(String response) {
        List<Order> newOrders = new Gson().fromJson(response, OrderListRet.class).getOrderList();
        // An empty first page sends ORDER_INTERVIEW_NONE to local listeners before the list is
        // emptied below.
        if (newOrders.size() == 0) {
            // 没有面试工单时发送广播
            Intent intent = new Intent();
            intent.setAction("ORDER_INTERVIEW_NONE");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.sendBroadcast(intent);
        }

        // 处理新数据
        for (int i = 0; i < newOrders.size(); i++) {
            Order newOrder = newOrders.get(i);
            // Compares position by position. For example, with 2 old and 4 new orders, indices 0
            // and 1 are replaced only if equals() differs, while 2 and 3 are inserted.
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
            // Removal runs from the end so each removed index stays valid and matches the position
            // given to notifyItemRemoved.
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
        // New items go after the existing ones. With 20 loaded and 10 received, positionStart is
        // 20 and itemCount is 10; an empty page notifies a range of 0.
        int itemCount = newOrders.size();
        // 新添条目
        for (int i = 0; i < itemCount; i++) {
            Order newOrder = newOrders.get(i);
            orders.add(newOrder);
        }
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
