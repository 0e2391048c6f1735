/*
 * Hosts three forum tabs in a ViewPager, backed by a good, a friend and a nearby fragment, and
 * keeps them in step with events sent over LocalBroadcastManager. onCreate builds the tabs and
 * pages, then registers actionReceiver for eight actions; onDestroy unregisters it. The receiver
 * reads the post id, type and class name extras and hands each action to a dispatch method. That
 * method looks the three fragments up through the pager's adapter by index and forwards the change
 * to each one that reports being added or detached. Login and logout refresh every tab; a new post
 * refreshes the nearby tab and switches to it.
 */
package com.vallelin.work.activity.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ForumActivity extends BaseSupportActivity {
    
    /**
     * Set in initViews; every dispatch method reaches the fragments through this pager's adapter.
     */
    private ViewPager viewPager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        
        initViews();

        // Local broadcasts stay inside this process. The filter lists the same eight actions that
        // the receiver's switch handles, so an action added to one must be added to the other.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("LOGOUT");
        filter.addAction("LIKE");
        filter.addAction("UNLIKE");
        filter.addAction("COMMENT");
        filter.addAction("COMMENT_DELETE");
        filter.addAction("POST_PUBLISH");
        filter.addAction("POST_DELETE");
        lbm.registerReceiver(actionReceiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Matches the registration in onCreate. Without it the manager would keep holding the
        // receiver, and through it this activity, after destroy.
        lbm.unregisterReceiver(actionReceiver);
    }
    
    private void initViews() {
        LinearLayout newPost = (LinearLayout) findViewById(R.id.new_post);
        newPost.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                Intent intent = new Intent(ForumActivity.this, PostPublishActivity.class);
                startActivity(intent);
            }
        });
        
        // The array must hold at least three strings, because indexes 0 to 2 are read below; the
        // same array is also passed to the pager adapter.
        String[] tabs = getResources().getStringArray(R.array.tabhost_forum);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(tabs[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabs[1]));
        tabLayout.addTab(tabLayout.newTab().setText(tabs[2]));
        // Add tabs as fixed
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        
        // Order matters: indexes 0, 1 and 2 must hold the Good, Friend and Nearby fragments,
        // because the dispatch methods cast getItem(0), getItem(1) and getItem(2) to those types.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new GoodFragment());
        fragments.add(new FriendFragment());
        fragments.add(new NearbyFragment());
        // After a recreation the manager restores the pages itself; the list must hold those.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            // Each restored instance replaces the fresh one of its type at that type's fixed
            // index. A type with nothing restored keeps its fresh instance.
            if (restored instanceof GoodFragment) {
                fragments.set(0, restored);
            } else if (restored instanceof FriendFragment) {
                fragments.set(1, restored);
            } else if (restored instanceof NearbyFragment) {
                fragments.set(2, restored);
            }
        }
        
        viewPager = (ViewPager) findViewById(R.id.viewpager_fourm);
        // The same fragment manager and list that were reconciled above are given to the adapter,
        // so its pages and the casts in the dispatch methods line up.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs, fragments);
        viewPager.setAdapter(adapter);
        // setupWithViewPager rebuilds the tab strip from the pager adapter's page titles,
        // replacing the three tabs added above.
        tabLayout.setupWithViewPager(viewPager);
    }
    
    /**
     * Runs on LOGIN and LOGOUT and asks each of the three fragments to reload.
     */
    private void refreshTabs() {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        // Guards the casts of indices 0 to 2 below: returns when there is no adapter yet or
        // getCount() is under 3.
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        // Each fragment is refreshed only when isAdded() or isDetached() is true; a fragment for
        // which both are false is skipped.
        GoodFragment goodFragment = (GoodFragment) adapter.getItem(0);
        if (goodFragment.isAdded() || goodFragment.isDetached()) {
            goodFragment.startRefresh();
        }
        FriendFragment friendFragment = (FriendFragment) adapter.getItem(1);
        if (friendFragment.isAdded() || friendFragment.isDetached()) {
            friendFragment.startRefresh();
        }
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.startRefresh();
        }
    }
    
    private void dispatchLike(String postId, String requestType, String className) {
        // Only events whose otype extra is exactly "6" go on. A missing extra reads as null, and
        // TextUtils.equals(null, "6") is false, so such an event is ignored too.
        if (!TextUtils.equals(requestType, "6")) {
            return;
        }
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        // All three fragments are fetched before any is called. Each one that passes the
        // isAdded/isDetached check receives the same post id and class name.
        GoodFragment goodFragment = (GoodFragment) adapter.getItem(0);
        FriendFragment friendFragment = (FriendFragment) adapter.getItem(1);
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (goodFragment.isAdded() || goodFragment.isDetached()) {
            goodFragment.addLike(postId, className);
        }
        if (friendFragment.isAdded() || friendFragment.isDetached()) {
            friendFragment.addLike(postId, className);
        }
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.addLike(postId, className);
        }
    }
    
    private void dispatchUnlike(String postId, String requestType, String className) {
        // Uses the same otype filter and adapter guard as dispatchLike, but calls removeLike
        // instead of addLike.
        if (!TextUtils.equals(requestType, "6")) {
            return;
        }
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        GoodFragment goodFragment = (GoodFragment) adapter.getItem(0);
        FriendFragment friendFragment = (FriendFragment) adapter.getItem(1);
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (goodFragment.isAdded() || goodFragment.isDetached()) {
            goodFragment.removeLike(postId, className);
        }
        if (friendFragment.isAdded() || friendFragment.isDetached()) {
            friendFragment.removeLike(postId, className);
        }
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.removeLike(postId, className);
        }
    }
    
    private void dispatchComment(String postId, String requestType) {
        // Comment events are filtered on otype like the like events, but they carry no class name,
        // so each fragment is given only the post id.
        if (!TextUtils.equals(requestType, "6")) {
            return;
        }
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        GoodFragment goodFragment = (GoodFragment) adapter.getItem(0);
        FriendFragment friendFragment = (FriendFragment) adapter.getItem(1);
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (goodFragment.isAdded() || goodFragment.isDetached()) {
            goodFragment.addComment(postId);
        }
        if (friendFragment.isAdded() || friendFragment.isDetached()) {
            friendFragment.addComment(postId);
        }
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.addComment(postId);
        }
    }
    
    private void dispatchCommentDelete(String postId, String requestType) {
        // Mirrors dispatchComment, calling removeComment on each fragment.
        if (!TextUtils.equals(requestType, "6")) {
            return;
        }
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        GoodFragment goodFragment = (GoodFragment) adapter.getItem(0);
        FriendFragment friendFragment = (FriendFragment) adapter.getItem(1);
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (goodFragment.isAdded() || goodFragment.isDetached()) {
            goodFragment.removeComment(postId);
        }
        if (friendFragment.isAdded() || friendFragment.isDetached()) {
            friendFragment.removeComment(postId);
        }
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.removeComment(postId);
        }
    }
    
    /**
     * Unlike the like and comment dispatchers, this method has no otype filter, so every
     * POST_DELETE reaches the fragments.
     */
    private void dispatchPostDelete(String postId) {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        GoodFragment goodFragment = (GoodFragment) adapter.getItem(0);
        FriendFragment friendFragment = (FriendFragment) adapter.getItem(1);
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (goodFragment.isAdded() || goodFragment.isDetached()) {
            goodFragment.removePost(postId);
        }
        if (friendFragment.isAdded() || friendFragment.isDetached()) {
            friendFragment.removePost(postId);
        }
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.removePost(postId);
        }
    }
    
    /**
     * Runs on POST_PUBLISH. Only the nearby fragment at index 2 is refreshed, and then the pager
     * moves to that page.
     */
    private void onPostPublished() {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 3) {
            return;
        }
        NearbyFragment nearbyFragment = (NearbyFragment) adapter.getItem(2);
        if (nearbyFragment.isAdded() || nearbyFragment.isDetached()) {
            nearbyFragment.startRefresh();
        }
        // The pager switches to page 2 even when the fragment was not refreshed; the adapter guard
        // above is the only early return.
        viewPager.setCurrentItem(2);
    }
    
    /**
     * Created with the activity instance, before onCreate runs, so it already exists when
     * registerReceiver is called. Local broadcasts are delivered on the main thread, so it may
     * call this activity's view code directly.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent aIntent) {
            // A null intent or a null action is dropped before any extra is read.
            if (aIntent == null || aIntent.getAction() == null) {
                return;
            }
            // These three extras are read for every action; an action ignores the ones it does not
            // use, and a missing extra reads as null.
            String postId = aIntent.getStringExtra("oid");
            String requestType = aIntent.getStringExtra("otype");
            String className = aIntent.getStringExtra("className");
            // The switch has no default branch; an action not listed does nothing, and the filter
            // admits only these eight.
            switch (aIntent.getAction()) {
                case "LOGIN":
                    refreshTabs();
                    break;
                // LOGIN and LOGOUT take the same path and refresh every tab.
                case "LOGOUT":
                    refreshTabs();
                    break;
                case "LIKE":
                    dispatchLike(postId, requestType, className);
                    break;
                case "UNLIKE":
                    dispatchUnlike(postId, requestType, className);
                    break;
                case "COMMENT":
                    dispatchComment(postId, requestType);
                    break;
                case "COMMENT_DELETE":
                    dispatchCommentDelete(postId, requestType);
                    break;
                case "POST_DELETE":
                    // POST_DELETE reads its id from the "postid" extra, not from "oid" as the
                    // other actions do.
                    String deletedPostId = aIntent.getStringExtra("postid");
                    dispatchPostDelete(deletedPostId);
                    break;
                case "POST_PUBLISH":
                    onPostPublished();
                    break;
            }
        }
    };
}
