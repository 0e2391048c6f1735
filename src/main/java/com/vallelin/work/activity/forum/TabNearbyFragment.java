/*
 * Shows a list of nearby forum posts with pull-to-refresh and load-more, which the base swipe
 * fragment drives once it is given the refresh layout, the recycler view and the nearby API
 * constant. The fragment owns one post list that it shares with the post adapter. Refresh
 * responses are merged into that list position by position, and load-more responses are appended
 * to it. Calls from other screens adjust like and comment counts or remove posts in place, and
 * each change is followed by a matching adapter notification so that only the affected rows
 * rebind.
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
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabNearbyFragment extends BaseSwipeFragment {
    private View mFragmentView;
    private MyRecyclerViewAdapter mAdapter;
    /**
     * Shared with PostAdapter, so every change here must be followed by a notify call on mAdapter,
     * or the rows will no longer match the data.
     */
    private List<Post> mPostList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and is reused by later onCreateView calls for as long as
        // this fragment instance lives.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_nearby, null);

            MySwipeRefreshLayout layout = (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            MyRecyclerView recyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.rv_post_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            GoldFlowView goldFlowView = (GoldFlowView) mFragmentView.findViewById(R.id.layout_near);
            // like and unlike ignore calls whose className equals this simple name.
            PostAdapter postAdapter = new PostAdapter(getActivity(), mPostList, goldFlowView, this.getClass().getSimpleName());
            mAdapter = new MyRecyclerViewAdapter(getActivity(), postAdapter);
            recyclerView.setAdapter(mAdapter);

            // set item space
            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            recyclerView.addItemDecoration(decoration);

            // The base class gets the layout, the list and the API before init runs.
            super.setRefreshAndMore(layout, recyclerView);
            super.setUrlApi(ApiConf.FORUM_NEARBY);

            init();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
            GoldFlowView goldFlowView = (GoldFlowView) mFragmentView.findViewById(R.id.layout_near);
            goldFlowView.removeCurrentView();
        }
    }

    public void onRefresh() {
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setRefreshing(true);
        // The spinner shows first, and the base refresh runs 500 ms later on the UI thread.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                TabNearbyFragment.super.refresh();
            }
        }, 500);
    }

    @Override
    public void initRecyclerView(String response) {
        Gson gson = new Gson();
        PostListRet ret = gson.fromJson(response, PostListRet.class);
        List<Post> tmpList = ret.getPostList();

        // Merges by position. A row is replaced only when its key or its user's age differs. For
        // example, with 5 old posts and 3 new ones, indices 0 to 2 are compared and indices 4 and
        // then 3 are removed below. With 2 old posts and 4 new ones, indices 2 and 3 are inserted.
        for (int i = 0; i < tmpList.size(); i++) {
            Post tmp = tmpList.get(i);
            if (i < mPostList.size()) {
                Post post = mPostList.get(i);
                if (!post.getKey().equals(tmp.getKey())
                        || !post.getUserInfo().getAge().equals(tmp.getUserInfo().getAge())) {
                    mPostList.set(i, tmp);
                    mAdapter.notifyItemChanged(i);
                }
            } else {
                mPostList.add(i, tmp);
                mAdapter.notifyItemInserted(i);
            }
        }
        int i = mPostList.size();
        int j = tmpList.size();
        if (i > j) {
            // Removes from the end backwards so that each index is still valid when it is
            // notified.
            for (int a = i - 1; a >= j; a--) {
                mPostList.remove(a);
                mAdapter.notifyItemRemoved(a);
            }
        }

        super.initRecyclerView(response);
    }

    @Override
    public void addRecyclerView(String response) {
        Gson gson = new Gson();
        PostListRet ret = gson.fromJson(response, PostListRet.class);

        // The start position is taken before appending, so the inserted range begins at the old
        // size.
        int positionStart = mPostList.size();
        int itemCount = ret.getPostList().size();
        for (int i = 0; i < ret.getPostList().size(); i++) {
            mPostList.add(ret.getPostList().get(i));
        }
        mAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    public void like(String postid, String className) {
        // liked in another fragment
        if (!TextUtils.isEmpty(postid) && !className.equals(TabNearbyFragment.class.getSimpleName())) {
            for (int i = 0; i < mPostList.size(); i++) {
                Post post = mPostList.get(i);
                if (post.getPostid().equals(postid)) {
                    int x = post.getLikenum();
                    post.setLikenum(x + 1);
                    post.setIsLike("1");
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void unlike(String postid, String className) {
        // unliked in another fragment
        if (!TextUtils.isEmpty(postid) && !className.equals(TabNearbyFragment.class.getSimpleName())) {
            for (int i = 0; i < mPostList.size(); i++) {
                Post post = mPostList.get(i);
                if (post.getPostid().equals(postid)) {
                    int x = post.getLikenum();
                    // The count is decremented with no lower bound.
                    post.setLikenum(x - 1);
                    post.setIsLike("0");
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void comment(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < mPostList.size(); i++) {
                Post post = mPostList.get(i);
                if (post.getPostid().equals(postid)) {
                    int x = post.getCommentnum();
                    post.setCommentnum(x + 1);
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Adjusts the count for every post whose id matches, the same way comment does.
     */
    public void commentDelete(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < mPostList.size(); i++) {
                Post post = mPostList.get(i);
                if (post.getPostid().equals(postid)) {
                    int x = post.getCommentnum();
                    post.setCommentnum(x - 1);
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void delete(String postid) {
        if (!TextUtils.isEmpty(postid)) {
            for (int i = 0; i < mPostList.size(); i++) {
                Post post = mPostList.get(i);
                if (post.getPostid().equals(postid)) {
                    mPostList.remove(i);
                    mAdapter.notifyItemRemoved(i);
                    // Steps back after a removal so the element shifted into index i is checked
                    // too, which removes every match.
                    i--;
                }
            }
        }
    }
}
