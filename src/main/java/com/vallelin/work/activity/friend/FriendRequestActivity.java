/*
 * Lists incoming friend requests from the request list endpoint in pages of 20, with an
 * empty-state text on the refresh layout. onCreate wraps FriendRequestAdapter in a
 * HeaderFooterAdapter and hands the views to the base list loader. Responses arrive in
 * onDataReceived, which merges a full list, and in onMoreDataReceived, which appends a page.
 * requestList is shared with the inner adapter, so each change here is followed by a notify on the
 * wrapper.
 */
package com.vallelin.work.activity.friend;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.FriendRequest;
import com.vallelin.work.model.FriendRequestListRet;

import java.util.ArrayList;
import java.util.List;

// 新朋友
public class FriendRequestActivity extends BaseListActivity {
    private List<FriendRequest> requestList = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request);

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.new_friend_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.friend_request_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FriendRequestAdapter myAdapter = new FriendRequestAdapter(this, requestList);
        adapter = new HeaderFooterAdapter(this, myAdapter);
        recyclerView.setAdapter(adapter);

        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/friend/request_list.php");
        super.setPageSize(20);

        reload();
    }

    @Override
    public void onDataReceived(String data) {
        FriendRequestListRet ret = new Gson().fromJson(data, FriendRequestListRet.class);
        List<FriendRequest> tmpList = ret.getRequestList();
        // Index-by-index merge: a differing key replaces the row, extra items are appended, and
        // trailing old items are removed. No header is added on this screen, so list index and
        // adapter position are the same.
        for (int i=0; i<tmpList.size(); i++) {
            FriendRequest item = tmpList.get(i);
            if (i < requestList.size()) {
                // update
                if (!requestList.get(i).getKey().equals(item.getKey())) {
                    requestList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // new item
                requestList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        // has deleted items
        if (requestList.size() > tmpList.size()) {
            // Walks backward so removing one index never moves the ones still to be removed.
            for (int i=requestList.size()-1; i>=tmpList.size(); i--) {
                requestList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        final FriendRequestListRet ret = new Gson().fromJson(data, FriendRequestListRet.class);
        // Positions equal list indices here, so the new range starts at the current size: with 20
        // existing items it starts at 20.
        int startIdx = requestList.size();
        int itemCount = ret.getRequestList().size();
        for (int i=0; i<itemCount; i++) {
            requestList.add(ret.getRequestList().get(i));
        }
        adapter.notifyItemRangeInserted(startIdx, itemCount);
    }
}
