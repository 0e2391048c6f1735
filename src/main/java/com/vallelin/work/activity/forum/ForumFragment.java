/*
 * Hosts the forum screen: three tabs in a ViewPager backed by TabGoodFragment, TabFriendFragment
 * and TabNearbyFragment, plus a new-post button that opens PostPublishActivity through a
 * LoginOnClickListener. A local broadcast receiver turns login, logout, tab reselection and post
 * events into calls on the tab fragments. Each handler takes the pages from the pager's
 * TabFragmentAdapter at indexes 0, 1 and 2 and casts them to those three types, so the order of
 * fragmentList is fixed. The view is built once and kept in mFragmentView for later onCreateView
 * calls.
 */
package com.vallelin.work.activity.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.TabFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class ForumFragment extends BaseFragment {
    /**
     * Set together with the view in the first onCreateView; every broadcast handler reaches the
     * tabs through this pager's adapter.
     */
    private ViewPager viewPager;

    /**
     * Inflated on the first onCreateView and returned again afterwards, so the tabs, pager and
     * button are set up only once per fragment instance.
     */
    private View mFragmentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置广播过滤器
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Registered in onCreate and unregistered in onDestroy, so events also arrive while no
        // view exists. Every handler reads viewPager, which is set only in the first onCreateView;
        // events before it are ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("LOGOUT");
        filter.addAction("INDEX_TAB_CLICK");
        filter.addAction("POST_LIKE");
        filter.addAction("POST_UNLIKE");
        filter.addAction("POST_COMMENT");
        filter.addAction("POST_COMMENT_DELETE");
        filter.addAction("POST_DELETE");

        filter.addAction("POST_PUBLISH");
        manager.registerReceiver(mReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        if (mFragmentView == null) {
            // Inflated without a parent; onDestroyView detaches it from the container it was added
            // to, so the same view can be returned again.
            mFragmentView = inflater.inflate(R.layout.fragment_forum, null);

            // 设置标签页
            List<String> titleList = new ArrayList<>();
            titleList.add(getString(R.string.good_post));
            titleList.add(getString(R.string.friend_post));
            titleList.add(getString(R.string.nearby_post));

            TabLayout tabLayout = (TabLayout) mFragmentView.findViewById(R.id.tabs);
            // The three tabs use the same order as fragmentList below.
            tabLayout.addTab(tabLayout.newTab().setText(titleList.get(0)));
            tabLayout.addTab(tabLayout.newTab().setText(titleList.get(1)));
            tabLayout.addTab(tabLayout.newTab().setText(titleList.get(2)));
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            List<Fragment> fragmentList = new ArrayList<>();
            fragmentList.add(new TabGoodFragment());
            fragmentList.add(new TabFriendFragment());
            fragmentList.add(new TabNearbyFragment());
            // After a restore, the child FragmentManager may already hold tab fragments. Those
            // replace the new instances in the list given to the adapter, so the handlers below
            // call the same objects the pager shows.
            useRestoredPages(fragmentList);

            // 设置标签页对应的fragment
            viewPager = (ViewPager) mFragmentView.findViewById(R.id.viewPager_fourm);

            // The child FragmentManager is used because the tab pages are nested inside this
            // fragment.
            TabFragmentAdapter adapter = new TabFragmentAdapter(getChildFragmentManager(), titleList, fragmentList);
            viewPager.setAdapter(adapter);

            // 通过标签页设置视图页面
            tabLayout.setupWithViewPager(viewPager);

            // Set up only with the first view, since later calls reuse mFragmentView.
            initPost();
        }
        
        return mFragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Removes the kept view from its old container; returning a view that still has a parent
        // would make the container's addView fail.
        if (mFragmentView != null) {
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(mReceiver);
    }

    /**
     * Matches by type, so each slot takes the last fragment of that type in the manager's list;
     * any slot with no match keeps its new instance.
     */
    private void useRestoredPages(List<Fragment> fragmentList) {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof TabGoodFragment) {
                fragmentList.set(0, f);
            } else if (f instanceof TabFriendFragment) {
                fragmentList.set(1, f);
            } else if (f instanceof TabNearbyFragment) {
                fragmentList.set(2, f);
            }
        }
    }

    private void initPost() {
        // Clicks go to click() through LoginOnClickListener, which opens PostPublishActivity.
        TextView tvNewPost = (TextView) mFragmentView.findViewById(R.id.new_post);
        tvNewPost.setOnClickListener(new LoginOnClickListener() {
            @Override
            public void click(View view) {
                Intent intent = new Intent(getActivity(), PostPublishActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Asks every tab to reload its posts. The isAdded() || isDetached() check skips any tab
     * fragment that is neither added nor detached.
     */
    private void refresh() {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabGoodFragment fragment1 = (TabGoodFragment) adapter.getItem(0);
        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.onRefresh();
        }

        TabFriendFragment fragment2 = (TabFriendFragment) adapter.getItem(1);
        if (fragment2.isAdded() || fragment2.isDetached()) {
            fragment2.onRefresh();
        }

        TabNearbyFragment fragment3 = (TabNearbyFragment) adapter.getItem(2);
        if (fragment3.isAdded() || fragment3.isDetached()) {
            fragment3.onRefresh();
        }
    }
    
    /**
     * 帖子点赞
     */
    private void onPostLike(String postid, String className) {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabGoodFragment fragment1 = (TabGoodFragment) adapter.getItem(0);
        TabFriendFragment fragment2 = (TabFriendFragment) adapter.getItem(1);
        TabNearbyFragment fragment3 = (TabNearbyFragment) adapter.getItem(2);
        
        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.like(postid, className);
        }
        
        if (fragment2.isAdded() || fragment2.isDetached()) {
            fragment2.like(postid, className);
        }
        
        if (fragment3.isAdded() || fragment3.isDetached()) {
            fragment3.like(postid, className);
        }
    }
    
    /**
     * 取消点赞
     */
    private void onPostUnlike(String postid, String className) {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabGoodFragment fragment1 = (TabGoodFragment) adapter.getItem(0);
        TabFriendFragment fragment2 = (TabFriendFragment) adapter.getItem(1);
        TabNearbyFragment fragment3 = (TabNearbyFragment) adapter.getItem(2);

        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.unlike(postid, className);
        }

        if (fragment2.isAdded() || fragment2.isDetached()) {
            fragment2.unlike(postid, className);
        }

        if (fragment3.isAdded() || fragment3.isDetached()) {
            fragment3.unlike(postid, className);
        }
    }
    
    /**
     * 帖子评论
     */
    private void onPostComment(String postid) {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabGoodFragment fragment1 = (TabGoodFragment) adapter.getItem(0);
        TabFriendFragment fragment2 = (TabFriendFragment) adapter.getItem(1);
        TabNearbyFragment fragment3 = (TabNearbyFragment) adapter.getItem(2);
        
        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.comment(postid);
        }
        
        if (fragment2.isAdded() || fragment2.isDetached()) {
            fragment2.comment(postid);
        }
        
        if (fragment3.isAdded() || fragment3.isDetached()) {
            fragment3.comment(postid);
        }
    }
    
    /**
     * 删除评论
     */
    private void onPostCommentDelete(String postid) {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabGoodFragment fragment1 = (TabGoodFragment) adapter.getItem(0);
        TabFriendFragment fragment2 = (TabFriendFragment) adapter.getItem(1);
        TabNearbyFragment fragment3 = (TabNearbyFragment) adapter.getItem(2);
        
        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.commentDelete(postid);
        }
        
        if (fragment2.isAdded() || fragment2.isDetached()) {
            fragment2.commentDelete(postid);
        }
        
        if (fragment3.isAdded() || fragment3.isDetached()) {
            fragment3.commentDelete(postid);
        }
    }

    /**
     * 删除帖子
     */
    private void onPostDelete(String postid) {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabGoodFragment fragment1 = (TabGoodFragment) adapter.getItem(0);
        TabFriendFragment fragment2 = (TabFriendFragment) adapter.getItem(1);
        TabNearbyFragment fragment3 = (TabNearbyFragment) adapter.getItem(2);

        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.delete(postid);
        }

        if (fragment2.isAdded() || fragment2.isDetached()) {
            fragment2.delete(postid);
        }

        if (fragment3.isAdded() || fragment3.isDetached()) {
            fragment3.delete(postid);
        }
    }
    
    /**
     * 发表帖子
     */
    private void onPostPublish() {
        TabFragmentAdapter adapter = ((TabFragmentAdapter)viewPager.getAdapter());

        TabNearbyFragment fragment1 = (TabNearbyFragment) adapter.getItem(2);
        
        if (fragment1.isAdded() || fragment1.isDetached()) {
            fragment1.onRefresh();
        }
        
        // Switches the pager to the nearby tab whether or not it was refreshed.
        viewPager.setCurrentItem(2);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager == null) {
                return;
            }
            // postid and className are read for every action; they stay null for actions that do
            // not carry them, and only the post cases use them.
            String postid = intent.getStringExtra("postid");
            String className = intent.getStringExtra("className");
            
            switch (intent.getAction()) {
                // Login and logout both reload every tab.
                case "LOGIN":
                    refresh();
                    break;

                case "LOGOUT":
                    refresh();
                    break;

                case "INDEX_TAB_CLICK":
                    // Defaults to -1 when the extra is missing, so only an explicit index of 1
                    // refreshes the forum.
                    int index = intent.getIntExtra("index", -1);
                    if (index == 1) { // 论坛刷新
                        refresh();
                    }
                    break;

                // 删除帖子
                case "POST_DELETE":
                    onPostDelete(postid);
                    break;
                    
                // 帖子点赞
                case "POST_LIKE":
                    onPostLike(postid, className);
                    break;
                    
                // 取消点赞
                case "POST_UNLIKE":
                    onPostUnlike(postid, className);
                    break;
                    
                // 发表评论
                case "POST_COMMENT":
                    onPostComment(postid);
                    break;
                    
                // 删除评论
                case "POST_COMMENT_DELETE":
                    onPostCommentDelete(postid);
                    break;
                    
                // 发表帖子
                case "POST_PUBLISH":
                    // Takes no extras; it refreshes only the nearby tab and switches the pager to
                    // it.
                    onPostPublish();
                    break;
            }
        }
    };
}
