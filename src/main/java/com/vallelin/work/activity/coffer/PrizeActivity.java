/*
 * Lists the user's prizes from /coffer/prize_list.php. Both data callbacks parse a PrizeListRet
 * and append it to prizeList, which PrizeAdapter reads through a HeaderFooterAdapter wrapper; a
 * full load clears the list first. A local PRIZE_RECEIVED broadcast, sent by PrizeReceiveActivity
 * after a successful claim, triggers reload so the list is fetched again.
 */
package com.vallelin.work.activity.coffer;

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
import com.vallelin.work.model.PrizeDate;
import com.vallelin.work.model.PrizeListRet;

import java.util.ArrayList;
import java.util.List;

public class PrizeActivity extends BaseListActivity {
    /**
     * Shared by reference with PrizeAdapter. It is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the current rows.
     */
    private List<PrizeDate> prizeList;
    private HeaderFooterAdapter adapter;
    private BroadcastReceiver prizeReceiver;

    public PrizeActivity() {
        this.prizeList = new ArrayList<PrizeDate>();
        // Reloads whenever this app broadcasts PRIZE_RECEIVED; any other action is ignored.
        this.prizeReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null) {
                    final String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "PRIZE_RECEIVED": {
                                PrizeActivity.this.reload();
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_prize);
        ((TextView) this.findViewById(R.id.bt_prize_intro)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent(PrizeActivity.this, PrizeIntroActivity.class);
                PrizeActivity.this.startActivity(intent);
            }
        });
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PRIZE_RECEIVED");
        // Registered for the whole life of the activity, not just while it is visible, so a claim
        // made on a screen above this one still refreshes it. onDestroy unregisters it.
        broadcastManager.registerReceiver(this.prizeReceiver, intentFilter);
        final MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(this.getString(R.string.my_prize_empty));
        final MyRecyclerView recyclerView = (MyRecyclerView) this.findViewById(R.id.rv_prize_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new HeaderFooterAdapter(this, new PrizeAdapter(this, this.prizeList));
        recyclerView.setAdapter(this.adapter);
        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/coffer/prize_list.php");
        this.reload();
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.prizeReceiver);
    }

    @Override
    public void onDataReceived(final String response) {
        this.prizeList.clear();
        // Clearing first turns the shared append path into a full replacement of the list.
        this.onMoreDataReceived(response);
    }

    @Override
    public void onMoreDataReceived(final String response) {
        final List<PrizeDate> prizeList = new Gson().fromJson(response, PrizeListRet.class).getPrizeList();
        this.prizeList.addAll(prizeList);
        // The notify goes to the wrapper, so the header and footer rows are rebound along with
        // every prize row.
        this.adapter.notifyDataSetChanged();
    }
}
