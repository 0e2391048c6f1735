/*
 * Shows the featured post list from "/forum/good.php" with a header row holding a channel grid and
 * an "all" entry that opens ChannelActivity. Views, header and first load are set up only on the
 * first onCreateView; the cached rootView is reused afterwards. onDataReceived refreshes the
 * channel grid when the channel list changes and merges posts in place, and onMoreDataReceived
 * appends pages. The header occupies adapter position 0, so every notify call here uses the posts
 * index plus one. The like, comment and removal methods patch posts by id in the same way.
 */
package com.vallelin.work.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.forum.channel.ChannelActivity;
import com.vallelin.work.activity.forum.channel.ChannelRecommendAdapter;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class GoodFragment extends BaseListFragment {

    private View rootView;
    /**
     * Header row added to the adapter once; bindChannelGrid looks up its grid each time channels
     * change.
     */
    private View headerView;
    private List<Post> posts = new ArrayList<>();
    /**
     * Replaced by the list from the latest response, not copied, when it differs from the current
     * one.
     */
    private List<Channel> channels = new ArrayList<>();
    private HeaderFooterAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below, including the first reload, runs only when the view tree does not
        // exist yet.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_good, container, false);

            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);

            MyRecyclerView recyclerView = (MyRecyclerView)rootView.findViewById(R.id.rv_post_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            GoldFlowView goldFlowView = (GoldFlowView)rootView.findViewById(R.id.layout_good);
            PostAdapter postAdapter = new PostAdapter(getActivity(), posts, goldFlowView, getClass().getSimpleName());
            adapter = new HeaderFooterAdapter(getActivity(), postAdapter);

            recyclerView.setAdapter(adapter);

            // Inflated without a parent, so it has no layout params of its own; width and height
            // are set explicitly on the next lines.
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.head_good_post, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerView.setLayoutParams(lp);//设置headview的宽度

            LinearLayout allCateLayout = (LinearLayout) headerView.findViewById(R.id.all_cate);
            allCateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    startActivity(intent);
                }
            });
            // Puts the header at adapter position 0, which is the reason for the +1 on every post
            // notification in this class.
            adapter.addHeaderView(headerView);

            int space = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            recyclerView.addItemDecoration(new SpaceItemDecoration(space));

            super.bindViews(swipeRefreshLayout, recyclerView);
            super.setUrl("/forum/good.php");

            // Loads once at creation; a reused rootView is returned without reloading.
            reload();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached rootView from its previous container so it can be attached again on
        // the next onCreateView.
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

    /**
     * Needs rootView to exist. It shows the spinner immediately and calls the base refresh after
     * 500 ms, bypassing any override in this class.
     */
    public void startRefresh() {
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                GoodFragment.super.refresh();
            }
        }, 500);
    }

    //设置显示分类
    private void bindChannelGrid() {
        // Builds a new grid adapter over the current channels on each call. The local variable
        // named adapter shadows the list adapter field.
        GridView gridView = (GridView) headerView.findViewById(R.id.channel_recommend);
        ChannelRecommendAdapter adapter = new ChannelRecommendAdapter(channels,getActivity());
        gridView.setAdapter(adapter);
    }

    @Override
    public void onDataReceived(String jsonString) {
        Gson gson = new Gson();
        PostListRet ret;
        try {
            // A parse failure prints the trace and returns before super.onDataReceived, so neither
            // channels nor posts change.
            ret = gson.fromJson(jsonString, PostListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        List<Channel> newChannelList = ret.getChannelList();
        // The grid is rebuilt only when the channel list compares unequal to the current one.
        if (!channels.equals(newChannelList)) {
            this.channels = newChannelList;
            bindChannelGrid();
        }

        List<Post> newPostList = ret.getPostList();
        // Merges by position. A post is replaced only if its key or its author's age differs;
        // extra new posts are inserted. Example: posts index 2 is adapter row 3.
        for (int i = 0; i < newPostList.size(); ++i) {
            Post newPost = newPostList.get(i);
            if (i < posts.size()) {
                Post oldPost = posts.get(i);
                if (!oldPost.getKey().equals(newPost.getKey()) ||
                        !oldPost.getUserInfo().getAge().equals(newPost.getUserInfo().getAge())) {
                    posts.set(i, newPost);
                    adapter.notifyItemChanged(i + 1);
                }
            } else {
                posts.add(i, newPost);
                adapter.notifyItemInserted(i + 1);
            }
        }
        int oldNum = posts.size();
        int newNum = newPostList.size();
        // posts now holds at least newNum items. Surplus old ones are removed from the end, each
        // notified at index + 1. Example: 4 old and 2 new removes posts 3 and 2, which are rows 4
        // and 3.
        if (oldNum > newNum) {
            for (int i = oldNum - 1; i >= newNum; --i) {
                posts.remove(i);
                adapter.notifyItemRemoved(i + 1);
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

        // The offset of 1 skips the header. Example: with 10 posts in rows 1 to 10, new posts
        // begin at row 11.
        int start = posts.size() + 1;
        int num = ret.getPostList().size();
        posts.addAll(ret.getPostList());
        adapter.notifyItemRangeInserted(start, num);
    }

    public void addLike(String postid, String className) {
        // A call tagged with this class's simple name, the tag given to PostAdapter, is ignored.
        // Every post with the id gets one more like and the like flag "1".
        if (!TextUtils.isEmpty(className) && className.equals(getClass().getSimpleName())) return;
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setLikenum(post.getLikenum() + 1);
                    post.setIsLike("1");
                    adapter.notifyItemChanged(i + 1);
                }
            }
        }
    }

    /**
     * Same filtering as addLike. It takes one like off each matching post and sets the flag to
     * "0".
     */
    public void removeLike(String postid, String className) {
        if (!TextUtils.isEmpty(className) && className.equals(getClass().getSimpleName())) return;
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setLikenum(post.getLikenum() - 1);
                    post.setIsLike("0");
                    adapter.notifyItemChanged(i + 1);
                }
            }
        }
    }

    /**
     * Adds one to the comment count of every post with this id; an empty id does nothing.
     */
    public void addComment(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setCommentnum(post.getCommentnum() + 1);
                    adapter.notifyItemChanged(i + 1);
                }
            }
        }
    }

    /**
     * Subtracts one from the comment count of every post with this id.
     */
    public void removeComment(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                Post post = posts.get(i);
                if (post.getPostid().equals(postid)) {
                    post.setCommentnum(post.getCommentnum() - 1);
                    adapter.notifyItemChanged(i + 1);
                }
            }
        }
    }

    /**
     * Walks forward and steps i back after each removal, so the item that slid into slot i is
     * checked too; every match is removed.
     */
    public void removePost(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < posts.size(); ++i) {
                if (posts.get(i).getPostid().equals(postid)) {
                    posts.remove(i);
                    adapter.notifyItemRemoved(i + 1);
                    --i;
                }
            }
        }
    }

}
