/*
 * Shows a paged list of a user's fans, with the user taken from the "uid" intent extra and the
 * title chosen by whether that uid is the signed-in user's own. Paging and loading come from
 * BaseListActivity, set up with the fans_list endpoint, a page size of 15 and a fuid parameter.
 * The first page and any refresh arrive in onDataReceived, and later pages arrive in
 * onMoreDataReceived; both parse a FansListRet with Gson into the shared fans list that
 * FansAdapter renders through a HeaderFooterAdapter. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, keeps follow flags in step with follow actions and reloads
 * the list on login.
 */
package com.vallelin.work.activity.follow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Fans;
import com.vallelin.work.model.FansListRet;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

public class FansActivity extends BaseListActivity {
    private List<Fans> fans = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        String uid = getIntent().getStringExtra("uid");
        // The non-empty check matters because TextUtils.equals treats two nulls as equal: with no
        // stored uid and no extra, the page would otherwise be titled as the user's own.
        boolean isMine = TextUtils.equals(uid, userPrefs.getUid()) && !TextUtils.isEmpty(userPrefs.getUid());
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(isMine ? R.string.my_fans : R.string.other_fans));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.fans_list_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // FansAdapter gets this same list instance, so each change to fans below is followed by a
        // notify call on adapter.
        adapter = new HeaderFooterAdapter(this, new FansAdapter(this, fans));
        recyclerView.setAdapter(adapter);
        super.bindViews(swipeRefreshLayout, recyclerView);

        super.setUrl("/user/fans_list.php");
        super.setPageSize(15);
        super.setParams("fuid=" + uid);

        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("USER_FOLLOW");
        intentFilter.addAction("USER_UNFOLLOW");
        // The receiver is registered here and unregistered in onDestroy. The three actions are the
        // ones the switch in receiver handles.
        mLocalBroadcastManager.registerReceiver(receiver, intentFilter);

        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onDataReceived(String data) {
        FansListRet ret = new Gson().fromJson(data, FansListRet.class);
        List<Fans> list = ret.getFansList();
        for (int i = 0; i < list.size(); i++) {
            Fans t = list.get(i);
            if (i < fans.size()) {
                if (!fans.get(i).equals(t)) {
                    fans.set(i, t);
                    adapter.notifyItemChanged(i);
                }
            } else {
                fans.add(i, t);
                adapter.notifyItemInserted(i);
            }
        }
        // Removes from the end backwards, so each index still names the row being removed when
        // notifyItemRemoved is called.
        for (int i = fans.size() - 1; i >= list.size(); i--) {
            fans.remove(i);
            adapter.notifyItemRemoved(i);
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        FansListRet ret = new Gson().fromJson(data, FansListRet.class);
        List<Fans> list = ret.getFansList();
        // oldSize is read before addAll so that the inserted range starts at the first new row.
        // For example, 15 rows held plus 15 received notifies rows 15 to 29.
        int oldSize = fans.size();
        int addedCount = list.size();
        fans.addAll(list);
        adapter.notifyItemRangeInserted(oldSize, addedCount);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i == null || i.getAction() == null) return;
            String uid = i.getStringExtra("uid");
            switch (i.getAction()) {
                case "USER_FOLLOW":
                    // Only the first row whose user uid matches is changed. The User object is
                    // updated in place, so FansAdapter's click listener for that row sees the new
                    // flag even before the row is rebound.
                    for (int p = 0; p < fans.size(); p++) {
                        User user = fans.get(p).getFuserInfo();
                        if (TextUtils.equals(uid, user.getUid())) {
                            user.setFollow(true);
                            adapter.notifyItemChanged(p);
                            break;
                        }
                    }
                    break;
                case "USER_UNFOLLOW":
                    for (int p = 0; p < fans.size(); p++) {
                        User user = fans.get(p).getFuserInfo();
                        if (TextUtils.equals(uid, user.getUid())) {
                            user.setFollow(false);
                            adapter.notifyItemChanged(p);
                            break;
                        }
                    }
                    break;
                // A login can change what the list shows, so the whole list is fetched again
                // through the base class's refresh.
                case "LOGIN":
                    refresh();
                    break;
            }
        }
    };
}
