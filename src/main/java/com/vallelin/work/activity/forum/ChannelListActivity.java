/*
 * Lists forum channels of the type named in the launching intent, titled with the optional name
 * extra. The base swipe activity loads pages from CHANNEL_LIST. initRecyclerView merges a full
 * reload into mChannelList row by row, and addRecyclerView appends later pages. Local broadcasts
 * about posts being published or deleted trigger refresh().
 */
package com.vallelin.work.activity.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListActivity extends BaseSwipeActivity {

    /**
     * Shared with ChannelListAdapter; there is no header, so list index and adapter position are
     * equal.
     */
    private List<Channel> mChannelList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        TextView titleView = (TextView) findViewById(R.id.title);
        // Without the name extra, the layout's own title text is kept.
        if (getIntent().hasExtra("name")) {
            titleView.setText(getIntent().getStringExtra("name"));
        }

        MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_all_channel_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ChannelListAdapter channelListAdapter = new ChannelListAdapter(this, mChannelList);
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, channelListAdapter);
        recyclerView.setAdapter(mRecyclerAdapter);

        super.setRefreshAndMore(refreshLayout, recyclerView);
        super.setUrlApi(ApiConf.CHANNEL_LIST);
        // A missing type extra is sent as type=null.
        super.setUrlArg("type=" + getIntent().getStringExtra("type"));
        super.setNum(20);
        init();

        // Registered once the adapter exists and unregistered in onDestroy, so a refresh can't be
        // triggered after destruction.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("POST_DELETE");
        intentFilter.addAction("POST_PUBLISH");
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void initRecyclerView(String jsonData) {
        // Every channel is parsed into newChannelList before mChannelList is touched, so a JSON
        // error leaves the shown list exactly as it was.
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray channels = jsonObject.getJSONArray("channelList");
            List<Channel> newChannelList = new ArrayList<>();
            for (int i = 0; i < channels.length(); i++) {
                Channel channel = new Channel();
                channel.parse((JSONObject) channels.get(i));
                newChannelList.add(channel);
            }
            // Channels are compared by position and key only. Example: 3 shown and 5 new channels
            // rebind any changed rows among 0 to 2 and insert rows 3 and 4.
            for (int i = 0; i < newChannelList.size(); i++) {
                Channel thisChannel = newChannelList.get(i);
                if (i < mChannelList.size()) {
                    Channel currentChannel = mChannelList.get(i);
                    if (!currentChannel.getKey().equals(thisChannel.getKey())) {
                        mChannelList.set(i, thisChannel);
                        mRecyclerAdapter.notifyItemChanged(i);
                    }
                } else {
                    mChannelList.add(i, thisChannel);
                    mRecyclerAdapter.notifyItemInserted(i);
                }
            }
            int currentSize = mChannelList.size();
            int size = newChannelList.size();
            if (currentSize > size) {
                // Removing from the highest index down keeps the indices still to be removed
                // valid.
                for (int i = currentSize - 1; i >= size; i--) {
                    //删除多余的Item
                    mChannelList.remove(i);
                    mRecyclerAdapter.notifyItemRemoved(i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray channels = jsonObject.getJSONArray("channelList");
            // The size is read before appending: 20 rows plus 20 parsed channels notify positions
            // 20 to 39.
            int position = mChannelList.size();
            int itemCount = channels.length();
            for (int i = 0; i < channels.length(); i++) {
                Channel channel = new Channel();
                channel.parse((JSONObject) channels.get(i));
                mChannelList.add(channel);
            }
            mRecyclerAdapter.notifyItemRangeInserted(position, itemCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
