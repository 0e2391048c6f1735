/*
 * Lists the user's job deliveries, loaded by BaseListActivity from /user/delivery.php. It keeps
 * rows in sync with local broadcasts that carry a row "position". "JOB_DELIVER" resets that row's
 * state to 0 and sets its time to now. "JOB_DELIVER_CANCEL" removes the row. deliveryList is
 * shared with DeliveryListAdapter, and each change is followed by a notify call on the wrapping
 * HeaderFooterAdapter. onDataReceived merges a fresh page by key, and onMoreDataReceived appends.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Delivery;
import com.vallelin.work.model.DeliveryListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyDeliverActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    /**
     * The same list DeliveryListAdapter reads; it must be changed in place so the adapter sees
     * updates.
     */
    private List<Delivery> deliveryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        ((TextView)findViewById(R.id.title)).setText(getString(R.string.my_deliver));

        MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);
        refreshLayout.setEmptyStr(getString(R.string.my_delivery_empty));

        MyRecyclerView recyclerView = (MyRecyclerView)findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, new DeliveryListAdapter(this, deliveryList));
        recyclerView.setAdapter(adapter);
        // 5 dp of spacing between rows, converted to pixels.
        int top = DensityUtil.dp2px(this, 5);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(top);
        spaceItemDecoration.setIncludeTop(true);
        recyclerView.addItemDecoration(spaceItemDecoration);

        super.bindViews(refreshLayout, recyclerView);
        super.setUrl("/user/delivery.php");

        reload();

        // Registered after the first load starts; removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(deliverReceiver, getIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deliverReceiver);
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JOB_DELIVER");
        intentFilter.addAction("JOB_DELIVER_CANCEL");

        return intentFilter;
    }

    private BroadcastReceiver deliverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Defaults to -1 when the extra is missing, and both actions ignore negative values. A
            // non-negative position must be a valid index into deliveryList.
            int position = intent.getIntExtra("position", -1);
            String action = intent.getAction();

            switch (action) {
                case "JOB_DELIVER":
                    if (position >= 0) {
                        // Records the local time as text in the form "yyyy-MM-dd HH:mm:ss", using
                        // the device time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        deliveryList.get(position).setState(0);
                        deliveryList.get(position).setCtime(dateFormat.format(new Date()));
                        adapter.notifyItemChanged(position);
                    }

                    break;
                case "JOB_DELIVER_CANCEL":
                    if (position >= 0) {
                        // Rows after the removed one move up by one, so any position held for them
                        // drops by one.
                        deliveryList.remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String str) {
        Gson gson = new Gson();
        DeliveryListRet json = gson.fromJson(str, DeliveryListRet.class);
        List<Delivery> list = json.getDeliveryList();

        for(int i = 0; i < list.size(); i++){
            Delivery deliver = list.get(i);
            if (i < deliveryList.size()) {
                // Rows are matched by getKey only. When the key at a position is unchanged, the
                // existing object stays, including any state or ctime set locally by JOB_DELIVER.
                if (!deliveryList.get(i).getKey().equals(deliver.getKey())) {
                    deliveryList.set(i, deliver);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // Here i equals deliveryList.size(), so this appends.
                deliveryList.add(i, deliver);
                adapter.notifyItemInserted(i);
            }
        }

        // oldSize is read after the merge, so only rows beyond the new page's length are removed,
        // from the end backward.
        int oldSize = deliveryList.size();
        int newSize = list.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                deliveryList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String str) {
        Gson gson = new Gson();
        DeliveryListRet json = gson.fromJson(str, DeliveryListRet.class);
        List<Delivery> newList = json.getDeliveryList();

        // The inserted range starts at the old size. Example: 10 rows plus 5 new ones notifies
        // positions 10 to 14.
        int start = deliveryList.size();
        int insertNum = newList.size();

        for (int i = 0; i < insertNum; i++) {
            deliveryList.add(newList.get(i));
        }

        adapter.notifyItemRangeInserted(start, insertNum);
    }
}
