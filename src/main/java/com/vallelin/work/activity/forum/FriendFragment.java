/*
 * Shows a pull-to-refresh list of posts loaded from "/forum/friend.php" through the shared
 * BaseListFragment loading flow. onCreateView builds the views once and keeps rootView, so later
 * calls reuse the same views, adapter and posts list. Responses come back through two methods:
 * onDataReceived merges the first page into posts in place, and onMoreDataReceived appends a
 * further page. The public like, comment and removal methods patch entries by post id and notify
 * the adapter with the same index. No header is added, so adapter positions equal indices in
 * posts.
 */
package com.vallelin.work.activity.forum;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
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

public class FriendFragment extends BaseListFragment {

    /**
     * Cached view tree, reused on every later onCreateView so the adapter and posts stay bound to
     * the same views.
     */
    private View rootView;
    /**
     * Shared by reference with PostAdapter; every change here must be followed by the matching
     * notify call on adapter, or the list and the rows drift apart.
     */
    private List<Post> posts = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds and binds the views; later calls skip straight to the
        // empty-text and reload steps.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_friend, container, false);

            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            MyRecyclerView recyclerView = (MyRecyclerView)rootView.findViewById(R.id.rv_post_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            GoldFlowView goldFlowView = (GoldFlowView)rootView.findViewById(R.id.layout_friend);
            // The simple class name passed here is the same tag that addLike and removeLike
            // compare against.
            PostAdapter postAdapter = new PostAdapter(getActivity(), posts, goldFlowView, getClass().getSimpleName());
            adapter = new HeaderFooterAdapter(getActivity(), postAdapter);
            recyclerView.setAdapter(adapter);
            int space = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            recyclerView.addItemDecoration(new SpaceItemDecoration(space));

            super.bindViews(swipeRefreshLayout, recyclerView);
            super.setUrl("/forum/friend.php");
        }


        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        // This sits outside the build block, so the empty-list text follows the current login
        // state each time; a non-empty uid picks the logged-in message.
        if (!TextUtils.isEmpty(userPrefs.getUid())) {
            swipeRefreshLayout.setEmptyStr(getString(R.string.forum_empty_good_login));
        } else {
            swipeRefreshLayout.setEmptyStr(getString(R.string.forum_empty_good));
        }
        // Unlike the other forum tabs, this reloads on every view creation, not only the first.
        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached rootView from its old container so it can be attached again when
        // onCreateView returns it next time.
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
            GoldFlowView goldFlowView = (GoldFlowView)rootView.findViewById(R.id.layout_friend);
            goldFlowView.removeCurrentView();
        }
    }

    /**
     * Needs onCreateView to have run first, because rootView is used without a null check. The
     * spinner shows at once, and the base refresh runs 500 ms later; the qualified super call
     * skips any override in this class.
     */
    public void startRefresh() {
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                FriendFragment.super.refresh();
            }
        }, 500);
    }

    @Override
    public void onDataReceived(String jsonString) {
        Gson gson = new Gson();
        PostListRet ret;
        // On a parse failure the stack trace is printed and the method returns before
        // super.onDataReceived, leaving posts unchanged.
        try {
            ret = gson.fromJson(jsonString, PostListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        List<Post> newPostList = ret.getPostList();
        // Merges position by position instead of swapping the whole list. A row is replaced only
        // when its key or its author's age differs, and indices past the old size are inserted.
        for (int i = 0; i < newPostList.size(); ++i) {
            Post newPost = newPostList.get(i);
            if (i < posts.size()) {
                Post oldPost = posts.get(i);
                if (!oldPost.getKey().equals(newPost.getKey()) || !oldPost.getUserInfo().getAge().equals(newPost.getUserInfo().getAge())) {
                    posts.set(i, newPost);
                    adapter.notifyItemChanged(i);
                }
            } else {
                posts.add(i, newPost);
                adapter.notifyItemInserted(i);
            }
        }
        // After the loop, posts holds at least newNum items. Extra old items are dropped from the
        // last index down, so indices stay valid. Example: 5 old and 3 new removes index 4, then
        // 3.
        int oldNum = posts.size();
        int newNum = newPostList.size();
        if (oldNum > newNum) {
            for (int i = oldNum - 1; i >= newNum; --i) {
                posts.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
        super.onDataReceived(jsonString);
    }

    @Override
    public void onMoreDataReceived(String jsonString) {
        Gson gson = new Gson();
        PostListRet ret;
        try {
            ret = gson.fromJson(jsonString, PostListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // New rows start at the old size. Example: 10 existing posts plus 4 new gives an inserted
        // range of 10 to 13.
        int start = posts.size();
        int num = ret.getPostList().size();
        posts.addAll(ret.getPostList());
        adapter.notifyItemRangeInserted(start, num);
    }

    public void addLike(String postid, String className) {
        // Calls tagged with this class's simple name are ignored, while an empty tag still
        // applies. Every post with the id is updated, because the loop does not stop at the first
        // match.
        if (!TextUtils.isEmpty(className) && className.equals(getClass().getSimpleName())) return;
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setLikenum(post.getLikenum() + 1);
                    post.setIsLike("1");
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Same tag and id rules as addLike, but it lowers the count by one and clears the like flag.
     */
    public void removeLike(String postid, String className) {
        if (!TextUtils.isEmpty(className) && className.equals(getClass().getSimpleName())) return;
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setLikenum(post.getLikenum() - 1);
                    post.setIsLike("0");
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Raises the comment count of each post with this id; an empty id changes nothing.
     */
    public void addComment(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setCommentnum(post.getCommentnum() + 1);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void removeComment(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setCommentnum(post.getCommentnum() - 1);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void removePost(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            // Walks from the end so a removal never shifts indices still to be visited; every
            // entry with the id is removed.
            for (int i = posts.size() - 1; i >= 0; --i) {
                if (posts.get(i).getPostid().equals(postid)) {
                    posts.remove(i);
                    adapter.notifyItemRemoved(i);
                }
            }
        }
    }

}
