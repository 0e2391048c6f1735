/*
 * Shows posts from the "/forum/nearby.php" endpoint in a swipe-refresh RecyclerView and keeps them
 * in step with both server responses and app-local broadcasts. JSON responses are parsed with
 * Gson. onDataReceived reconciles the first page into dataList position by position, and
 * onMoreDataReceived appends later pages. A LocalBroadcastManager receiver, registered in onCreate
 * and removed in onDestroy, edits the same dataList in place for likes, comments and deletions,
 * and refreshes after a post is published. Each change to dataList is followed by the matching
 * notify call on the wrapping HeaderFooterAdapter.
 */
package com.vallelin.work.activity.my;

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
import com.vallelin.work.activity.forum.PostAdapter;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FellowPostFragment extends BaseListFragment {
    /**
     * Backing list shared by reference with PostAdapter. The receiver and both data callbacks
     * change it directly, so each change must be paired with an adapter notify call.
     */
    private List<Post> dataList = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    private View rootView;

    /**
     * For the like, unlike, comment and comment-delete actions it only acts when both extras are
     * present and otype equals "6". It scans the whole list without breaking, so every entry whose
     * post id equals oid is updated.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");

            switch (intent.getAction()) {
                case "POST_PUBLISH":
                    refresh();
                    break;

                case "LIKE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).getPostid().equals(oid)) {
                                // Adjusts the cached count locally instead of reloading. For
                                // example, likenum 4 becomes 5 and isLike becomes "1"; UNLIKE does
                                // the reverse.
                                dataList.get(i).setLikenum(dataList.get(i).getLikenum() + 1);
                                dataList.get(i).setIsLike("1");
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;

                case "UNLIKE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).getPostid().equals(oid)) {
                                dataList.get(i).setLikenum(dataList.get(i).getLikenum() - 1);
                                dataList.get(i).setIsLike("0");
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;

                case "COMMENT":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).getPostid().equals(oid)) {
                                dataList.get(i).setCommentnum(dataList.get(i).getCommentnum() + 1);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;

                case "COMMENT_DELETE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).getPostid().equals(oid)) {
                                dataList.get(i).setCommentnum(dataList.get(i).getCommentnum() - 1);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;

                case "POST_DELETE":
                    // Deletion reads the "postid" extra rather than oid and ignores otype.
                    String postId = intent.getStringExtra("postid");
                    if (!TextUtils.isEmpty(postId)) {
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).getPostid().equals(postId)) {
                                dataList.remove(i);
                                adapter.notifyItemRemoved(i);
                                // Stopping after the first removal keeps the loop from going on
                                // with indices that shifted down by one after remove(i).
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the receiver is registered here rather than in onCreateView, it stays active
        // while the view is destroyed and recreated. onDestroy unregisters it on the same
        // application-context manager.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("POST_PUBLISH");
        intentFilter.addAction("LIKE");
        intentFilter.addAction("UNLIKE");
        intentFilter.addAction("COMMENT");
        intentFilter.addAction("COMMENT_DELETE");
        intentFilter.addAction("POST_DELETE");
        broadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy is built once and cached in rootView. Later calls reuse it, but
        // reload() still runs on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_fellow_post, container, false);

            final MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            MyRecyclerView recList = (MyRecyclerView) rootView.findViewById(R.id.rv_post_list);
            recList.setLayoutManager(new LinearLayoutManager(getActivity()));

            final GoldFlowView layoutFellow = (GoldFlowView) rootView.findViewById(R.id.layout_fellow);

            // PostAdapter receives the GoldFlowView from this layout and this fragment's simple
            // class name, along with the shared dataList.
            PostAdapter postAdapter = new PostAdapter(getActivity(), dataList, layoutFellow, this.getClass().getSimpleName());
            // The post adapter is wrapped in HeaderFooterAdapter, and every notify call in this
            // class goes to that wrapper.
            adapter = new HeaderFooterAdapter(getActivity(), postAdapter);
            recList.setAdapter(adapter);

            // 5dp, converted to pixels for the current screen density, is used as the item
            // spacing.
            int dp5 = DensityUtil.dp2px(MyApplication.getAppContext(), 5);
            recList.addItemDecoration(new SpaceItemDecoration(dp5));
            bindViews(swipeRefreshLayout, recList);
            setUrl("/forum/nearby.php");
        }
        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old parent so that the next onCreateView can return
        // the same instance and attach it to a new container.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            final GoldFlowView layoutFellow = (GoldFlowView) rootView.findViewById(R.id.layout_fellow);
            layoutFellow.removeCurrentView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onDataReceived(String data) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(data, PostListRet.class);
        List<Post> newDataList = postListRet.getPostList();

        // Replace changed items in place, append new ones, then drop the surplus tail
        for (int i = 0; i < newDataList.size(); i++) {
            Post newPost = newDataList.get(i);
            if (i < dataList.size()) {
                Post post = dataList.get(i);
                // An existing position is replaced only when its key or its author's age differs
                // from the incoming post. Otherwise the old object stays and no change is
                // signalled.
                if (!post.getKey().equals(newPost.getKey()) || !post.getUserInfo().getAge().equals(newPost.getUserInfo().getAge())) {
                    dataList.set(i, newPost);
                    adapter.notifyItemChanged(i);
                }
            } else {
                dataList.add(i, newPost);
                adapter.notifyItemInserted(i);
            }
        }

        // The size is read after the loop, which only sets or adds, so it equals the larger of the
        // old and new lengths. Example: 5 old posts and 3 new ones compare positions 0 to 2, then
        // remove index 4 and then index 3. Removing from the end keeps lower indices valid for
        // each notifyItemRemoved.
        int oldSize = dataList.size();
        int newSize = newDataList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                dataList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(data, PostListRet.class);

        // Appended items start at the old size. For example, 20 existing posts plus a page of 10
        // notify positions 20 to 29.
        int positionStart = dataList.size();
        int itemCount = postListRet.getPostList().size();
        dataList.addAll(postListRet.getPostList());
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
