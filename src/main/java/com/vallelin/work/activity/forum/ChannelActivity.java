/*
 * Shows channel categories in a side list and the channels of the selected type in a
 * pull-to-refresh RecyclerView. The first load and every refresh request the same CHANNEL_LIST
 * endpoint with the current mType. Results return through MyHandler as message what 0 (first load)
 * or 1 (refresh), carrying JSON or the string "error". A local broadcast CHANNEL_CATE_SELECT
 * changes the highlighted category and mType, then refreshes.
 */
package com.vallelin.work.activity.forum;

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
import android.widget.ListView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;
import com.vallelin.work.model.ChannelCate;
import com.vallelin.work.model.ChannelCateRet;
import com.vallelin.work.util.ActivityApiRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends BaseActivity {

    private MyRecyclerViewAdapter mAdapter;
    private List<Channel> mChannelList = new ArrayList<>();
    private ChannelCateAdapter mCateAdapter;
    private List<ChannelCate> mCateList = new ArrayList<>();
    private MyHandler mHandler;
    /**
     * Set before each request and cleared in both completion methods; only the swipe listener
     * checks it before refreshing.
     */
    private boolean mIsLoading = false;
    private BroadcastReceiver mReceiver;
    private MySwipeRefreshLayout mRefreshLayout;
    /**
     * Type sent with the first request until a category broadcast replaces it.
     */
    private String mType = "recommend";

    public ChannelActivity() {
        // Created in the constructor so the same instance is registered in onCreate and
        // unregistered in onDestroy.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "CHANNEL_CATE_SELECT":

                        String type = intent.getStringExtra("type");
                        // A broadcast without a position highlights index 0.
                        int position = intent.getIntExtra("position", 0);

                        mCateAdapter.setSelectPosition(position);
                        mCateAdapter.notifyDataSetChanged();
                        mType = type;
                        refresh();
                        break;
                }
            }
        };
        mHandler = new MyHandler(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        // Only initComplete hides this indicator; refreshes use the swipe spinner instead.
        showLoading();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANNEL_CATE_SELECT");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach it.
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        ListView listView = (ListView) findViewById(R.id.channel_cate_list);
        mCateAdapter = new ChannelCateAdapter(this, mCateList);
        // Index 1 is highlighted before any categories have loaded.
        mCateAdapter.setSelectPosition(1);
        listView.setAdapter(mCateAdapter);
        mRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (!mIsLoading) {
                    refresh();
                }
            }
        });
        mRefreshLayout.setEmptyStr(getString(R.string.channel_empty));
        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.channel_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The wrapper and ChannelListAdapter share mChannelList, so every change to that list is
        // followed by a notify call on mAdapter.
        mAdapter = new MyRecyclerViewAdapter(this, new ChannelListAdapter(this, mChannelList));
        myRecyclerView.setAdapter(mAdapter);
        init();
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    private void init() {
        mIsLoading = true;
        // Request code 0 routes the response to initComplete.
        ActivityApiRequest.getInstance()
                .addGetRequestQueue(ApiConf.api(ApiConf.CHANNEL_LIST, "type=" + mType), 0, mHandler);
    }

    private void initComplete(String jsonData) {
        hideLoading();
        // On "error" both lists stay as they are, but mIsLoading is still cleared so a swipe can
        // retry.
        if (!jsonData.equals("error")) {
            Gson gson = new Gson();
            ChannelCateRet channelCateRet = gson.fromJson(jsonData, ChannelCateRet.class);

            List<ChannelCate> cateList = channelCateRet.getCateList();
            // Appends to the lists, which are still empty because init runs only once from
            // onCreate.
            for (int i = 0; i < cateList.size(); i++) {
                mCateList.add(cateList.get(i));
            }
            mCateAdapter.notifyDataSetChanged();

            List<Channel> channelList = channelCateRet.getChannelList();
            if (channelList.size() == 0) {
                mRefreshLayout.showEmpty();
            } else {
                mRefreshLayout.showContent();
                for (int i = 0; i < channelList.size(); i++) {
                    mChannelList.add(channelList.get(i));
                    mAdapter.notifyItemInserted(i);
                }
            }
        }
        mIsLoading = false;
    }

    private void refresh() {
        mIsLoading = true;
        ActivityApiRequest.getInstance()
                .addGetRequestQueue(ApiConf.api(ApiConf.CHANNEL_LIST, "type=" + mType), 1, mHandler);
    }

    private void refreshComplete(String jsonData) {
        if (!jsonData.equals("error")) {
            Gson gson = new Gson();
            ChannelCateRet channelCateRet = gson.fromJson(jsonData, ChannelCateRet.class);

            List<ChannelCate> cateList = channelCateRet.getCateList();
            // Categories are filled only while the list is still empty, for example after a failed
            // first load; a refresh never replaces them.
            if (mCateList.size() == 0) {
                for (int i = 0; i < cateList.size(); i++) {
                    mCateList.add(cateList.get(i));
                }
                mCateAdapter.notifyDataSetChanged();
            }

            List<Channel> channelList = channelCateRet.getChannelList();
            if (channelList.size() == 0) {
                mRefreshLayout.showEmpty();
            } else {
                mRefreshLayout.showContent();
                // Merges by position. If old keys are [a,b,c] and new keys are [a,x], index 0 is
                // left alone, index 1 is replaced by x, and c is trimmed below.
                for (int i = 0; i < channelList.size(); i++) {
                    Channel newChannel = channelList.get(i);
                    if (i < mChannelList.size()) {
                        Channel oldChannel = mChannelList.get(i);
                        if (!oldChannel.getKey().equals(newChannel.getKey())) {
                            mChannelList.set(i, newChannel);
                            mAdapter.notifyItemChanged(i);
                        }
                    } else {
                        mChannelList.add(i,newChannel);
                        mAdapter.notifyItemInserted(i);
                    }
                }
            }

            // Measured after the merge, so oldSize is at least newSize. Removing from the end
            // keeps lower indices valid for notifyItemRemoved, and an empty response removes every
            // row.
            int oldSize = mChannelList.size();
            int newSize = channelList.size();
            if (oldSize > newSize) {
                for (int i = oldSize - 1; i >= newSize; i--) {
                    mChannelList.remove(i);
                    mAdapter.notifyItemRemoved(i);
                }
            }
        }
        mIsLoading = false;
        // Stops the pull-to-refresh spinner even when the response was "error".
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Static and holding the activity only weakly, so a queued response does not keep a destroyed
     * screen alive and is ignored once it has been collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ChannelActivity> mActivity;

        public MyHandler(ChannelActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            if (this.mActivity.get() != null) {
                switch (msg.what) {
                    case 0:
                        mActivity.get().initComplete((String) msg.obj);
                        break;
                    case 1:
                        mActivity.get().refreshComplete((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
