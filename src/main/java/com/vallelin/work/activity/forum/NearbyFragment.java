/*
 * Shows the nearby post list from "/forum/nearby.php" using the BaseListFragment loading flow. The
 * first onCreateView builds the views, binds them to the base class and starts the first load;
 * later calls return the cached rootView unchanged. onDataReceived merges a fresh page into posts
 * in place, and onMoreDataReceived appends the next page. The like, comment and removal methods
 * adjust posts by id. With no header, each notify call uses the posts index directly.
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

public class NearbyFragment extends BaseListFragment {

    /**
     * Kept after the first build so later onCreateView calls reuse the same views, adapter and
     * posts list.
     */
    private View rootView;
    /**
     * The same list object PostAdapter reads; each change here is paired with a notify call on
     * adapter.
     */
    private List<Post> posts = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Setup and the first reload happen only once; a reused rootView skips them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_nearby, container, false);

            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            MyRecyclerView recyclerView = (MyRecyclerView)rootView.findViewById(R.id.rv_post_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            GoldFlowView goldFlowView = (GoldFlowView)rootView.findViewById(R.id.layout_near);
            // The simple class name given here is the tag that addLike and removeLike filter on.
            PostAdapter postAdapter = new PostAdapter(getActivity(), posts, goldFlowView, getClass().getSimpleName());
            adapter = new HeaderFooterAdapter(getActivity(), postAdapter);
            recyclerView.setAdapter(adapter);
            int space = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            recyclerView.addItemDecoration(new SpaceItemDecoration(space));

            super.bindViews(swipeRefreshLayout, recyclerView);
            super.setUrl("/forum/nearby.php");
            reload();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the cached rootView from its old parent so it can be re-attached, then calls
        // removeCurrentView on the flow view inside it.
        if(rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
            GoldFlowView goldFlowView = (GoldFlowView)rootView.findViewById(R.id.layout_near);
            goldFlowView.removeCurrentView();
        }
    }

    /**
     * rootView must already exist. The spinner shows now, and the base refresh is posted to run
     * 500 ms later through the qualified super call.
     */
    public void startRefresh() {
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                NearbyFragment.super.refresh();
            }
        }, 500);
    }

    @Override
    public void onDataReceived(String jsonString) {
        Gson gson = new Gson();
        PostListRet ret;
        try {
            // If parsing throws, the trace is printed and the method returns before
            // super.onDataReceived, so posts keeps its old contents.
            ret = gson.fromJson(jsonString, PostListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        List<Post> newPostList = ret.getPostList();
        // Compares old and new posts slot by slot. A slot is replaced only when its key or its
        // author's age changed; new slots past the old end are inserted.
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
        int oldNum = posts.size();
        int newNum = newPostList.size();
        // Trims surplus old posts from the end down. Example: 6 old and 4 new removes index 5,
        // then 4.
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

        // The inserted range begins at the old size. Example: 8 posts plus 5 new notifies
        // positions 8 to 12.
        int start = posts.size();
        int num = ret.getPostList().size();
        posts.addAll(ret.getPostList());
        adapter.notifyItemRangeInserted(start, num);
    }

    public void addLike(String postid, String className) {
        // Ignored when tagged with this class's simple name; otherwise each post with the id gains
        // one like and the flag "1".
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

    public void removeLike(String postid, String className) {
        // The reverse of addLike, under the same tag check: one like fewer and the flag "0".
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
     * Each post with the id gets one more comment; an empty id changes nothing.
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

    /**
     * Each post with the id gets one comment fewer.
     */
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
            // After a removal, i is stepped back so the next item, now at the same index, is also
            // checked.
            for (int i = 0; i < posts.size(); ++i) {
                if (posts.get(i).getPostid().equals(postid)) {
                    posts.remove(i);
                    adapter.notifyItemRemoved(i);
                    --i;
                }
            }
        }
    }

}
