/*
 * Shows a paged list of channels of one type, handing BaseListActivity the channel_list endpoint,
 * the type extra as the query and a page size of 20 before reload starts the first request. Each
 * reply's channelList array is parsed into Channel objects with Channel.parse. The first page is
 * reconciled in place by key and later pages are appended. POST_DELETE and POST_PUBLISH local
 * broadcasts both call refresh; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.vallelin.work.activity.forum.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道列表页
 */
public class ChannelListActivity extends BaseListActivity {
    /**
     * Shared with ChannelListAdapter and changed in place; with no header added, list index i is
     * also adapter position i.
     */
    private List<Channel> channelList = new ArrayList<>();
    private HeaderFooterAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_channel_list);

        TextView title = (TextView) findViewById(R.id.title);
        // Without a name extra, the title keeps the layout's own text.
        if (getIntent().hasExtra("name")) {
            title.setText(getIntent().getStringExtra("name"));
        }

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_all_channel_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ChannelListAdapter channelListAdapter = new ChannelListAdapter(this, channelList);
        recyclerAdapter = new HeaderFooterAdapter(this, channelListAdapter);
        recyclerView.setAdapter(recyclerAdapter);

        super.bindViews(swipeRefresh, recyclerView);
        super.setUrl("/forum/channel_list.php");
        // A missing type extra yields the query "type=null".
        super.setParams("type=" + getIntent().getStringExtra("type"));
        super.setPageSize(20);

        reload();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("POST_DELETE");
        intentFilter.addAction("POST_PUBLISH");
        localBroadcastManager.registerReceiver(postReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(postReceiver);
    }

    private BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "POST_DELETE":
                    refresh();
                    break;
                case "POST_PUBLISH":
                    refresh();
                    break;
            }

        }
    };

    /**
     * All channels are parsed into a temporary list first, so a malformed element throws before
     * channelList is touched; the exception is logged and the visible list stays as it was.
     * Reconciliation then compares keys by index. Example: existing keys [a,b] and reply [a,c,d]:
     * slot 1 becomes c and is notified changed, and d is inserted at 2.
     */
    @Override
    public void onDataReceived(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("channelList");
            List<Channel> tempChannelList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Channel channel = new Channel();
                channel.parse((JSONObject) jsonArray.get(i));
                tempChannelList.add(channel);
            }

            for (int i=0; i<tempChannelList.size(); i++) {
                Channel tmpChannel = tempChannelList.get(i);
                if (i < channelList.size()) {
                    if (!channelList.get(i).getKey().equals(tmpChannel.getKey())) {
                        channelList.set(i, tmpChannel);
                        recyclerAdapter.notifyItemChanged(i);
                    }
                } else {
                    channelList.add(i, tmpChannel);
                    recyclerAdapter.notifyItemInserted(i);
                }
            }

            // Surplus channels are removed from the end backwards so each index stays valid.
            if (channelList.size() > tempChannelList.size()) {
                for (int i=(channelList.size()-1); i>=tempChannelList.size(); i--) {
                    channelList.remove(i);
                    recyclerAdapter.notifyItemRemoved(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the next page; position and count are captured before adding. Example: with 20
     * channels shown and 20 arriving, positions 20 to 39 are announced as inserted.
     */
    @Override
    public void onMoreDataReceived(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("channelList");
            int observerPosition = channelList.size();
            int insertCount = jsonArray.length();
            for (int i = 0; i < jsonArray.length(); i++) {
                Channel channel = new Channel();
                channel.parse((JSONObject) jsonArray.get(i));
                channelList.add(channel);
            }
            recyclerAdapter.notifyItemRangeInserted(observerPosition, insertCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
