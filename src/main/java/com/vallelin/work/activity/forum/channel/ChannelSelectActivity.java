/*
 * Lets the user pick a forum channel from a category ListView and a swipe-refreshable RecyclerView
 * of the chosen category's channels. The adapters report back through local broadcasts.
 * CHANNEL_CATE_SELECT stores the category type and reloads the channels. CHANNEL_SELECT closes the
 * screen, and this class does not read the channel extras it carries. Server replies come back on
 * SelectHandler, where message code 0 routes to the first-load parser and code 1 to the refresh
 * parser. The loading flag stops a swipe from starting a request while another is in flight.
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
 * 选择频道
 */
public class ChannelSelectActivity extends BaseActivity {

    /**
     * Shared by reference with cateAdapter; filled by the first load, or by a refresh if it is
     * still empty.
     */
    private List<ChannelCate> cateList = new ArrayList<>();
    private ChannelCateAdapter cateAdapter;

    /**
     * Shared by reference with the ChannelSelectAdapter inside channelAdapter, so every change
     * here is paired with a notify call on channelAdapter.
     */
    private List<Channel> channelList = new ArrayList<>();
    private HeaderFooterAdapter channelAdapter;
    private MySwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set while a request is in flight; only the swipe listener checks it, and a category tap
     * reloads regardless.
     */
    private boolean loading = false;

    /**
     * Empty until a category is tapped, so the first request ends its query with "type=" and no
     * value.
     */
    private String cateType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANNEL_CATE_SELECT");
        intentFilter.addAction("CHANNEL_SELECT");
        // The receiver is unregistered in onDestroy; without that it would keep this activity
        // reachable after it closes.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, intentFilter);

        ListView cateListView = (ListView) findViewById(R.id.channel_cate_list);
        cateAdapter = new ChannelCateAdapter(this, cateList);
        cateListView.setAdapter(cateAdapter);

        swipeRefreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!loading) {
                    refreshChannels();
                }
            }
        });
        // Text shown by showEmpty when a reply has no channels.
        swipeRefreshLayout.setEmptyStr(getString(R.string.channel_empty));

        MyRecyclerView channelRecycler = (MyRecyclerView)findViewById(R.id.channel_list);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this));
        channelAdapter = new HeaderFooterAdapter(this, new ChannelSelectAdapter(this, channelList));
        channelRecycler.setAdapter(channelAdapter);

        // The first load uses message code 0, so its reply goes to handleChannelsResult.
        loadChannels();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null) return;
            String action = intent.getAction();

            switch(action) {
                case "CHANNEL_CATE_SELECT":
                    String type = intent.getStringExtra("type");
                    int position = intent.getIntExtra("position", 0);
                    // The index only moves the highlight; the type string decides which channels
                    // are requested.
                    cateAdapter.setSelectedPosition(position);
                    cateAdapter.notifyDataSetChanged();
                    cateType = type;
                    // Goes through the refresh path, so the old rows are updated in place against
                    // the new category's list, not appended to.
                    refreshChannels();
                    break;
                case "CHANNEL_SELECT":
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Only this first load shows the full loading view; refreshes rely on the swipe spinner, which
     * handleRefreshResult stops.
     */
    private void loadChannels() {
        loading = true;
        showLoading();
        RequestManager.getInstance().get(
                ApiUrls.buildApiUrl("/forum/channel_list.php", "type=" + cateType), 0, handler);
    }

    private SelectHandler handler = new SelectHandler(this);

    /**
     * Holds the activity weakly so a pending reply does not keep it alive; once the activity has
     * been collected, the reply is dropped.
     */
    private static class SelectHandler extends Handler {
        private final WeakReference<ChannelSelectActivity> activityRef;

        public SelectHandler(ChannelSelectActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;

            // Code 0 comes from loadChannels and code 1 from refreshChannels; msg.obj is cast to
            // the response text.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleChannelsResult((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().handleRefreshResult((String) msg.obj);
                    break;
            }
        }
    }

    private void handleChannelsResult(String response) {
        // Loading state is cleared before any early return, so a failed or unparsable reply still
        // hides the loading view.
        loading = false;
        hideLoading();
        // A response equal to "error" leaves both lists unchanged.
        if(TextUtils.equals(response, "error")) return;
        Gson gson = new Gson();
        ChannelCateRet ret;
        try {
            ret = gson.fromJson(response, ChannelCateRet.class);
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
        List<ChannelCate> cates = ret.getCateList();
        // Appends, so categories from this reply follow any that are already present.
        cateList.addAll(cates);
        cateAdapter.notifyDataSetChanged();

        List<Channel> channels = ret.getChannelList();
        if(channels.size() == 0) {
            swipeRefreshLayout.showEmpty();
        } else {
            swipeRefreshLayout.showContent();
            // Inserting at index i matches the list position only when channelList starts empty.
            for(int i = 0; i < channels.size(); i++) {
                channelList.add(channels.get(i));
                channelAdapter.notifyItemInserted(i);
            }
        }
    }

    private void refreshChannels() {
        loading = true;
        RequestManager.getInstance().get(
                ApiUrls.buildApiUrl("/forum/channel_list.php", "type=" + cateType), 1, handler);
    }

    /**
     * Reconciles channelList with the reply position by position. For example, old keys A,B,C and
     * a reply of A,D keep row 0, replace row 1 with D and notify it as changed, and the
     * trailing-trim step then removes C.
     */
    private void handleRefreshResult(String response) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        if(TextUtils.equals(response, "error")) return;
        Gson gson = new Gson();
        ChannelCateRet ret;
        try {
            ret = gson.fromJson(response, ChannelCateRet.class);
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
        List<ChannelCate> cates = ret.getCateList();
        // Categories are taken from a refresh only when none are loaded yet, so switching category
        // does not duplicate the column.
        if(cateList.size() == 0) {
            cateList.addAll(cates);
            cateAdapter.notifyDataSetChanged();
        }

        List<Channel> channels = ret.getChannelList();
        if(channels.size() == 0) {
            swipeRefreshLayout.showEmpty();
        } else {
            swipeRefreshLayout.showContent();
            for(int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                if(i < channelList.size()) {
                    String oldCKey = channelList.get(i).getKey();
                    String c_key = channel.getKey();
                    // Rows are compared by key, so a channel whose key is unchanged keeps its view
                    // without a rebind.
                    if (!oldCKey.equals(c_key)) {
                        channelList.set(i, channel);
                        channelAdapter.notifyItemChanged(i);
                    }
                } else {
                    channelList.add(i, channel);
                    channelAdapter.notifyItemInserted(i);
                }
            }
        }
        // This trim also runs when the reply is empty, so switching to a category with no channels
        // removes every old row.
        int oldFullSize = channelList.size();
        int newSize = channels.size();
        if(oldFullSize > newSize) {
            // Removing from the end keeps the lower indices valid for each notifyItemRemoved call.
            for(int i = oldFullSize - 1; i >= newSize; i--) {
                channelList.remove(i);
                channelAdapter.notifyItemRemoved(i);
            }
        }
    }
}
