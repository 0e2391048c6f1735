/*
 * Shows a topic's video posts in a two-column staggered grid, loading pages from
 * "/topic/video_list.php" through the base list fragment and keeping them in step with local
 * broadcasts. onCreate registers a receiver for publish, delete, like and unlike actions, and
 * onDestroy unregisters it. onCreateView builds the view only once, keeps it, and calls reload
 * every time. onDataReceived merges the first page into videoPosts position by position, while
 * onMoreDataReceived appends later pages; every change to the list is followed by a position-based
 * notify on the same wrapping adapter.
 */
package com.vallelin.work.activity.video.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.video.VideoAdapter;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.VPostListRet;
import com.vallelin.work.model.VideoPost;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TopicVideoFragment extends BaseListFragment {
    private HeaderFooterAdapter adapter;
    /**
     * Never reassigned; the receiver and both data callbacks change it in place.
     */
    private List<VideoPost> videoPosts = new ArrayList<>();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so broadcasts still reach the list
        // while the view is detached; the matching unregister is in onDestroy.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("VIDEO_PUBLISH");
        filter.addAction("VIDEO_DELETE");
        filter.addAction("LIKE");
        filter.addAction("UNLIKE");
        manager.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation, so this setup runs only on the first
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler_topic, container, false);

            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.video_list_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // With GAP_HANDLING_NONE the layout manager does not move items between the two
            // columns to close gaps.
            gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(gridLayoutManager);
            // The simple class name handed to the adapter is the same name onLike and onUnlike
            // compare against the className extra.
            VideoAdapter videoAdapter = new VideoAdapter(getActivity(), videoPosts, getClass().getSimpleName());
            adapter = new HeaderFooterAdapter(getActivity(), videoAdapter);
            recyclerView.setAdapter(adapter);
            // Converts 10 dp to pixels for the spacing, which also applies at the top and outer
            // edges.
            int spacePx = DensityUtil.dip2px(MyApplication.getAppContext(), 10.0F);
            SpaceItemDecoration itemDecoration = new SpaceItemDecoration(spacePx);
            itemDecoration.setIncludeTop(true);
            itemDecoration.setIncludeEdge(true);
            recyclerView.addItemDecoration(itemDecoration);
            bindViews(swipeRefreshLayout, recyclerView);
            setUrl("/topic/video_list.php");

            if (getArguments() != null) {
                setParams("topicid=" + getArguments().getString("topicid"));
            }
        }
        // Runs on every view creation, including when the cached view is reused.
        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // These extras are only used by the like and unlike branches.
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            String className = intent.getStringExtra("className");
            switch (intent.getAction()) {
                case "VIDEO_PUBLISH":
                    refresh();
                    break;
                case "VIDEO_DELETE":
                    String vpostid = intent.getStringExtra("vpostid");
                    if (!TextUtils.isEmpty(vpostid)) {
                        // Only the first post with that id is removed; the break also stops the
                        // loop before the shifted indexes are visited.
                        for (int i = 0; i < videoPosts.size(); i++) {
                            if (TextUtils.equals(vpostid, videoPosts.get(i).getVpostid())) {
                                videoPosts.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                    }
                    break;
                case "LIKE":
                    // Only likes whose otype equals "8" are applied here; others are ignored.
                    if (TextUtils.equals(otype, "8")) {
                        onLike(oid, className);
                    }
                    break;
                case "UNLIKE":
                    if (TextUtils.equals(otype, "8")) {
                        onUnlike(oid, className);
                    }
                    break;
            }
        }
    };

    private void onLike(String oid, String className) {
        // Skip broadcasts that originate from this fragment class
        if (!TextUtils.isEmpty(className) && className.equals(getClass().getSimpleName())) {
            return;
        }

        if (TextUtils.isEmpty(oid)) {
            return;
        }

        // No break, so every post with that id is updated, e.g. a likenum of 5 becomes 6 and the
        // item is redrawn.
        for (int i = 0; i < videoPosts.size(); i++) {
            VideoPost videoPost = videoPosts.get(i);
            if (TextUtils.equals(videoPost.getVpostid(), oid)) {
                videoPost.setLikenum(videoPost.getLikenum() + 1);
                videoPost.setLike(true);
                adapter.notifyItemChanged(i);
            }
        }
    }

    private void onUnlike(String oid, String className) {
        if (!TextUtils.isEmpty(className) && className.equals(getClass().getSimpleName())) {
            return;
        }

        if (TextUtils.isEmpty(oid)) {
            return;
        }

        for (int i = 0; i < videoPosts.size(); i++) {
            VideoPost videoPost = videoPosts.get(i);
            if (TextUtils.equals(videoPost.getVpostid(), oid)) {
                // Clamped at zero: a likenum of 0 gives -1 here and is stored as 0.
                int likenum = videoPost.getLikenum() - 1;
                videoPost.setLikenum(likenum > 0 ? likenum : 0);
                videoPost.setLike(false);
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onDataReceived(String response) {
        VPostListRet ret;
        Gson gson = new Gson();
        try {
            ret = gson.fromJson(response, VPostListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Reconciles in place: each position held by both lists is replaced only when the posts
        // differ, and positions beyond the old list are appended, e.g. an old list of 2 and a new
        // list of 4 compares 0 and 1 and inserts 2 and 3.
        List<VideoPost> list = ret.getVideoPostList();
        for (int i = 0; i < list.size(); i++) {
            VideoPost vpost = list.get(i);
            if (i < videoPosts.size()) {
                if (!vpost.equals(videoPosts.get(i))) {
                    videoPosts.set(i, vpost);
                    adapter.notifyItemChanged(i);
                }
            } else {
                videoPosts.add(i, vpost);
                adapter.notifyItemInserted(i);
            }
        }

        // Read after the merge, so this is the larger of the two sizes.
        int oldSize = videoPosts.size();
        int newSize = list.size();
        if (oldSize > newSize) {
            // Trims from the end so that the removal indexes stay valid, e.g. 5 old and 3 new
            // removes 4 and then 3.
            for (int i = oldSize - 1; i >= newSize; i--) {
                videoPosts.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }

        // Called only after a successful parse and merge; the parse-failure path returns before
        // reaching it.
        super.onDataReceived(response);
    }

    @Override
    public void onMoreDataReceived(String response) {
        VPostListRet ret;
        Gson gson = new Gson();
        try {
            ret = gson.fromJson(response, VPostListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (ret == null) {
            return;
        }

        // Taken before addAll so the inserted range starts at the old end, e.g. 10 existing plus 6
        // new notifies positions 10 to 15.
        int oldSize = videoPosts.size();
        int newSize = ret.getVideoPostList().size();
        videoPosts.addAll(ret.getVideoPostList());
        adapter.notifyItemRangeInserted(oldSize, newSize);
    }
}
