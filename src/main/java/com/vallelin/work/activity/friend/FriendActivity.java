/*
 * Shows the user's friend list under a clickable header that opens the friend request screen and
 * carries a request-count badge. onCreate wraps FriendAdapter in a HeaderFooterAdapter and points
 * the base list loader at the friend list endpoint. It also registers a local broadcast receiver,
 * which onDestroy unregisters. Server responses arrive in onDataReceived, which merges them into
 * friendList in place. friendList is shared by reference with FriendAdapter, so every change to it
 * is followed by a notify call on the wrapping adapter, with positions shifted by one for the
 * header.
 */
package com.vallelin.work.activity.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.FriendListRet;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendActivity extends BaseListActivity {
    /**
     * Same list object FriendAdapter reads from; list index i is adapter position i+1 because the
     * header sits at position 0.
     */
    private List<User> friendList = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_friendlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FriendAdapter friendAdapter = new FriendAdapter(this, friendList);
        adapter = new HeaderFooterAdapter(this, friendAdapter);
        recyclerView.setAdapter(adapter);

        // The header is inflated before updateRequestBadge runs and before the receiver is
        // registered, since both look up the badge view inside it.
        headerView = getLayoutInflater().inflate(R.layout.header_friend, null);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(headerParams);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendActivity.this, FriendRequestActivity.class);
                startActivity(intent);
            }
        });
        adapter.addHeaderView(headerView);

        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/friend/list.php");
        // Paging is turned off, so reload fetches the whole friend list in one request.
        super.setLoadMoreEnabled(false);

        // Runs before the first load so the badge shows the stored count right away.
        updateRequestBadge();

        // 注册广播 intent filter
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTICE_UPDATE");
        filter.addAction("NOTE_UPDATE");
        filter.addAction("ACCEPT_FRIEND_COMPLETE");
        filter.addAction("FRIEND_DEL");
        // Paired with unregisterReceiver in onDestroy, so the receiver is not left registered
        // after the screen goes away.
        broadcastManager.registerReceiver(receiver, filter);

        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // 接收好友请求数、备注、接受好友和删除好友的广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            // NOTE_UPDATE refetches the whole list rather than patching one row, and
            // ACCEPT_FRIEND_COMPLETE puts the new friend first without a server trip.
            switch (action) {
                case "NOTICE_UPDATE":
                    updateRequestBadge();
                    break;
                case "NOTE_UPDATE":
                    reload();
                    break;
                case "ACCEPT_FRIEND_COMPLETE":
                    User friendInfo = (User) intent.getSerializableExtra("user");
                    // The new friend goes to list index 0, which is adapter position 1 after the
                    // header.
                    friendList.add(0, friendInfo);
                    adapter.notifyItemInserted(1);
                    break;
                case "FRIEND_DEL":
                    // A deleted friend closes the whole list screen rather than removing one row.
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String data) {
        // Merges the fresh list into friendList by index: a row is replaced only when its key
        // differs, extra rows are appended, and surplus old rows are dropped. Example: old A,B,C
        // and received A,D leaves index 0 alone, puts D in place of B at position 2, then removes
        // C at index 2, which is position 3.
        FriendListRet ret = new Gson().fromJson(data, FriendListRet.class);
        List<User> receivedList = ret.getFriendList();
        for (int i=0; i<receivedList.size(); i++) {
            User item = receivedList.get(i);
            if (i < friendList.size()) {
                // update
                if (!friendList.get(i).getKey().equals(item.getKey())) {
                    friendList.set(i, item);
                    adapter.notifyItemChanged(i+1);
                }
            } else {
                // new item
                friendList.add(i, item);
                adapter.notifyItemInserted(i+1);
            }
        }
        // has deleted items
        if (friendList.size() > receivedList.size()) {
            // Removes from the end backward so the indices still to be removed do not shift.
            for (int i=friendList.size()-1; i>=receivedList.size(); i--) {
                friendList.remove(i);
                adapter.notifyItemRemoved(i+1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        final FriendListRet ret = new Gson().fromJson(data, FriendListRet.class);
        // The +1 skips the header: with 5 friends the first new row lands at position 6.
        int startIdx = friendList.size() + 1;
        int itemCount = ret.getFriendList().size();
        for (int i=0; i<itemCount; i++) {
            friendList.add(ret.getFriendList().get(i));
        }
        adapter.notifyItemRangeInserted(startIdx, itemCount);
    }

    public void updateRequestBadge() {
        // The count comes from stored preferences, not from the list response; zero or less hides
        // the badge.
        int RequestCount = userPrefs.getFriendRequestNum();
        TextView textView = (TextView) headerView.findViewById(R.id.friend_request_num);
        // A fixed locale makes the number's formatting independent of the device's default locale.
        textView.setText(String.format(Locale.CHINA, "%d", RequestCount));
        if (RequestCount > 0) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
