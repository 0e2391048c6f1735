package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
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
import com.vallelin.work.model.OOOrder;
import com.vallelin.work.model.OOOrderListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Order list from /user/oo_order_list.php. An optional query argument filters it, and a tip
 * argument replaces the empty message.
 */
public class OoOrderListFragment extends BaseListFragment {
    private View rootView;
    private HeaderFooterAdapter adapter;
    private List<OOOrder> orders = new ArrayList<OOOrder>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("OO_ORDER_PAY");
        intentFilter.addAction("OO_ORDER_EXPAY");
        intentFilter.addAction("OO_ORDER_LOTTERY_COMPLETE");
        // Stays registered from onCreate to onDestroy, so payment and lottery broadcasts reach the
        // list even without a view.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                .registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are built once. Unlike the other lists, reload runs only here, so a reused view is
        // updated through broadcasts rather than reloaded.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            MyRecyclerView mRecyclerView = (MyRecyclerView)rootView.findViewById(R.id.recycler_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new HeaderFooterAdapter(getActivity(), new OoOrderAdapter(getActivity(), orders));
            mRecyclerView.setAdapter(adapter);

            super.bindViews(swipeRefreshLayout, mRecyclerView);
            super.setUrl("/user/oo_order_list.php");
            // Pages hold 15 rows.
            super.setPageSize(15);

            // Uses 10dp spacing, where the other lists use 5dp.
            int top = DensityUtil.dip2px(MyApplication.getAppContext(), 10.0F);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(top);
            spaceItemDecoration.setIncludeTop(true);
            mRecyclerView.addItemDecoration(spaceItemDecoration);

            String emptyTip = getString(R.string.my_oo_order_empty);
            // When arguments are present, both query and tip are read from them, and the tip
            // replaces the default empty message.
            if (getArguments() != null) {
                String query = getArguments().getString("query");
                // The query is URL-encoded so characters such as & or spaces do not break the
                // parameter string.
                super.setParams("query=" + URLEncoder.encode(query));
                emptyTip = getArguments().getString("tip");
            }
            swipeRefreshLayout.setEmptyStr(emptyTip);

            reload();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            switch (intent.getAction()) {
                case "OO_ORDER_PAY":
                case "OO_ORDER_EXPAY":
                // All three order events trigger the same refresh.
                case "OO_ORDER_LOTTERY_COMPLETE":
                    refresh();
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String responseString) {
        Gson gson = new Gson();
        OOOrderListRet oOrderListRet = gson.fromJson(responseString, OOOrderListRet.class);
        List<OOOrder> mdOrders = oOrderListRet.getOrderList();

        // Merge the fresh list into the current one, notifying only changed rows
        for (int i = 0; i < mdOrders.size(); i++) {
            OOOrder mOrder = mdOrders.get(i);
            // Rows are merged by position, so only rows that are not equal are redrawn, and extra
            // fresh rows are inserted at the end.
            if (i < orders.size()) {
                if (!orders.get(i).equals(mOrder)) {
                    orders.set(i, mOrder);
                    adapter.notifyItemChanged(i);
                }
            } else {
                orders.add(i, mOrder);
                adapter.notifyItemInserted(i);
            }
        }

        int localSize = orders.size();
        int remoteSize = mdOrders.size();
        if (localSize > remoteSize) {
            // Removes from the end so earlier indexes remain valid as each row is reported
            // removed.
            for (int k = localSize - 1; k >= remoteSize; k--) {
                orders.remove(k);
                adapter.notifyItemRemoved(k);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String responseString) {
        Gson gson = new Gson();
        OOOrderListRet oOrderListRet = gson.fromJson(responseString, OOOrderListRet.class);
        List<OOOrder> mdOrders = oOrderListRet.getOrderList();

        // Taken before addAll so the range starts at the first appended row. For example, 30 rows
        // plus 15 fetched gives (30, 15).
        int localSize = orders.size();
        int remoteSize = mdOrders.size();
        orders.addAll(mdOrders);
        adapter.notifyItemRangeInserted(localSize, remoteSize);
    }
}
