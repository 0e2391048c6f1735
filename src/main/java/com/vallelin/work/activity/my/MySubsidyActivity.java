/*
 * Shows the user's subsidy orders in a pull-to-refresh list backed by MySubsidyAdapter, which is
 * wrapped in MyRecyclerViewAdapter. onCreate hands the refresh layout, the list and the
 * USER_SUBSIDY endpoint to BaseSwipeActivity, turns off load-more, and calls init(). The
 * initRecyclerView and addRecyclerView overrides turn a response string into orders. The first
 * merges them into the current list in place, and the second appends them. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, keeps rows in step with apply
 * and punch actions taken elsewhere.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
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

public class MySubsidyActivity extends BaseSwipeActivity {

    /**
     * The same list instance is given to MySubsidyAdapter. The activity changes it here and
     * announces each change through mRecyclerAdapter, so the list and the notifications must stay
     * in step.
     */
    private List<Order> mOrderList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(getString(R.string.my_subsidy));

        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.my_subsidy_empty));

        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, new MySubsidyAdapter(this, mOrderList));
        myRecyclerView.setAdapter(mRecyclerAdapter);

        // Adds 10dp of spacing between rows, and above the first row as well.
        int space = DisplayUtil.dip2px(this, 10);
        SpaceItemDecoration decoration = new SpaceItemDecoration(space);
        decoration.setIncludeTop(true);
        myRecyclerView.addItemDecoration(decoration);

        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
        super.setUrlApi(ApiConf.USER_SUBSIDY);
        // Load-more is turned off, so only refreshes fill the list.
        super.setLoadMoreFlag(false);

        init();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MySubsidyActivity.this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SUBSIDY_APPLY");
        intentFilter.addAction("PUNCH");
        intentFilter.addAction("PUNCH_CANCEL");
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MySubsidyActivity.this);
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * SUBSIDY_APPLY marks matching orders as applied. The punch actions redraw only the first row,
     * because MySubsidyAdapter shows punch state only at position 0.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SUBSIDY_APPLY":
                    String ordid = intent.getStringExtra("ordid");
                    if (!TextUtils.isEmpty(ordid)) {
                        for (int i=0; i<mOrderList.size(); i++) {
                            // Every order with a matching id is updated, not just the first one.
                            // getOrdid() must not be null for any order in the list.
                            if (mOrderList.get(i).getOrdid().equals(ordid)) {
                                mOrderList.get(i).setApply(1);

                                mRecyclerAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "PUNCH":
                    mRecyclerAdapter.notifyItemChanged(0);
                    break;
                case "PUNCH_CANCEL":
                    mRecyclerAdapter.notifyItemChanged(0);
                    break;
            }
        }
    };

    @Override
    public void initRecyclerView(String response) {
        Gson mGson = new Gson();
        // The list is updated in place by comparing the old and new orders position by position
        // with equals. An old list of 3 and a new list of 2 compares indices 0 and 1, then removes
        // index 2. An old list of 1 and a new list of 3 compares index 0, then inserts indices 1
        // and 2.
        OrderListRet listRet = mGson.fromJson(response, OrderListRet.class);

        List<Order> orderList= listRet.getOrderList();
        for(int i=0; i<orderList.size(); i++) {
            Order item = orderList.get(i);

            if (i<mOrderList.size()) {

                Order old = mOrderList.get(i);
                if(!old.equals(item)) {
                    mOrderList.set(i, item);
                    mRecyclerAdapter.notifyItemChanged(i);
                }

            }else{

                mOrderList.add(i, item);
                mRecyclerAdapter.notifyItemInserted(i);

            }

        }

        int lenOld = mOrderList.size();
        int lenNew = orderList.size();
        if (lenOld > lenNew) {
            //需要删除旧数据
            for(int j=lenOld-1; j>=lenNew; j--){
                mOrderList.remove(j);
                mRecyclerAdapter.notifyItemRemoved(j);
            }
        }

    }

    @Override
    public void addRecyclerView(String response) {
        Gson mGson = new Gson();
        OrderListRet listRet = mGson.fromJson(response, OrderListRet.class);

        List<Order> orderList = listRet.getOrderList();
        // The new orders are appended after the current last index, and the whole batch is
        // announced as one range insertion.
        int positionStart = mOrderList.size();
        int itemCount     = orderList.size();
        for(int i=0; i<itemCount; i++) {
            Order item = orderList.get(i);
            mOrderList.add(item);
        }

        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);

    }

}
