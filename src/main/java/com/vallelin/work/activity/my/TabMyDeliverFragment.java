/*
 * Shows the user's job deliveries in a pull-to-refresh list backed by an in-memory list. Incoming
 * JSON either replaces the list in place, position by position, or is appended to its end. Local
 * broadcasts from elsewhere in the app change single rows: one marks a delivery as just delivered,
 * the other removes it. The broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, so it lives longer than any single view. The inflated view is cached and reused
 * across view recreations.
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
import com.vallelin.work.model.Delivery;
import com.vallelin.work.model.DeliveryListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TabMyDeliverFragment extends BaseSwipeFragment {
    private View mFragmentView;

    /**
     * Backing rows for the list. The same list object is handed to MyDeliveryAdapter, and every
     * change below is followed by a matching notify call on mRecyclerAdapter.
     */
    private List<Delivery> mDeliveryList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The position defaults to -1 when the extra is missing, and the position >= 0 guards
            // then make such a broadcast a no-op.
            int position = intent.getIntExtra("position", -1);
            switch (intent.getAction()) {
                case "JOB_DELIVER":
                    if (position >= 0) {
                        // Marks the row with state 0 and stamps it with the current local time,
                        // formatted as e.g. "2000-01-31 08:05:09".
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        mDeliveryList.get(position).setState(0);
                        mDeliveryList.get(position).setCtime(df.format(new Date()));
                        mRecyclerAdapter.notifyItemChanged(position);
                    }
                    break;

                case "JOB_DELIVER_CANCEL":
                    if (position >= 0) {
                        // Removes by index, so later rows shift up one place, and
                        // notifyItemRemoved tells the adapter about that same shift.
                        mDeliveryList.remove(position);
                        mRecyclerAdapter.notifyItemRemoved(position);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here rather than in onCreateView, so broadcasts still reach the list while
        // the view is detached.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("JOB_DELIVER");
        filter.addAction("JOB_DELIVER_CANCEL");
        lbm.registerReceiver(mReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its adapter are built only once. Later calls reuse the cached view, and
        // mRecyclerAdapter keeps pointing at the same list.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);

            MySwipeRefreshLayout myRefreshLayout = mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.my_delivery_empty));

            MyRecyclerView myRecyclerView = mFragmentView.findViewById(R.id.recycler_list);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(),
                    new MyDeliveryAdapter(getActivity(), mDeliveryList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            // Puts 10dp of spacing between items, converted to pixels for the screen density.
            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            decoration.setIncludeTop(true);
            myRecyclerView.addItemDecoration(decoration);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.USER_DELIVERY);
        }
        // Runs on every onCreateView, including when the cached view is reused.
        super.init();

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the cached view from its old container so that a later onCreateView can return
        // it to a new parent; a view that still has a parent cannot be added to another.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mReceiver);
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        DeliveryListRet deliveryRet = gson.fromJson(jsonData, DeliveryListRet.class);
        List<Delivery> deliveryList = deliveryRet.getDeliveryList();

        // Reconciles the list in place. With 2 old rows and 4 new ones, rows 0 and 1 are compared
        // and rows 2 and 3 are inserted. With 5 old rows and 3 new ones, rows 0 to 2 are compared
        // and the trim below drops the rest.
        for (int i = 0; i < deliveryList.size(); i++) {
            Delivery delivery = deliveryList.get(i);
            if (i < mDeliveryList.size()) {
                Delivery oldDelivery = mDeliveryList.get(i);
                // Rows are matched only by key. A row whose key is unchanged keeps its old object,
                // even if its other fields differ in the new data.
                if (!oldDelivery.getKey().equals(delivery.getKey())) {
                    mDeliveryList.set(i, delivery);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mDeliveryList.add(i, delivery);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        int oldSize = mDeliveryList.size();
        int newSize = deliveryList.size();
        if (oldSize > newSize) {
            // Trims from the end downward, e.g. 5 rows down to 3 removes index 4 and then index 3,
            // so each index is still valid when it is removed.
            for (int i = oldSize - 1; i >= newSize; i--) {
                mDeliveryList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        DeliveryListRet deliveryRet = gson.fromJson(jsonData, DeliveryListRet.class);
        List<Delivery> deliveryList = deliveryRet.getDeliveryList();

        // Appends after the current rows. With 10 rows and 5 new ones, this reports the range
        // starting at 10 with 5 items.
        int positionStart = mDeliveryList.size();
        int itemCount = deliveryList.size();
        for (int i = 0; i < itemCount; i++) {
            mDeliveryList.add(deliveryList.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
