/*
 * Shows the user's blacklist query records as a paged list driven by BaseListActivity, which is
 * given the endpoint, the page size and the views. It calls back with first-page and next-page
 * responses. The title-bar button opens BlacklistAddActivity. That activity broadcasts
 * BLACKLIST_ADD after a successful add, and the receiver here answers with reload. onDataReceived
 * merges a fresh first page into the current list in place, so only rows that differ are redrawn,
 * while onMoreDataReceived appends a further page.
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

public class BlacklistActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    private List<Query> blacklist = new ArrayList<>();
    /**
     * Listens only for BLACKLIST_ADD and ignores null intents and other actions.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "BLACKLIST_ADD":
                    reload();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_query);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.query_blacklist_record));
        TextView queryButton = (TextView) findViewById(R.id.query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlacklistActivity.this, BlacklistAddActivity.class);
                startActivity(intent);
            }
        });

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.query_blacklist_empty));

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The rows come from QueryAdapter over blacklist, wrapped by HeaderFooterAdapter. Every
        // change to blacklist below is reported through this wrapper.
        adapter = new HeaderFooterAdapter(this, new QueryAdapter(this, blacklist));
        recyclerView.setAdapter(adapter);

        int spacingInPixels = DensityUtil.dpToPx(this, 10.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels));

        // The views, URL and page size are set before the first reload call at the end of
        // onCreate.
        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/user/blacklist.php");
        super.setPageSize(15);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLACKLIST_ADD");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity.
        broadcastManager.registerReceiver(refreshReceiver, filter);

        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDataReceived(String response) {
        Gson gson = new Gson();
        QueryListRet queryListRet = gson.fromJson(response, QueryListRet.class);
        List<Query> data = queryListRet.getBlackList();

        for (int i = 0; i < data.size(); i++) {
            Query query = data.get(i);
            if (i < blacklist.size()) {
                Query current = blacklist.get(i);
                if (!current.equals(query)) {
                    blacklist.set(i, query);
                    adapter.notifyItemChanged(i);
                }
            } else {
                blacklist.add(i, query);
                adapter.notifyItemInserted(i);
            }
        }

        int size = blacklist.size();
        int len = data.size();
        if (size > len) {
            // Removes from the end backward, so each index is still valid when its
            // notifyItemRemoved is sent.
            for (int i = size - 1; i >= len; i--) {
                blacklist.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        QueryListRet queryListRet = gson.fromJson(response, QueryListRet.class);
        List<Query> data = queryListRet.getBlackList();

        // The second argument to notifyItemRangeInserted is a count. For example, 15 existing rows
        // plus a page of 15 inserts 15 rows starting at index 15.
        int start = blacklist.size();
        int end = data.size();
        blacklist.addAll(data);
        adapter.notifyItemRangeInserted(start, end);
    }
}
