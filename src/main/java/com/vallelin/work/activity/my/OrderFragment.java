/*
 * Shows all of the user's orders in a pull-to-refresh list that loads from /user/order.php. The
 * first page is merged into the shared orders list in onDataReceived, and later pages are
 * appended. Eight local broadcast actions patch single orders in place, and some fall back to a
 * full reload. The inflated view is cached across view destruction, and the receiver is registered
 * in onCreate and removed in onDestroy. That keeps orders and the adapter current while no view
 * exists.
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
import com.vallelin.work.model.Apply;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseListFragment {

    /**
     * Shared by reference with the wrapped OrderAdapter; each mutation below is paired with a
     * notify call on adapter.
     */
    private List<Order> orders = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    /**
     * Survives onDestroyView so later onCreateView calls return the same view tree and adapter.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册广播接收器
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        // Eight actions are handled; any other action reaching onReceive falls to the default
        // branch and is ignored.
        intentFilter.addAction("COMPANY_REMARK");
        intentFilter.addAction("ORDER_INTERVIEW_RESULT");
        intentFilter.addAction("SUBSIDY_APPLY");
        intentFilter.addAction("BALANCE_APPLY");
        intentFilter.addAction("PUNCH");
        intentFilter.addAction("PUNCH_CANCEL");
        intentFilter.addAction("ORDER_WORK_CARD_COMPLETE");
        intentFilter.addAction("ORDER_LOTTERY_COMPLETE");
        localBroadcastManager.registerReceiver(orderReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            // Views and adapter are built once; when rootView is reused, only the reload below
            // runs.
            swipeRefresh.setEmptyStr(getString(R.string.my_order_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new HeaderFooterAdapter(getActivity(), new OrderAdapter(getActivity(), orders));
            recyclerView.setAdapter(adapter);
            // 为recyclerView添加分割线
            int px = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration decoration = new SpaceItemDecoration(px);
            decoration.setIncludeTop(true);
            recyclerView.addItemDecoration(decoration);

            super.bindViews(swipeRefresh, recyclerView);
            super.setUrl("/user/order.php");
        }
        // 每次创建视图都刷新数据
        super.reload();
        return rootView;
    }

    // 从父布局中移除rootView
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its previous parent so it can be returned again from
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
        localBroadcastManager.unregisterReceiver(orderReceiver);
    }

    // 接收更新单条和全部工单的广播
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String ordid = intent.getStringExtra("ordid");
                // Computed once for all cases. Null and empty are treated the same, and for most
                // cases that means a full reload.
                boolean isOrdidEmpty = TextUtils.isEmpty(ordid);
                switch (intent.getAction()) {
                    case "COMPANY_REMARK":
                        if (!isOrdidEmpty) {
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    // Sets remark to 1 on every order with this ordid; the entry
                                    // stays in this list and is only rebound.
                                    orders.get(i).setRemark(1);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        } else {
                            // 全部更新
                            reload();
                        }
                        break;
                    case "ORDER_INTERVIEW_RESULT":
                        int state = intent.getIntExtra("state", 0);
                        String statestr = intent.getStringExtra("statestr");
                        // An in-place update needs both an ordid and state 3 or above. A missing
                        // state extra defaults to 0, so it goes to reload, as does any lower
                        // state.
                        if (!isOrdidEmpty && state >= 3) {
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    orders.get(i).setState(state);
                                    orders.get(i).setStatestr(statestr);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        } else {
                            // 全部更新
                            reload();
                        }
                        break;
                    case "SUBSIDY_APPLY":
                        if (!isOrdidEmpty) {
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    // Read inside the loop for each match; if the extra is absent,
                                    // getSerializableExtra gives null and that null is stored.
                                    Apply applyInfo = (Apply) intent.getSerializableExtra("applyInfo");
                                    orders.get(i).setApplyInfo1(applyInfo);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                        break;
                    case "BALANCE_APPLY":
                        if (!isOrdidEmpty) {
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    Apply applyInfo = (Apply) intent.getSerializableExtra("applyInfo");
                                    // Same lookup as the subsidy case, but the Apply value is
                                    // stored through setApplyInfo4 instead of setApplyInfo1.
                                    orders.get(i).setApplyInfo4(applyInfo);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                        break;
                    // 打卡和取消打卡触发
                    case "PUNCH":
                    // Both punch actions ignore ordid and leave orders unchanged; they only rebind
                    // adapter position 0.
                    case "PUNCH_CANCEL":
                        // 刷新第一条
                        adapter.notifyItemChanged(0);
                        break;
                    // 完成工卡后触发
                    case "ORDER_WORK_CARD_COMPLETE":
                        // A photoid of 0, which is also the default when the extra is missing,
                        // sends this case to a full reload even when ordid is present.
                        int wophotoid = intent.getIntExtra("photoid", 0);
                        String wophotourl = intent.getStringExtra("photourl");
                        if (!isOrdidEmpty && wophotoid > 0) {
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    orders.get(i).setWophotoid(wophotoid);
                                    orders.get(i).setWophotourl(wophotourl);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        } else {
                            // 全部更新
                            reload();
                        }
                        break;
                    case "ORDER_LOTTERY_COMPLETE":
                        if (!isOrdidEmpty) {
                            for (int i = 0; i < orders.size(); i++) {
                                // No break, so every entry with this ordid has its lottery flag
                                // cleared and is rebound.
                                if (orders.get(i).getOrdid().equals(ordid)) {
                                    orders.get(i).setLottery(false);
                                    // 更新
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // 数据加载完成
    @Override
    public void onDataReceived(String response) {
        // Unlike the interview list, an empty result here sends no broadcast; it simply empties
        // the list through the removal pass below.
        List<Order> newOrders = new Gson().fromJson(response, OrderListRet.class).getOrderList();

        // 处理新数据
        for (int i = 0; i < newOrders.size(); i++) {
            Order newOrder = newOrders.get(i);
            // Existing positions are replaced only when equals() reports a difference, which
            // avoids rebinding unchanged rows.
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
            // Walks downward so every removed index is still valid; for 6 old and 4 new, indices 5
            // and then 4 go.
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
        // Appends after the current items. For 15 loaded and 5 more, the range starts at 15 with
        // count 5.
        int itemCount = newOrders.size();
        // 新添条目
        for (int i = 0; i < itemCount; i++) {
            Order newOrder = newOrders.get(i);
            orders.add(newOrder);
        }
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
