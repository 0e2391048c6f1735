/*
 * Shows one user's posts, taking the uid and nickname from the intent, and keeps them in step with
 * like, comment, publish and delete events broadcast elsewhere in the app. onCreate registers the
 * receiver, wraps PostAdapter in a HeaderFooterAdapter with spaced items, and points the base list
 * loader at the post endpoint with a postuid parameter. onDataReceived merges a fresh list into
 * postList; when the response says the viewer is not a friend, it also adds a footer and turns off
 * paging. onMoreDataReceived appends later pages. The receiver edits postList in place, notifies
 * matching rows and is unregistered in onDestroy.
 */
package com.vallelin.work.activity.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class PostActivity extends BaseListActivity {
    private List<Post> postList = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);

        // 注册广播 intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction("LIKE");
        filter.addAction("UNLIKE");
        filter.addAction("COMMENT");
        filter.addAction("COMMENT_DELETE");
        filter.addAction("POST_PUBLISH");
        filter.addAction("POST_DELETE");
        // Registered before the list is loaded and paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent intent = getIntent();
        String postUid = intent.getStringExtra("uid");
        TextView titleView = (TextView) findViewById(R.id.title);  // header title
        titleView.setText(intent.getStringExtra("nick"));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_post_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PostAdapter postAdapter = new PostAdapter(this, postList, getClass().getSimpleName());
        adapter = new HeaderFooterAdapter(this, postAdapter);
        recyclerView.setAdapter(adapter);

        // 5 dp converted to pixels for this screen's density sets the gap between items.
        int margin = DensityUtil.dip2px(this, 5);
        SpaceItemDecoration decoration = new SpaceItemDecoration(margin);
        recyclerView.addItemDecoration(decoration);

        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/user/post_publish.php");
        // Sends the uid from the intent as the postuid parameter on every request.
        super.setParams("postuid=" + postUid);

        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // 接收点赞、评论等状态变化的广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // oid and otype are read for every action, but only the like and comment cases use
            // them; POST_DELETE reads postid instead.
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            String action = intent.getAction();
            switch (action) {
                // A new post triggers a full refresh instead of a local insert.
                case "POST_PUBLISH":
                    refresh();
                    break;
                case "LIKE":
                    // Only events whose otype is "6" are applied. Each post whose id equals oid
                    // has its count raised and its like flag set, then its row is redrawn. No
                    // header is added, so list index i is the adapter position.
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i=0; i<postList.size(); i++) {
                            Post post = postList.get(i);
                            if (post.getPostid().equals(oid)) {
                                post.setLikenum(post.getLikenum() + 1);
                                post.setIsLike("1");
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "UNLIKE":
                    // Mirror of LIKE: lowers the count by one and clears the flag.
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i=0; i<postList.size(); i++) {
                            Post post = postList.get(i);
                            if (post.getPostid().equals(oid)) {
                                post.setLikenum(post.getLikenum() - 1);
                                post.setIsLike("0");
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "COMMENT":
                    // Adds one to the comment count of the matching post; COMMENT_DELETE below
                    // subtracts one the same way.
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i=0; i<postList.size(); i++) {
                            Post post = postList.get(i);
                            if (post.getPostid().equals(oid)) {
                                post.setCommentnum(post.getCommentnum() + 1);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "COMMENT_DELETE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) && otype.equals("6")) {
                        for (int i=0; i<postList.size(); i++) {
                            Post post = postList.get(i);
                            if (post.getPostid().equals(oid)) {
                                post.setCommentnum(post.getCommentnum() - 1);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "POST_DELETE":
                    String postId = intent.getStringExtra("postid");
                    if (!TextUtils.isEmpty(postId)) {
                        for (int i=0; i<postList.size(); i++) {
                            // After a removal i is stepped back so the element that slid into slot
                            // i is checked too. With ids X,X,Y and postid X, both X rows are
                            // removed.
                            if (postList.get(i).getPostid().equals(postId)) {
                                postList.remove(i);
                                adapter.notifyItemRemoved(i);
                                i--;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String data) {
        final PostListRet ret = new Gson().fromJson(data, PostListRet.class);
        List<Post> tmpList = ret.getPostList();
        // A non-friend response adds the footer and stops paging before the rows are merged.
        if (!ret.isFriend()) {
            // 非好友，添加footer，无加载更多
            View footerView = LayoutInflater.from(this).inflate(R.layout.footer_post, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = DensityUtil.dip2px(this, 10);
            params.bottomMargin = DensityUtil.dip2px(this, 20);
            footerView.setLayoutParams(params);
            adapter.addFooterView(footerView);
            super.setLoadMoreEnabled(false);
        }
        for (int i=0; i<tmpList.size(); i++) {
            Post item = tmpList.get(i);
            if (i < postList.size()) {
                // update
                Post item2 = postList.get(i);
                // A row is replaced when its key differs or when the poster's age changed, so an
                // age change is redrawn even when the key is the same.
                if (!item2.getKey().equals(item.getKey()) || !item2.getUserInfo().getAge().equals(item.getUserInfo().getAge())) {
                    postList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // new item
                postList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        // has deleted items
        if (postList.size() > tmpList.size()) {
            // Trailing removal runs backward so lower indices stay valid. Example: 10 old posts
            // and 8 received removes index 9, then index 8.
            for (int i=postList.size()-1; i>=tmpList.size(); i--) {
                postList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        final PostListRet ret = new Gson().fromJson(data, PostListRet.class);
        // New posts start at the old size: with 10 rows, a page of 10 is announced as positions 10
        // to 19.
        int startIdx = postList.size();
        int itemCount = ret.getPostList().size();
        postList.addAll(ret.getPostList());
        adapter.notifyItemRangeInserted(startIdx, itemCount);
    }
}
