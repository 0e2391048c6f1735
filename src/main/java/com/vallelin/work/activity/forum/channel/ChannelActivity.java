/*
 * Shows a category list and a channel list, both filled from the forum channel_list endpoint for
 * the current channelType. Requests go through RequestManager with this activity's handler, and
 * the message's what code routes each reply to either the first-load handler or the refresh
 * handler. The loading flag is set when a request is sent and cleared when its reply is handled,
 * so a pull-to-refresh during an outstanding request is ignored. Category picks arrive as
 * CHANNEL_CATE_SELECT local broadcasts, which move the highlight, switch channelType and refresh;
 * the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.vallelin.work.activity.forum.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.widget.ListView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;
import com.vallelin.work.model.ChannelCate;
import com.vallelin.work.model.ChannelCateRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 频道列表
 */
public class ChannelActivity extends BaseActivity {
    /**
     * Categories for the left list; the refresh path only fills it while it is still empty, so
     * categories are loaded once and kept across refreshes.
     */
    private List<ChannelCate> cateList = new ArrayList<>();
    /**
     * Shared with ChannelListAdapter, so it is changed in place and each change is followed by a
     * matching notify call on the wrapper adapter.
     */
    private List<Channel> channelList = new ArrayList<>();
    private ChannelCateAdapter cateAdapter;
    private HeaderFooterAdapter recyclerAdapter;
    private MySwipeRefreshLayout swipeRefresh;
    /**
     * True from sending a request until its reply is handled; only the pull-to-refresh listener
     * checks it, so a category broadcast can start a refresh while another request is running.
     */
    private boolean loading = false;
    /**
     * Sent as the type query parameter; starts as "recommend" and is overwritten by each category
     * selection.
     */
    private String channelType = "recommend";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_channel);

        // This indicator is hidden only in handleChannelListResult, so it stays up until the first
        // request's reply arrives.
        showLoading();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANNEL_CATE_SELECT");
        localBroadcastManager.registerReceiver(cateSelectReceiver, intentFilter);

        ListView cateListView = (ListView) findViewById(R.id.channel_cate_list);
        cateAdapter = new ChannelCateAdapter(this, cateList);
        // Position 1 is marked selected before any categories exist; the highlight shows once the
        // first reply fills cateList.
        cateAdapter.setSelectedPosition(1);
        cateListView.setAdapter(cateAdapter);

        swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An outstanding request makes this pull a no-op instead of sending a second
                // request.
                if (loading) {
                    return;
                }
                refreshChannelList();
            }
        });
        // Text shown by showEmpty when a reply contains no channels.
        swipeRefresh.setEmptyStr(getString(R.string.channel_empty));

        MyRecyclerView channelRecycler = (MyRecyclerView) findViewById(R.id.channel_list);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this));
        ChannelListAdapter channelListAdapter = new ChannelListAdapter(this, channelList);
        // No header is added to the wrapper in this activity, so list index i is also adapter
        // position i.
        recyclerAdapter = new HeaderFooterAdapter(this, channelListAdapter);
        channelRecycler.setAdapter(recyclerAdapter);

        // First load uses what=0, so the reply goes to handleChannelListResult, which appends rather
        // than reconciles.
        loadChannelList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cateSelectReceiver);
    }

    private void loadChannelList() {
        loading = true;
        // Same URL as refreshChannelList builds; the two differ only in the what code passed to
        // RequestManager.
        String url = ApiUrls.buildApiUrl("/forum/channel_list.php", "type=" + channelType);
        RequestManager.getInstance().get(url, 0, handler);
    }

    /**
     * Clears loading before any early return, so a failed or unparsable first load does not block
     * later pull-to-refresh. A reply of exactly "error" leaves both lists untouched; otherwise
     * categories and channels are appended to whatever the lists already hold.
     */
    private void handleChannelListResult(String json) {
        hideLoading();
        loading = false;

        if (TextUtils.equals(json, "error")) {
            return;
        }

        Gson gson = new Gson();
        ChannelCateRet ret = null;
        try {
            ret = gson.fromJson(json, ChannelCateRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        List<ChannelCate> localCateList = ret.getCateList();
        cateList.addAll(localCateList);
        cateAdapter.notifyDataSetChanged();
        List<Channel> localChannelList = ret.getChannelList();
        // An empty channel array switches to the empty view; otherwise each channel is appended
        // and announced one at a time.
        if (localChannelList.size() == 0) {
            swipeRefresh.showEmpty();
        } else {
            swipeRefresh.showContent();
            for (int i = 0; i < localChannelList.size(); i++) {
                Channel channel = localChannelList.get(i);
                channelList.add(channel);
                recyclerAdapter.notifyItemInserted(i);
            }
        }
    }

    /**
     * Reads the type and position extras (position defaults to 0) and updates the highlight before
     * refreshing, so the category list reflects the choice while the request is pending.
     */
    private BroadcastReceiver cateSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "CHANNEL_CATE_SELECT":
                    String type = intent.getStringExtra("type");
                    int position = intent.getIntExtra("position", 0);

                    cateAdapter.setSelectedPosition(position);
                    cateAdapter.notifyDataSetChanged();

                    // Must be assigned before refreshChannelList, which reads it to build the URL;
                    // a missing type extra makes it null and the query "type=null".
                    channelType = type;
                    refreshChannelList();
                    break;
            }
        }
    };

    /**
     * Uses what=1, so the reply goes to handleRefreshResult, which reconciles the existing list
     * instead of appending.
     */
    private void refreshChannelList() {
        loading = true;

        String url = ApiUrls.buildApiUrl("/forum/channel_list.php", "type=" + channelType);
        RequestManager.getInstance().get(url, 1, handler);
    }

    /**
     * Reconciles channelList with the reply index by index so only rows whose key differs are
     * redrawn. Example: existing keys [a,b,c] and reply [a,x]: slot 0 is kept, slot 1 is replaced
     * with x and notified changed, and slot 2 is removed by the trailing loop; existing [a] and
     * reply [a,b] inserts b at 1.
     */
    private void handleRefreshResult(String json) {
        loading = false;
        // Stopping the spinner before the early returns ends the pull animation even when the
        // request or parsing fails.
        swipeRefresh.setRefreshing(false);

        if (TextUtils.equals(json, "error")) {
            return;
        }
        Gson gson = new Gson();
        ChannelCateRet ret = null;
        try {
            ret = gson.fromJson(json, ChannelCateRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //cate
        List<ChannelCate> localCateList = ret.getCateList();
        if (cateList.size() == 0) {
            cateList.addAll(localCateList);
            cateAdapter.notifyDataSetChanged();
        }
        //channel
        List<Channel> localChannelList = ret.getChannelList();
        // An empty reply shows the empty view, and the trailing loop below then removes every
        // existing channel because the reply size is 0.
        if (localChannelList.size() == 0) {
            swipeRefresh.showEmpty();
        } else {
            swipeRefresh.showContent();
            for (int i=0; i<localChannelList.size(); i++) {
                Channel channel = localChannelList.get(i);
                if (i < channelList.size()) {
                    if (!channelList.get(i).getKey().equals(channel.getKey())) {
                        channelList.set(i, channel);
                        recyclerAdapter.notifyItemChanged(i);
                    }
                } else {
                    channelList.add(i, channel);
                    recyclerAdapter.notifyItemInserted(i);
                }
            }
        }

        // Removal runs from the end backwards so each index is still valid when removed and each
        // notifyItemRemoved matches the list at that moment.
        if (channelList.size() > localChannelList.size()) {
            for (int i=(channelList.size()-1); i>=localChannelList.size(); i--) {
                channelList.remove(i);
                recyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    /**
     * Created when the activity is constructed, before onCreate sends the first request, and
     * handed to RequestManager so replies come back as messages.
     */
    private ChannelActivityHandler handler = new ChannelActivityHandler(this);

    /**
     * Holds the activity only through a WeakReference, so queued replies do not keep a finished
     * activity reachable.
     */
    private static class ChannelActivityHandler extends Handler {
        private final WeakReference<ChannelActivity> activityRef;

        public ChannelActivityHandler(ChannelActivity channelActivity) {
            activityRef = new WeakReference<ChannelActivity>(channelActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies arriving after the activity has been collected are dropped.
            if (activityRef.get() == null) {
                return;
            }
            // what 0 comes from loadChannelList and what 1 from refreshChannelList.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleChannelListResult((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().handleRefreshResult((String) msg.obj);
                    break;
            }
        }
    }
}
