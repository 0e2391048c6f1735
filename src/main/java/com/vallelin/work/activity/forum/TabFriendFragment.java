/*
 * Shows a refreshable, pageable post list on top of BaseSwipeFragment, using a PostAdapter wrapped
 * in MyRecyclerViewAdapter over mPostList. There is no header, so a list index is also the adapter
 * position. The view is built once and kept, while the empty-list text and init() run on every
 * onCreateView. initRecyclerView merges a full response into mPostList in place and notifies only
 * the rows that changed, were inserted or were removed, and addRecyclerView appends a further
 * page. like, unlike, comment, commentDelete and delete patch the posts that match a post id and
 * refresh their rows.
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
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabFriendFragment extends BaseSwipeFragment {
    private MyRecyclerViewAdapter mAdapter;
    private View mFragmentView;
    private List<Post> mPostList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation, so the adapter, the decoration and
        // the base-class wiring are set up only on the first call.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_friend, null);
            MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
            MyRecyclerView recyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.rv_post_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            GoldFlowView layout = (GoldFlowView) mFragmentView.findViewById(R.id.layout_friend);
            // The class's simple name is passed as the source tag, and like and unlike ignore any
            // event whose src equals this same name.
            PostAdapter adapter = new PostAdapter(getActivity(), mPostList, layout, getClass().getSimpleName());
            mAdapter = new MyRecyclerViewAdapter(getActivity(), adapter);
            recyclerView.setAdapter(mAdapter);

            int space = DisplayUtil.dip2px(getActivity(), 10.0F);
            SpaceItemDecoration itemDecoration = new SpaceItemDecoration(space);
            recyclerView.addItemDecoration(itemDecoration);

            // Hands the refresh layout, the recycler and the API address to the base class before
            // the first init() call below.
            super.setRefreshAndMore(myRefreshLayout, recyclerView);
            super.setUrlApi(ApiConf.FORUM_FRIEND);
        }

        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
        String uid = SharePreferenceUtil.getInstance(getContext(), "user").getUid();
        // A stored user id selects the logged-in empty text, otherwise the logged-out one is used.
        // This is rechecked on each call, so it follows login changes between view creations.
        if (!TextUtils.isEmpty(uid)) {
            myRefreshLayout.setEmptyStr(getString(R.string.forum_empty_good_login));
        }
        else {
            myRefreshLayout.setEmptyStr(getString(R.string.forum_empty_good));
        }

        init();

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mFragmentView != null){
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
            GoldFlowView layout = (GoldFlowView) mFragmentView.findViewById(R.id.layout_friend);
            layout.removeCurrentView();
        }
    }

    public void onRefresh() {
        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
        myRefreshLayout.setRefreshing(true);
        // The spinner is shown at once and the base refresh starts 500 ms later.
        myRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                TabFriendFragment.super.refresh();
            }
        }, 500);
    }

    @Override
    public void initRecyclerView(String response) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(response, PostListRet.class);

        List<Post> list = postListRet.getPostList();
        // Merges by position. With 5 old posts and 3 new ones, rows 0 to 2 are replaced only where
        // they differ, and rows 4 and then 3 are removed below. With 3 old posts and 5 new ones,
        // rows 3 and 4 are inserted.
        for (int i=0; i<list.size(); i++) {
            Post item = list.get(i);
            if (i < mPostList.size()) {
                Post old_item = mPostList.get(i);
                // Only the key and the author's age decide whether a row has changed. Any other
                // difference in a post at the same position leaves the old object and its row in
                // place.
                if (!old_item.getKey().equals(item.getKey())
                        || !old_item.getUserInfo().getAge().equals(item.getUserInfo().getAge()))
                {
                    mPostList.set(i, item);
                    mAdapter.notifyItemChanged(i);
                }
            }
            else {
                // At this point i equals the list size, so this appends at the end.
                mPostList.add(i, item);
                mAdapter.notifyItemInserted(i);
            }
        }

        int old_size = mPostList.size();
        int new_size = list.size();
        if (old_size > new_size) {
            // Removing from the end keeps the indices of the rows still to be removed valid.
            for (int i=old_size-1; i>=new_size; i--) {
                mPostList.remove(i);
                mAdapter.notifyItemRemoved(i);
            }
        }
        super.initRecyclerView(response);
    }

    @Override
    public void addRecyclerView(String response) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(response, PostListRet.class);
        // Captured before appending: with 20 posts already shown and a page of 10, rows 20 to 29
        // are announced as inserted.
        int positionStart = mPostList.size();
        int itemCount = postListRet.getPostList().size();
        for (int i=0; i<postListRet.getPostList().size(); i++) {
            mPostList.add(postListRet.getPostList().get(i));
        }
        mAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    public void like(String id, String src) {
        // Skips an empty id, and also skips any event whose src is this fragment's own name.
        if (TextUtils.isEmpty(id) || src.equals(TabFriendFragment.class.getSimpleName())) {
            return;
        }
        // Every post with the id is updated, not just the first one.
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int likenum = item.getLikenum();
                item.setLikenum(likenum+1);
                item.setIsLike("1");
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void unlike(String id, String src) {
        if (TextUtils.isEmpty(id) || src.equals(TabFriendFragment.class.getSimpleName())) {
            return;
        }
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int likenum = item.getLikenum();
                item.setLikenum(likenum-1);
                item.setIsLike("0");
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void comment(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int commentnum = item.getCommentnum();
                item.setCommentnum(commentnum+1);
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void commentDelete(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int commentnum = item.getCommentnum();
                item.setCommentnum(commentnum-1);
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void delete(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                mPostList.remove(i);
                mAdapter.notifyItemRemoved(i);
                // Steps back so that the post which slid into index i after the removal is checked
                // too.
                i--;
            }
        }
    }
}
