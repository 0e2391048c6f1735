/*
 * Shows the user's tattoo query records in a refreshable list, with a control that opens
 * TattooAddActivity to add one. The list wiring, URL and page size are handed to BaseListActivity
 * through bindViews, setUrl and setPageSize. The JSON responses come back to onDataReceived, which
 * merges them into tattooList in place, and to onMoreDataReceived, which appends them. tattooList
 * is the same list instance that TattooAdapter reads, so each change is followed by a notify call
 * on the wrapping HeaderFooterAdapter. A local broadcast with action TATTOO_ADD, which
 * TattooAddActivity sends after a successful upload, triggers refresh; the receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.vallelin.work.activity.query;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Query;
import com.vallelin.work.model.QueryListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TattooActivity extends BaseListActivity
{
    private List<Query> tattooList = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.query_tattoo_record));

        TextView queryView = (TextView) findViewById(R.id.query);
        queryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TattooActivity.this, TattooAddActivity.class);
                startActivity(intent);
            }
        });

        MySwipeRefreshLayout pullRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        pullRefreshLayout.setEmptyStr(getString(R.string.query_tattoo_empty));

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // TattooAdapter gets the same tattooList instance, so later edits here are what it
        // displays. Notifications go to the wrapping adapter, not to TattooAdapter.
        adapter = new HeaderFooterAdapter(this, new TattooAdapter(this, tattooList));
        recyclerView.setAdapter(adapter);

        int spacing = DensityUtil.dpToPx(this, 10.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacing));

        // The views, endpoint path and page size of 15 are all set before refresh is called at the
        // end of onCreate.
        bindViews(pullRefreshLayout, recyclerView);
        setUrl("/user/tattoo.php");
        setPageSize(15);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TATTOO_ADD");
        // receiver is a field initializer, so it is already assigned by the time onCreate
        // registers it.
        localBroadcastManager.registerReceiver(receiver, intentFilter);

        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // Reloads the list after a new tattoo record has been submitted
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action is ignored. Only TATTOO_ADD leads to a refresh.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "TATTOO_ADD":
                    refresh();
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String result) {
        Gson gson = new Gson();
        QueryListRet queryListRet = gson.fromJson(result, QueryListRet.class);

        // Replace changed items in place and append new ones, then drop the surplus
        List<Query> queries = queryListRet.getTattooList();
        // Positions that both lists share are compared with Query.equals and replaced only when
        // they differ; positions beyond the old size are appended. For example, with 2 old items
        // and 4 new ones, items 0 and 1 are compared and items 2 and 3 are inserted.
        for (int i = 0; i < queries.size(); i++) {
            Query query = queries.get(i);

            if (i < tattooList.size()) {
                if (!tattooList.get(i).equals(query)) {
                    tattooList.set(i, query);
                    adapter.notifyItemChanged(i);
                }
            } else {
                tattooList.add(i, query);
                adapter.notifyItemInserted(i);
            }
        }

        int oldCount = tattooList.size();
        int newCount = queries.size();
        if (oldCount > newCount) {
            // Surplus items are removed from the end backwards, so each index and its
            // notifyItemRemoved still refer to the same position. For example, with 5 old items
            // and 3 new ones, index 4 is removed and then index 3.
            for (int i = oldCount - 1; i >= newCount; i--) {
                tattooList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String result) {
        Gson gson = new Gson();
        QueryListRet queryListRet = gson.fromJson(result, QueryListRet.class);

        List<Query> queries = queryListRet.getTattooList();
        // start is read before addAll so the inserted range covers only the new items. With 15
        // items already shown and 15 more received, the range is 15 to 29.
        int start = tattooList.size();
        int count = queries.size();

        tattooList.addAll(queries);
        adapter.notifyItemRangeInserted(start, count);
    }
}
