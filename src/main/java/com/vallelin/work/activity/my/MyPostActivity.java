/*
 * Shows the current user's own forum posts from "/user/post_publish.php" and keeps that list in
 * step with local broadcasts. A publish event triggers a full refresh. Like, unlike, comment and
 * comment-delete events with otype "6" adjust the counters on posts whose id equals oid, and a
 * post delete removes matching rows and shows the empty view once none remain. Load replies are
 * merged into posts by position, and later pages are appended.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.forum.PostAdapter;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MyPostActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    private List<Post> posts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);
        MySwipeRefreshLayout refreshLayout = findViewById(R.id.swiperefresh);
        refreshLayout.setEmptyStr(getString(R.string.my_post_empty));
        MyRecyclerView recyclerView = findViewById(R.id.rv_post_list);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        PostAdapter postAdapter = new PostAdapter(this, posts, getClass().getSimpleName());
        adapter = new HeaderFooterAdapter(this, postAdapter);
        recyclerView.setAdapter(adapter);
        // 5 dp converted to pixels for the screen density and used as the gap between items.
        int space = DensityUtil.dip2px(this, 5.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));
        super.bindViews(refreshLayout, recyclerView);
        super.setUrl("/user/post_publish.php");
        // The uid from userPrefs limits the list to this user's posts.
        super.setParams("postuid=" + userPrefs.getUid());
        reload();

        // Registered after the first reload and removed in onDestroy.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("POST_PUBLISH");
        filter.addAction("LIKE");
        filter.addAction("UNLIKE");
        filter.addAction("COMMENT");
        filter.addAction("COMMENT_DELETE");
        filter.addAction("POST_DELETE");
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // oid and otype are read for every action, but POST_DELETE matches on its own "postid"
            // extra instead.
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            String action = intent.getAction();
            switch (action) {
                case "POST_PUBLISH":
                    refresh();
                    break;
                // Only otype "6" touches this list. The loop does not stop at the first match, so
                // every post with that id is updated. Example: likenum 3 becomes 4 and isLike
                // becomes "1".
                case "LIKE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype)) {
                        if (otype.equals("6")) {
                            for (int i = 0; i < posts.size(); i++) {
                                Post post = posts.get(i);
                                if (post.getPostid().equals(oid)) {
                                    post.setLikenum(post.getLikenum() + 1);
                                    post.setIsLike("1");
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                    break;
                // Mirrors LIKE: the count drops by one with no floor, and isLike becomes "0".
                case "UNLIKE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype)) {
                        if (otype.equals("6")) {
                            for (int i = 0; i < posts.size(); i++) {
                                Post post = posts.get(i);
                                if (post.getPostid().equals(oid)) {
                                    post.setLikenum(post.getLikenum() - 1);
                                    post.setIsLike("0");
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                    break;
                // Adds one to the comment count of each matching post and leaves the like state as
                // it is.
                case "COMMENT":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype)) {
                        if (otype.equals("6")) {
                            for (int i = 0; i < posts.size(); i++) {
                                Post post = posts.get(i);
                                if (post.getPostid().equals(oid)) {
                                    post.setCommentnum(post.getCommentnum() + 1);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                    break;
                case "COMMENT_DELETE":
                    // Subtracts one from the comment count of each matching post, with no floor.
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype)) {
                        if (otype.equals("6")) {
                            for (int i = 0; i < posts.size(); i++) {
                                Post post = posts.get(i);
                                if (post.getPostid().equals(oid)) {
                                    post.setCommentnum(post.getCommentnum() - 1);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                    break;
                case "POST_DELETE":
                    String postid = intent.getStringExtra("postid");
                    if (!TextUtils.isEmpty(postid)) {
                        for (int i = 0; i < posts.size(); i++) {
                            Post post = posts.get(i);
                            if (post.getPostid().equals(postid)) {
                                posts.remove(i);
                                adapter.notifyItemRemoved(i);
                                // Stepping i back makes the next pass look at the row that shifted
                                // into this index, so adjacent matches are all removed.
                                i--;
                                // swipeRefresh comes from the base class and may be null. The
                                // empty view is shown as soon as the last row is removed.
                                if (swipeRefresh != null && posts.size() == 0) {
                                    swipeRefresh.showEmpty();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String document) {
        List<Post> newPosts = new Gson().fromJson(document, PostListRet.class).getPostList();
        for (int i = 0; i < newPosts.size(); i++) {
            Post newPost = newPosts.get(i);
            if (i < posts.size()) {
                Post oldPost = posts.get(i);
                // A row is replaced only when its key or the author's age differs. Otherwise the
                // old object stays and is not redrawn.
                if (!oldPost.getKey().equals(newPost.getKey()) || !oldPost.getUserInfo().getAge().equals(newPost.getUserInfo().getAge())) {
                    posts.set(i, newPost);
                    adapter.notifyItemChanged(i);
                }
            } else {
                posts.add(i, newPost);
                adapter.notifyItemInserted(i);
            }
        }
        // Same trim as a shorter reply: for example, 4 old rows against 2 new rows removes indices
        // 3 and then 2, from the end.
        int oldSize = posts.size();
        int newSize = newPosts.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                posts.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String document) {
        PostListRet postListRet = new Gson().fromJson(document, PostListRet.class);
        int oldSize = posts.size();
        int newSize = postListRet.getPostList().size();
        // Appends the page and notifies one range that starts at the old end and spans the page
        // size.
        posts.addAll(postListRet.getPostList());
        adapter.notifyItemRangeInserted(oldSize, newSize);
    }
}
