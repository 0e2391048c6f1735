/*
 * Shows the topics a given user follows as a paged list. BaseListFragment drives the loading, and
 * TopicFollowAdapter, wrapped in HeaderFooterAdapter, draws the rows. Full loads arrive in
 * onDataReceived and extra pages in onMoreDataReceived; both edit the shared topicFollows list and
 * notify the wrapper by position. A local broadcast receiver, registered in onCreate and removed
 * in onDestroy, keeps rows in step with topic follow changes and refreshes on login. isSelf
 * decides whether a change refreshes or trims the list or only flips a row's flag.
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
import com.vallelin.work.model.Topic;
import com.vallelin.work.model.TopicFollow;
import com.vallelin.work.model.TopicFollowListRet;

import java.util.ArrayList;
import java.util.List;

public class TopicFollowFragment extends BaseListFragment {
    private String uid;
    private boolean isSelf;
    private View rootView;
    private HeaderFooterAdapter adapter;
    /**
     * This single list instance is handed to TopicFollowAdapter, so it must be changed in place,
     * never replaced, for the adapter to see updates.
     */
    private List<TopicFollow> topicFollows = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            uid = getArguments().getString("uid");
        }
        // The non-empty check stops a logged-out viewer from counting as self: with both uids
        // null, or both empty, TextUtils.equals alone returns true.
        isSelf = TextUtils.equals(uid, userPrefs.getUid())
                && !TextUtils.isEmpty(userPrefs.getUid());

        // Registering in onCreate rather than onCreateView lets the receiver outlive view
        // recreation, pairing it with the unregister in onDestroy; the application context keeps
        // it apart from the activity.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("TOPIC_FOLLOW");
        filter.addAction("TOPIC_UNFOLLOW");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated hierarchy is kept across view recreation, so views, adapters and request
        // settings are built only once, while reload still runs on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) rootView
                    .findViewById(R.id.swiperefresh);
            refreshLayout.setEmptyStr(getString(R.string.follow_list_empty));
            MyRecyclerView listView = (MyRecyclerView) rootView
                    .findViewById(R.id.recycler_list);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new HeaderFooterAdapter(getActivity(), new TopicFollowAdapter(getActivity(), topicFollows));
            listView.setAdapter(adapter);
            super.bindViews(refreshLayout, listView);

            super.setUrl("/user/topic_follow_list.php");
            super.setPageSize(15);
            super.setParams("fuid=" + uid);
        }


        reload();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept view so the next onCreateView can return it again, since a view that
        // still has a parent can't be added to another.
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
        TopicFollowListRet ret = new Gson().fromJson(body, TopicFollowListRet.class);
        List<TopicFollow> others = ret.getFollowList();
        // Update changed items in place, append new ones, then drop the surplus tail
        for (int i=0; i < others.size(); i++) {
            TopicFollow newOne = others.get(i);
            if (i < topicFollows.size()) {
                TopicFollow oldOne = topicFollows.get(i);
                if(!oldOne.equals(newOne)) {
                    topicFollows.set(i, newOne);
                    adapter.notifyItemChanged(i);
                }
            } else {
                topicFollows.add(i, newOne);
                adapter.notifyItemInserted(i);
            }
        }

        // Measured after the loop above, this size exceeds newSize only when the old list was
        // longer than the response.
        int oldSize = topicFollows.size();
        int newSize = others.size();
        if (oldSize > newSize) {
            // Removing from the end keeps every remaining index valid and matches the positions
            // given to notifyItemRemoved.
            for (int i = oldSize - 1; i >= newSize; i--) {
                topicFollows.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String body) {
        TopicFollowListRet ret = new Gson().fromJson(body, TopicFollowListRet.class);
        List<TopicFollow> others = ret.getFollowList();
        int oldSize = topicFollows.size();
        int newSize = others.size();
        // The inserted range starts at the old size and spans the page's count; for example, 15
        // rows plus a page of 15 inserts positions 15–29.
        topicFollows.addAll(others);
        adapter.notifyItemRangeInserted(oldSize, newSize);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String topicId = intent.getStringExtra("topicid");
            switch(intent.getAction()) {
                case "TOPIC_FOLLOW": {
                    // The viewer's own list is refreshed rather than patched. In another user's
                    // list, only the first row with that topicid gets its flag set.
                    if(isSelf) {
                        refresh();
                        return;
                    }

                    for (int i=0; i<topicFollows.size(); i++) {
                        Topic topic = topicFollows.get(i).getTopicInfo();
                        if (TextUtils.equals(topicId, topic.getTopicid())) {
                            topic.setFollow(true);
                            adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                break;

                case "TOPIC_UNFOLLOW": {
                    for (int i=0; i<topicFollows.size(); i++) {
                        Topic topic = topicFollows.get(i).getTopicInfo();
                        if (TextUtils.equals(topicId, topic.getTopicid())) {
                            // In the viewer's own list the unfollowed topic's row is removed.
                            // Anywhere else the row stays and only its flag is cleared.
                            if(isSelf) {
                                topicFollows.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }

                            topic.setFollow(false);
                            adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                break;

                // A login changes who the viewer is, so the whole list is refreshed.
                case "LOGIN": {
                    refresh();
                }
                break;
            }
        }
    };
}
