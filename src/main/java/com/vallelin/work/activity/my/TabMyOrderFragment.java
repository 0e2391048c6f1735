/*
 * Lists the user's orders in a pull-to-refresh list and keeps it in step with server JSON and with
 * a local "COMPANY_REMARK" broadcast. JSON either reconciles the whole list in place or appends a
 * page. A broadcast that names an order id sets remark to 1 on every matching row; one without an
 * id triggers init(). The receiver's lifetime spans onCreate to onDestroy, while the inflated view
 * is cached across view recreations.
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
import android.text.TextUtils;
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
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabMyOrderFragment extends BaseSwipeFragment {
    private View mFragmentView;

    /**
     * Backing rows, shared with MyOrderRemarkAdapter. Each mutation here is followed by a notify
     * call at the same index.
     */
    private List<Order> mOrderList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "COMPANY_REMARK":
                    // A missing or empty "ordid" falls through to init(); any other value is
                    // matched against each row's getOrdid().
                    String ordid = intent.getStringExtra("ordid");
                    if (!TextUtils.isEmpty(ordid)) {
                        for (int i = 0; i < mOrderList.size(); i++) {
                            // The loop does not stop at the first hit, so every row with this id
                            // gets remark 1 and is redrawn.
                            if (mOrderList.get(i).getOrdid().equals(ordid)) {
                                mOrderList.get(i).setRemark(1);
                                mRecyclerAdapter.notifyItemChanged(i);
                            }
                        }
                    } else {
                        init();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here so the receiver also works while the view is detached; onDestroy
        // unregisters it.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("COMPANY_REMARK");
        lbm.registerReceiver(mReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view only once; later calls return the cached view with the same adapter and
        // list.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);

            MySwipeRefreshLayout myRefreshLayout = mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.my_order_empty));

            MyRecyclerView myRecyclerView = mFragmentView.findViewById(R.id.recycler_list);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Rows are drawn by MyOrderRemarkAdapter, the same inner adapter the remark tab uses.
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(),
                    new MyOrderRemarkAdapter(getActivity(), mOrderList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            decoration.setIncludeTop(true);
            myRecyclerView.addItemDecoration(decoration);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.USER_ORDER);
        }
        // Runs each time the view is created, cached or not.
        super.init();

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the cached view from its previous parent so it can be attached again next time.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mReceiver);
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(jsonData, OrderListRet.class);
        List<Order> orderList = orderListRet.getOrderList();

        // Compares rows with equals at each shared index and replaces only those that differ. New
        // rows past the old end are appended at index i, which equals the current size.
        for (int i = 0; i < orderList.size(); i++) {
            Order order = orderList.get(i);
            if (i < mOrderList.size()) {
                Order oldOrder = mOrderList.get(i);
                if (!oldOrder.equals(order)) {
                    mOrderList.set(i, order);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mOrderList.add(i, order);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // After the first loop the list is at least newSize long. Any excess, e.g. 6 rows down to
        // 4, is removed from the end down (indices 5, 4).
        int oldSize = mOrderList.size();
        int newSize = orderList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mOrderList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        OrderListRet orderListRet = gson.fromJson(jsonData, OrderListRet.class);
        List<Order> orderList = orderListRet.getOrderList();

        // Appends after the existing rows, e.g. 8 existing plus 3 new reports an insert of 3 items
        // at position 8.
        int positionStart = mOrderList.size();
        int itemCount = orderList.size();
        for (int i = 0; i < itemCount; i++) {
            mOrderList.add(orderList.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

}
