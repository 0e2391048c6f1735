/*
 * Shows the users a given user follows as a paged list, loaded through BaseListFragment and drawn
 * by FollowAdapter inside HeaderFooterAdapter. onDataReceived reconciles a full load into the
 * shared follows list position by position, and onMoreDataReceived appends later pages. The
 * receiver, registered in onCreate and removed in onDestroy, handles LOGIN and the USER_FOLLOW and
 * USER_UNFOLLOW broadcasts FollowAdapter sends after a successful request. FollowAdapter reads the
 * same Follow objects, so flipping a user's flag here and notifying that row is enough to restyle
 * its button.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Follow;
import com.vallelin.work.model.FollowListRet;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserFollowFragment extends BaseListFragment {
    private String uid;
    private boolean isSelf;
    private View rootView;
    private HeaderFooterAdapter adapter;
    /**
     * This list is FollowAdapter's data, so it is edited in place, and each edit is followed by
     * the matching notify call on the wrapper.
     */
    private List<Follow> follows = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            uid = getArguments().getString("uid");
        }
        // Requiring a non-empty uid keeps a logged-out viewer from matching, since
        // TextUtils.equals returns true for two nulls or two empty strings.
        isSelf = TextUtils.equals(uid, userPrefs.getUid())
                && !TextUtils.isEmpty(userPrefs.getUid());

        // Registration lasts from onCreate to onDestroy, so broadcasts are still handled while the
        // view is torn down and rebuilt.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("USER_FOLLOW");
        filter.addAction("USER_UNFOLLOW");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view, both adapters and the request settings are created once and reused; only
        // reload repeats on each call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) rootView
                    .findViewById(R.id.swiperefresh);
            refreshLayout.setEmptyStr(getString(R.string.follow_list_empty));
            MyRecyclerView listView = (MyRecyclerView) rootView
                    .findViewById(R.id.recycler_list);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new HeaderFooterAdapter(getActivity(), new FollowAdapter(getActivity(), follows));
            listView.setAdapter(adapter);
            super.bindViews(refreshLayout, listView);

            super.setUrl("/user/follow_list.php");
            super.setPageSize(15);
            super.setParams("fuid=" + uid);
        }

        reload();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without detaching, returning the kept view from the next onCreateView would fail,
        // because it would still have a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onDataReceived(String body) {
        FollowListRet ret = new Gson().fromJson(body, FollowListRet.class);
        List<Follow> others = ret.getFollowList();
        // Update changed items in place, append new ones, then drop the surplus tail
        for (int i=0; i < others.size(); i++) {
            Follow newOne = others.get(i);
            if (i < follows.size()) {
                Follow oldOne = follows.get(i);
                if(!oldOne.equals(newOne)) {
                    follows.set(i, newOne);
                    adapter.notifyItemChanged(i);
                }
            } else {
                follows.add(i, newOne);
                adapter.notifyItemInserted(i);
            }
        }

        int oldSize = follows.size();
        int newSize = others.size();
        if (oldSize > newSize) {
            // Walking down from the end keeps indices valid while removing, and each
            // notifyItemRemoved gets the position that was just removed.
            for (int i = oldSize - 1; i >= newSize; i--) {
                follows.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String body) {
        FollowListRet ret = new Gson().fromJson(body, FollowListRet.class);
        List<Follow> others = ret.getFollowList();
        int oldSize = follows.size();
        int newSize = others.size();
        // Appends one page after the current rows; for example, 30 rows plus a page of 15 inserts
        // positions 30–44.
        follows.addAll(others);
        adapter.notifyItemRangeInserted(oldSize, newSize);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // For USER_FOLLOW and USER_UNFOLLOW this is the fuid FollowAdapter put in its
            // broadcast.
            String userId = intent.getStringExtra("uid");
            switch(intent.getAction()) {
                case "USER_FOLLOW": {
                    // The viewer's own list is refreshed as a whole. In another user's list, only
                    // the first row with that uid is marked as followed.
                    if(isSelf) {
                        refresh();
                        return;
                    }

                    for (int i=0; i<follows.size(); i++) {
                        User user = follows.get(i).getFuserInfo();
                        if (TextUtils.equals(userId, user.getUid())) {
                            user.setFollow(true);
                            adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                break;

                case "USER_UNFOLLOW": {
                    for (int i=0; i<follows.size(); i++) {
                        User user = follows.get(i).getFuserInfo();
                        if (TextUtils.equals(userId, user.getUid())) {
                            // An unfollow removes the row from the viewer's own list; elsewhere
                            // the row stays and its button switches back to follow.
                            if(isSelf) {
                                follows.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }

                            user.setFollow(false);
                            adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                break;

                // A login changes who the viewer is, so the list is refreshed.
                case "LOGIN": {
                    refresh();
                }
                break;
            }
        }
    };
}
