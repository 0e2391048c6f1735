/*
 * Shows the same refreshable post list as the friend tab, but with a header at adapter position 0.
 * The header holds a link to ChannelActivity and a grid of recommended channels, so the post at
 * list index i sits at adapter position i + 1 in every notify call. initRecyclerView also takes
 * the channel list from each full response and rebuilds the grid only when it differs from the
 * current one. Unlike the friend tab, init() runs only on the first onCreateView, when the view is
 * built and wired.
 */
package com.vallelin.work.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;
import com.vallelin.work.model.ChannelCate;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabGoodFragment extends BaseSwipeFragment {
    private MyRecyclerViewAdapter mAdapter;
    private View mFragmentView;
    private List<Post> mPostList = new ArrayList<>();
    /**
     * Replaced by the response's list rather than copied into. It starts empty, so the first
     * non-empty channel list triggers the grid setup.
     */
    private List<Channel> mChannelList = new ArrayList<Channel>();
    private List<ChannelCate> mCateList = new ArrayList<ChannelCate>();
    /**
     * Header shown at adapter position 0; initChannelRecommend looks up the grid inside it.
     */
    private View mHeader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_good, null);
            MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
            MyRecyclerView recyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.rv_post_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            GoldFlowView layout = (GoldFlowView) mFragmentView.findViewById(R.id.layout_good);
            PostAdapter adapter = new PostAdapter(getActivity(), mPostList, layout, getClass().getSimpleName());
            mAdapter = new MyRecyclerViewAdapter(getActivity(), adapter);
            recyclerView.setAdapter(mAdapter);
            mHeader = LayoutInflater.from(getContext()).inflate(R.layout.head_good_post_head, null);
            // The header is inflated without a parent, so full-width, wrap-height params are set
            // explicitly.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mHeader.setLayoutParams(params);
            LinearLayout allCateLayout = (LinearLayout) mHeader.findViewById(R.id.all_cate);
            allCateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    startActivity(intent);
                }
            });
            // From here on, every post row sits one position below its list index.
            mAdapter.addHeader(mHeader);

            int space = DisplayUtil.dip2px(getActivity(), 10.0F);
            SpaceItemDecoration itemDecoration = new SpaceItemDecoration(space);
            recyclerView.addItemDecoration(itemDecoration);

            super.setRefreshAndMore(myRefreshLayout, recyclerView);
            super.setUrlApi(ApiConf.FORUM_GOOD);

            // Runs only when the view is first built, unlike the friend tab, which calls init() on
            // every onCreateView.
            init();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old parent so the next onCreateView can return it.
        if (mFragmentView != null){
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    public void onRefresh() {
        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
        myRefreshLayout.setRefreshing(true);
        // Shows the spinner at once and starts the base refresh 500 ms later.
        myRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                TabGoodFragment.super.refresh();
            }
        }, 500);
    }

    private void initChannelRecommend() {
        GridView gridView = (GridView) mHeader.findViewById(R.id.channel_recommend);
        // A new adapter is set each time, bound to the list that is current at the time of the
        // call.
        ChannelRecommendAdapter adapter = new ChannelRecommendAdapter(mChannelList, getActivity());
        gridView.setAdapter(adapter);
    }

    @Override
    public void initRecyclerView(String response) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(response, PostListRet.class);
        List<Channel> channelList = postListRet.getChannelList();
        // Compares with List.equals, which checks the size and each element's equals in order. The
        // grid is rebuilt only when this finds a difference.
        if (!mChannelList.equals(channelList)){
            mChannelList = channelList;
            initChannelRecommend();
        }

        List<Post> list = postListRet.getPostList();
        // Uses the same positional merge as the friend tab, shifted for the header. A change at
        // list index 0 is reported at adapter position 1, and with 5 old posts and 3 new ones,
        // adapter rows 5 and then 4 are removed.
        for (int i=0; i<list.size(); i++) {
            Post item = list.get(i);
            if (i < mPostList.size()) {
                Post old_item = mPostList.get(i);
                // Only the key and the author's age decide whether a post counts as changed.
                if (!old_item.getKey().equals(item.getKey())
                        || !old_item.getUserInfo().getAge().equals(item.getUserInfo().getAge()))
                {
                    mPostList.set(i, item);
                    mAdapter.notifyItemChanged(i+1);
                }
            }
            else {
                mPostList.add(i, item);
                mAdapter.notifyItemInserted(i+1);
            }
        }

        int old_size = mPostList.size();
        int new_size = list.size();
        if (old_size > new_size) {
            // Runs from the end so the remaining indices stay valid while rows are removed.
            for (int i=old_size-1; i>=new_size; i--) {
                mPostList.remove(i);
                mAdapter.notifyItemRemoved(i+1);
            }
        }
        super.initRecyclerView(response);
    }

    @Override
    public void addRecyclerView(String response) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(response, PostListRet.class);
        // The +1 skips the header: with 20 posts already shown, a page of 10 is announced at
        // adapter positions 21 to 30.
        int positionStart = mPostList.size()+1;
        int itemCount = postListRet.getPostList().size();
        for (int i=0; i<postListRet.getPostList().size(); i++) {
            mPostList.add(postListRet.getPostList().get(i));
        }
        mAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    public void like(String id, String src) {
        // Skips an empty id and any event tagged with this fragment's own name.
        if (TextUtils.isEmpty(id) || src.equals(TabGoodFragment.class.getSimpleName())) {
            return;
        }
        // Every post with the id is patched, and its row is refreshed at position i + 1.
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int likenum = item.getLikenum();
                item.setLikenum(likenum+1);
                item.setIsLike("1");
                mAdapter.notifyItemChanged(i+1);
            }
        }
    }

    public void unlike(String id, String src) {
        if (TextUtils.isEmpty(id) || src.equals(TabGoodFragment.class.getSimpleName())) {
            return;
        }
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int likenum = item.getLikenum();
                item.setLikenum(likenum-1);
                item.setIsLike("0");
                mAdapter.notifyItemChanged(i+1);
            }
        }
    }

    /**
     * Adds one to the comment count of each matching post and refreshes its row at position i + 1.
     */
    public void comment(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (int i=0; i<mPostList.size(); i++) {
            Post item = mPostList.get(i);
            if (item.getPostid().equals(id)) {
                int commentnum = item.getCommentnum();
                item.setCommentnum(commentnum+1);
                mAdapter.notifyItemChanged(i+1);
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
                mAdapter.notifyItemChanged(i+1);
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
                mAdapter.notifyItemRemoved(i+1);
                // Steps back so the post that shifted into index i is also checked.
                i--;
            }
        }
    }
}
