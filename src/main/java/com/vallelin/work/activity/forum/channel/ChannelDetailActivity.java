/*
 * Shows one channel's header (icon, name, post count, follow button) above its post feed. Loading
 * and paging of posts are delegated to BaseListActivity, configured with the channel_detail
 * endpoint and the channelid extra; this class parses each PostListRet reply in
 * handleReloadResult, onDataReceived and onMoreDataReceived. bindHeader, the follow click handler
 * and onDataReceived all read channel, which is set only in handleReloadResult. Follow and
 * unfollow are posted through RequestManager with what codes 0 and 1 and routed back by
 * ChannelDetailHandler. Local broadcasts patch like and comment counts in place, and because the
 * adapter carries a header, post index i is adapter position i + 1.
 */
package com.vallelin.work.activity.forum.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.forum.PostAdapter;
import com.vallelin.work.activity.forum.PostPublishActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.SpaceItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 频道详细页
 */
public class ChannelDetailActivity extends BaseListActivity {
    /**
     * Inflated in bindHeader; onDataReceived looks up the post-count view inside it.
     */
    private View headerView;
    /**
     * Shared with PostAdapter; every change is followed by a notify call offset by one for the
     * header.
     */
    private List<Post> postList = new ArrayList<>();
    /**
     * The header wrapper around PostAdapter; the local variable of the same name in onCreate
     * shadows it, hence this.postAdapter there.
     */
    private HeaderFooterAdapter postAdapter;
    private TextView followButton;
    /**
     * Null until handleReloadResult assigns it from the reply; the follow state is read from and
     * written to this object.
     */
    private Channel channel;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_channel_detail);

        initTopBar();

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_post_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        GoldFlowView goldFlowView = (GoldFlowView) findViewById(R.id.layout_channel_post);
        PostAdapter postAdapter = new PostAdapter(this, postList, goldFlowView, getClass().getSimpleName());
        this.postAdapter = new HeaderFooterAdapter(this, postAdapter);
        recyclerView.setAdapter(this.postAdapter);
        // 5 dp converted to pixels for the screen density and used as the gap between post items.
        int space = DensityUtil.dip2px(this, 5.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));

        // The base class receives the views, the endpoint path and the channelid query before
        // reload() starts the request.
        super.bindViews(swipeRefresh, recyclerView);
        super.setUrl("/forum/channel_detail.php");
        super.setParams("channelid=" + getIntent().getStringExtra("channelid"));

        reload();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LIKE");
        intentFilter.addAction("UNLIKE");
        intentFilter.addAction("COMMENT");
        intentFilter.addAction("COMMENT_DELETE");
        intentFilter.addAction("POST_PUBLISH");
        intentFilter.addAction("POST_DELETE");
        // Registered after the first reload starts and removed in onDestroy.
        localBroadcastManager.registerReceiver(postReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(postReceiver);
    }

    private void initTopBar() {
        LinearLayout newPost = (LinearLayout) findViewById(R.id.new_post);
        // Opens the publish screen with this activity's channel name and id, so the new post
        // targets the same channel.
        newPost.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent intent = new Intent(ChannelDetailActivity.this, PostPublishActivity.class);
                String channelName = getIntent().getStringExtra("name");
                String channelid = getIntent().getStringExtra("channelid");
                intent.putExtra("name", channelName);
                intent.putExtra("channelid", channelid);
                startActivity(intent);
            }
        });
        String channelName = getIntent().getStringExtra("name");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(channelName);
    }

    /**
     * A reply of "error" shows the fail view and skips the base handling. Otherwise the reply is
     * parsed here only to take the channel info, and channel and headerView are assigned by
     * bindHeader before the same json is passed to the base class; onDataReceived reads both.
     */
    @Override
    public void handleReloadResult(String json) {
        if (TextUtils.equals(json, "error")) {
            MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
            swipeRefresh.showFail();
        } else {
            Gson gson = new Gson();
            PostListRet postListRet = gson.fromJson(json, PostListRet.class);
            channel = postListRet.getChannelInfo();

            bindHeader();

            super.handleReloadResult(json);
        }
    }

    private void bindHeader() {
        // Inflating with a null parent drops the layout's root params, so full-width, wrap-height
        // params are set explicitly before adding it as a header.
        headerView = getLayoutInflater().inflate(R.layout.head_channel_detail, null);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);

        // Once added, the header occupies adapter position 0, which is why all post notifications
        // below add 1.
        postAdapter.addHeaderView(headerView);

        NetworkImageView icon = (NetworkImageView) headerView.findViewById(R.id.icon);
        TextView title = (TextView) headerView.findViewById(R.id.title);
        TextView tvPostNum = (TextView) headerView.findViewById(R.id.tv_post_num);
        followButton = (TextView) headerView.findViewById(R.id.channel_follow);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        icon.setDefaultImageResId(R.drawable.logo_default);
        icon.setErrorImageResId(R.drawable.logo_default);
        // The remote icon is used only when photoid is not "0" and a URL is present; otherwise an
        // empty URL makes the view fall back to the default image set just above.
        if (!TextUtils.equals("0", channel.getPhotoid()) && !TextUtils.isEmpty(channel.getUrl())) {
            icon.setImageUrl(channel.getUrl(), imageLoader);
        } else {
            icon.setImageUrl("", imageLoader);
        }
        title.setText(channel.getName());
        tvPostNum.setText(channel.getNum());
        showFollowState();
        followButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // The button stays disabled until the reply arrives, so a second tap cannot send
                // another request; meanwhile the label and colors switch at once to the requested
                // state.
                followButton.setClickable(false);
                followButton.setEnabled(false);
                // The branch follows the current flag: a followed channel sends unfollow and shows
                // the not-followed style, and vice versa.
                if (channel.isFollow()) {
                    unfollow();
                    followButton.setText(getString(R.string.unfollow));
                    followButton.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.main2));
                    followButton.setBackgroundResource(R.drawable.shape_main_4dp);
                } else {
                    follow();
                    followButton.setText(getString(R.string.followed));
                    followButton.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.white));
                    followButton.setBackgroundResource(R.drawable.shape_ccc);

                }
            }
        });
    }

    /**
     * uid and channelid travel in the form body, so the query string is empty; what 0 routes the
     * reply to onFollowResponse.
     */
    private void follow() {
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("channelid", getIntent().getStringExtra("channelid"));

        String url = ApiUrls.buildApiUrl("/forum/channel_follow.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, params);
    }

    /**
     * Re-enables the button, then sets the flag only when ret is 1. Any other ret, a parse error
     * or "error" leaves the flag as it was, and showFollowState redraws that state, undoing the
     * immediate switch. Example: ret 0 keeps isFollow false, so the button returns to the
     * not-followed style.
     */
    private void onFollowResponse(String json) {
        followButton.setClickable(true);
        followButton.setEnabled(true);
        if (TextUtils.equals(json, "error")) {
            showFollowState();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                channel.setIsFollow(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showFollowState();
    }

    /**
     * Maps channel.isFollow to the button: followed is white text on shape_ccc, not followed is
     * main2 text on shape_main_4dp, matching the styles the click handler applies.
     */
    private void showFollowState() {
        if (channel.isFollow()) {
            followButton.setText(getString(R.string.followed));
            followButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            followButton.setBackgroundResource(R.drawable.shape_ccc);
        } else {
            followButton.setText(getString(R.string.unfollow));
            followButton.setTextColor(ContextCompat.getColor(this, R.color.main2));
            followButton.setBackgroundResource(R.drawable.shape_main_4dp);
        }
    }

    /**
     * Same form as follow; what 1 routes the reply to onUnfollowResponse.
     */
    private void unfollow() {
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("channelid", getIntent().getStringExtra("channelid"));

        String url = ApiUrls.buildApiUrl("/forum/channel_unfollow.php", "");
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    /**
     * Mirrors onFollowResponse, clearing the flag only when ret is 1.
     */
    private void onUnfollowResponse(String json) {
        followButton.setClickable(true);
        followButton.setEnabled(true);
        if (TextUtils.equals(json, "error")) {
            showFollowState();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                channel.setIsFollow(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showFollowState();
    }

    /**
     * Reconciles the first page of posts by key, index by index, with adapter positions shifted by
     * one for the header. Example: existing keys [p,q,r] and reply [p,s]: index 1 becomes s and
     * adapter position 2 is notified changed, then index 2 is removed at adapter position 3.
     */
    @Override
    public void onDataReceived(String json) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(json, PostListRet.class);

        Channel channelInfo = postListRet.getChannelInfo();
        // The stored channel is never replaced here, so each later reply is compared with the
        // channel from the reload, and only the post-count text is updated.
        if (!channelInfo.getKey().equals(channel.getKey())) {
            TextView tvPostNum = (TextView) headerView.findViewById(R.id.tv_post_num);
            tvPostNum.setText(channelInfo.getNum());
        }

        List<Post> localPostList = postListRet.getPostList();
        for (int i = 0; i < localPostList.size(); i++) {
            Post post = localPostList.get(i);
            if (i < postList.size()) {
                if (!postList.get(i).getKey().equals(post.getKey())) {
                    postList.set(i, post);
                    postAdapter.notifyItemChanged(i + 1);
                }
            } else {
                postList.add(i, post);
                postAdapter.notifyItemInserted(i + 1);
            }
        }

        // Removes surplus posts from the end backwards so each index stays valid while removing.
        if (postList.size() > localPostList.size()) {
            for (int i = (postList.size()-1); i >= localPostList.size(); i--) {
                postList.remove(i);
                postAdapter.notifyItemRemoved(i + 1);
            }
        }
    }

    /**
     * Appends the next page after the existing posts. The start position is taken before addAll
     * and adds 1 for the header: with 10 posts and 10 more arriving, adapter positions 11 to 20
     * are announced.
     */
    @Override
    public void onMoreDataReceived(String json) {
        Gson gson = new Gson();
        PostListRet postListRet = gson.fromJson(json, PostListRet.class);
        int observerPosition = postList.size() + 1;
        int insertCount = postListRet.getPostList().size();
        postList.addAll(postListRet.getPostList());
        postAdapter.notifyItemRangeInserted(observerPosition, insertCount);
    }

    /**
     * Like and comment actions apply only when otype is "6" and a post's postid equals oid; counts
     * change by one locally without reloading. Every matching post is updated, not only the first.
     * POST_PUBLISH calls the base class's refresh, and POST_DELETE removes posts by the postid
     * extra.
     */
    private BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // oid and otype are read once for all actions; POST_DELETE uses the separate postid
            // extra instead.
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            switch (intent.getAction()) {
                case "LIKE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) &&
                            otype.equals("6")) {
                        for (int i = 0; i < postList.size(); i++) {
                            Post localPost = postList.get(i);
                            if (localPost.getPostid().equals(oid)) {
                                localPost.setLikenum(localPost.getLikenum() + 1);
                                // The like flag is stored as the string "1" or "0", not a boolean.
                                localPost.setIsLike("1");
                                postAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "UNLIKE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) &&
                            otype.equals("6")) {
                        for (int i = 0; i < postList.size(); i++) {
                            Post localPost = postList.get(i);
                            if (localPost.getPostid().equals(oid)) {
                                localPost.setLikenum(localPost.getLikenum() - 1);
                                localPost.setIsLike("0");
                                postAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "COMMENT":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) &&
                            otype.equals("6")) {
                        for (int i = 0; i < postList.size(); i++) {
                            Post localPost = postList.get(i);
                            if (localPost.getPostid().equals(oid)) {
                                localPost.setCommentnum(localPost.getCommentnum() + 1);
                                postAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "COMMENT_DELETE":
                    if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(otype) &&
                            otype.equals("6")) {
                        for (int i = 0; i < postList.size(); i++) {
                            Post localPost = postList.get(i);
                            if (localPost.getPostid().equals(oid)) {
                                localPost.setCommentnum(localPost.getCommentnum() - 1);
                                postAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                // A new post is picked up through the base class's refresh rather than inserted
                // locally.
                case "POST_PUBLISH":
                    refresh();
                    break;
                case "POST_DELETE":
                    String deletePostId = intent.getStringExtra("postid");
                    if (!TextUtils.isEmpty(deletePostId)) {
                        for (int i = 0; i < postList.size(); i++) {
                            // Removal shifts the remaining indices, so i steps back to check the
                            // post that moved into this slot.
                            if (postList.get(i).getPostid().equals(deletePostId)) {
                                postList.remove(i);
                                postAdapter.notifyItemRemoved(i + 1);
                                postAdapter.notifyDataSetChanged();
                                i--;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Only follow and unfollow replies come through this handler.
     */
    private ChannelDetailHandler handler = new ChannelDetailHandler(this);

    /**
     * Holds the activity through a WeakReference, so replies arriving after it is collected are
     * dropped; what 0 goes to onFollowResponse and what 1 to onUnfollowResponse.
     */
    private static class ChannelDetailHandler extends Handler {
        private final WeakReference<ChannelDetailActivity> activityRef;

        public ChannelDetailHandler(ChannelDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activityRef.get().onFollowResponse((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().onUnfollowResponse((String) msg.obj);
                    break;
            }
        }
    }
}
