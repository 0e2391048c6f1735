/*
 * Lets the user pick a forum channel, with a category list filtering a channel list loaded from
 * the CHANNEL_LIST API. onCreate wires both views to the shared mCateList and mChannelList, then
 * init starts the first load. Replies come back through MyHandler: message code 0 goes to
 * initComplete and code 1 goes to refreshComplete. A pull-to-refresh and a CHANNEL_CATE_SELECT
 * broadcast both call refresh with the current mType. A CHANNEL_SELECT broadcast, sent when a
 * channel row is tapped, closes the activity.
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

public class ChannelSelectActivity extends BaseActivity {
    private MySwipeRefreshLayout mRefreshLayout;
    private MyRecyclerViewAdapter mAdapter;
    private ChannelCateAdapter mCateAdapter;
    /**
     * Rows shown by mCateAdapter; initComplete appends to it, and refreshComplete fills it only
     * while it is still empty.
     */
    private List<ChannelCate> mCateList = new ArrayList<>();
    /**
     * Backing list shared with ChannelSelectAdapter; this class changes it in place and sends the
     * matching item notification through mAdapter for each change.
     */
    private List<Channel> mChannelList = new ArrayList<>();
    /**
     * Set before each request and cleared in both completion methods; only the swipe listener
     * checks it.
     */
    private boolean mIsLoading = false;

    /**
     * Sent as the type query parameter. It starts empty, so the first load sends "type=" with no
     * value; after that it holds the type of the last selected category.
     */
    private String mType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel);

        showLoading();

        // Listens on the local broadcast bus for category taps and channel taps; onDestroy
        // unregisters the same receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_CATE_SELECT");
        filter.addAction("CHANNEL_SELECT");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(mReceiver, filter);

        ListView listView = (ListView) findViewById(R.id.channel_cate_list);
        mCateAdapter = new ChannelCateAdapter(this, mCateList);
        listView.setAdapter(mCateAdapter);

        mRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mIsLoading) {
                    refresh();
                }
            }
        });
        mRefreshLayout.setEmptyStr(getString(R.string.channel_empty));

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.channel_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // ChannelSelectAdapter is wrapped in MyRecyclerViewAdapter, so every item notification in
        // this class goes to the wrapper mAdapter.
        mAdapter = new MyRecyclerViewAdapter(this, new ChannelSelectAdapter(this, mChannelList));
        recyclerView.setAdapter(mAdapter);

        // Runs last, so the adapters and mRefreshLayout are already set when a reply reaches the
        // completion methods.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 注销广播
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(mReceiver);
    }

    private void init() {
        mIsLoading = true;

        // Message code 0 marks this as the initial load, which MyHandler routes to initComplete.
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.CHANNEL_LIST, "type="+mType), 0, mHandler);
    }

    /**
     * Any reply other than the string "error" is parsed as a ChannelCateRet. Categories are
     * appended and the list is redrawn. Channels are then appended one at a time with
     * notifyItemInserted, or the empty view is shown when none came back. The loading overlay is
     * hidden and mIsLoading is cleared on success and on failure alike.
     */
    private void initComplete(String jsonData) {
        hideLoading();
        
        if (!jsonData.equals("error")) { // 获取API成功
            Gson gson = new Gson();
            ChannelCateRet ret = gson.fromJson(jsonData, ChannelCateRet.class);

            List<ChannelCate> cates = ret.getCateList();
            for (int i=0; i<cates.size(); i++) {
                mCateList.add(cates.get(i));
            }
            mCateAdapter.notifyDataSetChanged();

            List<Channel> channels = ret.getChannelList();
            if (channels.size() == 0) { // 频道列表为空，显示空提示
                mRefreshLayout.showEmpty();
            } else {
                mRefreshLayout.showContent();

                for (int i=0; i<channels.size(); i++) {
                    mChannelList.add(channels.get(i));
                    mAdapter.notifyItemInserted(i);
                }
            }
        }

        mIsLoading = false;
    }

    private void refresh() {
        mIsLoading = true;

        // Code 1 routes the reply to refreshComplete, which merges the result instead of appending
        // it.
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.CHANNEL_LIST, "type="+mType), 1, mHandler);
    }

    /**
     * Merges the new channels into mChannelList position by position so that only changed rows are
     * redrawn. Example: old keys [a,b,c] and new keys [a,d]. Index 0 matches and is left alone,
     * index 1 is replaced with d and notified as changed, and the trailing c is then removed.
     */
    private void refreshComplete(String jsonData) {
        if (!jsonData.equals("error")) { // 获取API成功
            Gson gson = new Gson();
            ChannelCateRet ret = gson.fromJson(jsonData, ChannelCateRet.class);

            List<ChannelCate> cates = ret.getCateList();
            if (mCateList.size() == 0) {
                for (int i=0; i<cates.size(); i++) {
                    mCateList.add(cates.get(i));
                }
                mCateAdapter.notifyDataSetChanged();
            }

            List<Channel> list = ret.getChannelList();
            if (list.size() == 0) { // 频道列表为空，显示空提示
                mRefreshLayout.showEmpty();
            } else {
                mRefreshLayout.showContent();

                for (int i=0; i<list.size(); i++) {
                    Channel tempChannel = list.get(i);

                    if (i < mChannelList.size()) {
                        Channel channel = mChannelList.get(i);
                        // Rows are compared by key alone, so a channel with the same key but a new
                        // name or count keeps its old object and is not redrawn.
                        if (!channel.getKey().equals(tempChannel.getKey())) {
                            this.mChannelList.set(i, tempChannel);
                            mAdapter.notifyItemChanged(i);
                        }
                    } else {
                        // Reached only once i has passed the old size, so i equals the current
                        // size and this appends.
                        this.mChannelList.add(i, tempChannel);
                        mAdapter.notifyItemInserted(i);
                    }
                }
            }

            // 有可能删除了频道
            int oldSize = this.mChannelList.size();
            int newSize = list.size();
            if (oldSize > newSize) { // 删除频道
                // Walks from the end backwards so that every index given to notifyItemRemoved is
                // still valid. This also runs when the new list is empty, and then it clears every
                // old row.
                for (int i=oldSize-1; i>=newSize; i--) {
                    this.mChannelList.remove(i);
                    mAdapter.notifyItemRemoved(i);
                }
            }
        }

        mIsLoading = false;
        // Stops the swipe spinner even when the request failed.
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Holds the activity through a WeakReference, so a pending reply does not keep a finished
     * activity alive; messages that arrive after it is collected are dropped.
     */
    private MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<ChannelSelectActivity> mActivity;

        public MyHandler(ChannelSelectActivity activity) {
            mActivity = new WeakReference<ChannelSelectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }

            // what is the code given to addGetRequestQueue, 0 from init and 1 from refresh; obj is
            // the reply text.
            switch (msg.what) {
                case 0:
                    mActivity.get().initComplete((String)msg.obj);
                    break;

                case 1:
                    mActivity.get().refreshComplete((String)msg.obj);
                    break;
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "CHANNEL_CATE_SELECT":
                    String type = intent.getStringExtra("type");
                    // The category list sends the category type and its row position; the position
                    // defaults to 0 when it is absent.
                    int position = intent.getIntExtra("position", 0);

                    mCateAdapter.setSelectPosition(position);
                    mCateAdapter.notifyDataSetChanged();

                    mType = type;

                    // Reloads the channels for the new type through the merge path in
                    // refreshComplete.
                    refresh();
                    break;

                case "CHANNEL_SELECT":
                    // ChannelSelectAdapter sends this broadcast on a row tap; this activity
                    // ignores the extras and only closes.
                    finish();
                    break;
            }
        }
    };
}
