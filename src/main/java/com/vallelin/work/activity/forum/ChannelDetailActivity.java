/*
 * Shows one forum channel: a header with the channel's icon, name, post count and follow button,
 * above a list of its posts that the base swipe activity loads and pages from FORUM_CHANNEL_DETAIL
 * using the channelid extra. initComplete parses the first response into mChannel and builds the
 * header. After that, initRecyclerView merges later full loads into mPostList in place, and
 * addRecyclerView appends further pages. Follow and unfollow requests come back through MyHandler
 * to followComplete or unfollowComplete. Local broadcasts about posts published, liked, commented
 * on or deleted elsewhere either patch the matching rows or refresh the list.
 */
package com.vallelin.work.activity.forum;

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
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Channel;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChannelDetailActivity extends BaseSwipeActivity {

    /**
     * Header view built in addChannelInfo; it is null until the first successful load, and
     * initRecyclerView reads its post-count text.
     */
    private View mHeader;
    private TextView mTvFollow;
    /**
     * Channel info from the first successful response; the follow button's state is read from it
     * and written back to it.
     */
    private Channel mChannel;

    /**
     * Backing list shared with PostAdapter; once the header is added, list index i shows at
     * adapter position i + 1, e.g. index 2 is row 3.
     */
    private List<Post> mPostList = new ArrayList<>();
    private MyRecyclerViewAdapter mAdapter;
    /**
     * Matches posts by postid and edits every match, so a post listed twice has both rows updated;
     * with an empty postid every branch except POST_PUBLISH does nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String postid = intent.getStringExtra("postid");
            String className = intent.getStringExtra("className");
            switch (intent.getAction()) {
                case "POST_PUBLISH":
                    //刷新列表
                    refresh();
                    break;
                case "POST_LIKE":
                    // Like events whose className is this activity's simple name, the same string
                    // handed to PostAdapter in onCreate, are skipped, so only likes from other
                    // screens are counted here. Example: likenum 4 becomes 5 and isLike becomes
                    // "1".
                    if (!TextUtils.isEmpty(postid) && !className.equals(ChannelDetailActivity.class.getSimpleName())) {
                        for (int i = 0; i < mPostList.size(); i++) {
                            Post post = mPostList.get(i);
                            if (post.getPostid().equals(postid)) {
                                int likeNum = post.getLikenum();
                                post.setLikenum(likeNum + 1);
                                post.setIsLike("1");
                                mAdapter.notifyItemChanged(i + 1); //要对HeaderView进行处理
                            }
                        }
                    }
                    break;
                case "POST_UNLIKE":
                    // Mirrors POST_LIKE: likenum drops by one and isLike becomes "0".
                    if (!TextUtils.isEmpty(postid) && !className.equals(ChannelDetailActivity.class.getSimpleName())) {
                        for (int i = 0; i < mPostList.size(); i++) {
                            Post post = mPostList.get(i);
                            if (post.getPostid().equals(postid)) {
                                int likeNum = post.getLikenum();
                                post.setLikenum(likeNum - 1);
                                post.setIsLike("0");
                                mAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "POST_COMMENT":
                    // Comment events are applied whatever className they carry.
                    if (!TextUtils.isEmpty(postid)) {
                        for (int i = 0; i < mPostList.size(); i++) {
                            Post post = mPostList.get(i);
                            if (post.getPostid().equals(postid)) {
                                int commentNum = post.getCommentnum();
                                post.setCommentnum(commentNum + 1);
                                mAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "POST_COMMENT_DELETE":
                    if (!TextUtils.isEmpty(postid)) {
                        for (int i = 0; i < mPostList.size(); i++) {
                            Post post = mPostList.get(i);
                            if (post.getPostid().equals(postid)) {
                                int commentNum = post.getCommentnum();
                                post.setCommentnum(commentNum - 1);
                                mAdapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "POST_DELETE":
                    if (!TextUtils.isEmpty(postid)) {
                        for (int i = 0; i < mPostList.size(); i++) {
                            Post post = mPostList.get(i);
                            if (post.getPostid().equals(postid)) {
                                mPostList.remove(i);
                                mAdapter.notifyItemRemoved(i + 1);
                                mAdapter.notifyDataSetChanged();
                                // Stepping i back makes the loop re-check the post that shifted
                                // into slot i; without it a second matching post right after the
                                // first would be skipped.
                                i--;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity only weakly, so once the activity has been collected a late response is
     * ignored. what 0 goes to followComplete and 1 goes to unfollowComplete, the same codes follow
     * and unfollow pass to the request queue.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ChannelDetailActivity> mActivity;

        public MyHandler(ChannelDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                switch (msg.what) {
                    case 0:
                        mActivity.get().followComplete((String) msg.obj);
                        break;
                    case 1:
                        mActivity.get().unfollowComplete((String) msg.obj);
                        break;
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);

        initHead();

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_post_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        GoldFlowView goldFlowView = (GoldFlowView) findViewById(R.id.layout_channel_post);
        // The class simple name given to PostAdapter is the same string the receiver compares with
        // className.
        PostAdapter adapter = new PostAdapter(this, mPostList, goldFlowView, getClass().getSimpleName());
        // Wrapping PostAdapter lets a header be added later, which is the source of every + 1
        // offset in this class.
        mAdapter = new MyRecyclerViewAdapter(this, adapter);
        recyclerView.setAdapter(mAdapter);

        int space = DisplayUtil.dip2px(this, 10.0F);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(space);
        recyclerView.addItemDecoration(spaceItemDecoration);

        super.setRefreshAndMore(swipeRefreshLayout, recyclerView);
        super.setUrlApi(ApiConf.FORUM_CHANNEL_DETAIL);
        // A missing channelid extra is concatenated as the text channelid=null.
        super.setUrlArg("channelid=" + getIntent().getStringExtra("channelid"));
        init();

        // Registered after mPostList and mAdapter exist, since every event edits one or both;
        // onDestroy unregisters it.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("POST_PUBLISH");
        intentFilter.addAction("POST_LIKE");
        intentFilter.addAction("POST_UNLIKE");
        intentFilter.addAction("POST_COMMENT");
        intentFilter.addAction("POST_COMMENT_DELETE");
        intentFilter.addAction("POST_DELETE");
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mReceiver);
    }

    private void initHead() {
        // 发帖
        LinearLayout newPost = (LinearLayout) findViewById(R.id.new_post);
        // The publish screen receives the same name and channelid extras this activity was started
        // with.
        newPost.setOnClickListener(new LoginOnClickListener() {
            @Override
            public void click(View v) {
                Intent postIntent = new Intent(ChannelDetailActivity.this,
                        PostPublishActivity.class);
                String name = getIntent().getStringExtra("name");
                String channelid = getIntent().getStringExtra("channelid");
                postIntent.putExtra("name", name);
                postIntent.putExtra("channelid", channelid);
                startActivity(postIntent);
            }
        });
        //标题
        String name = getIntent().getStringExtra("name");
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(name);
    }

    @Override
    public void initComplete(String jsonData) {
        // "error" is the failure marker: the swipe layout shows its fail state and no header or
        // channel is set.
        if (jsonData.equals("error")) {
            MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
            refreshLayout.showFail();
        } else {
            Gson gson = new Gson();
            PostListRet ret = gson.fromJson(jsonData, PostListRet.class);
            // initRecyclerView dereferences both mChannel and mHeader, so both are set here before
            // the data is passed to the base class.
            mChannel = ret.getChannelInfo();
            addChannelInfo();
            super.initComplete(jsonData);
        }
    }

    private void addChannelInfo() {
        //添加频道信息
        mHeader = getLayoutInflater().inflate(R.layout.head_channel_detail, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mHeader.setLayoutParams(layoutParams);
        mAdapter.addHeader(mHeader);

        NetworkImageView ivIcon = (NetworkImageView) mHeader.findViewById(R.id.icon);
        TextView tvTitle = (TextView) mHeader.findViewById(R.id.title);
        TextView tvPostNum = (TextView) mHeader.findViewById(R.id.tv_post_num);
        mTvFollow = (TextView) mHeader.findViewById(R.id.channel_follow);

        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();

        ivIcon.setDefaultImageResId(R.drawable.company_default);
        ivIcon.setErrorImageResId(R.drawable.company_default);

        // A photoid of "0" or an empty URL means no channel image, and passing "" lets
        // NetworkImageView show the default image set just above.
        if (!mChannel.getPhotoid().equals("0") &&
                !TextUtils.isEmpty(mChannel.getUrl())) {
            ivIcon.setImageUrl(mChannel.getUrl(), imageLoader);
        } else {
            ivIcon.setImageUrl("", imageLoader);
        }
        String title = mChannel.getName();
        tvTitle.setText(title);
        String postNum = mChannel.getNum();
        tvPostNum.setText(postNum);
        showFollowState();
        mTvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the matching complete callback runs. Its label
                // flips at once to the expected state, and showFollowState then redraws it from
                // mChannel, so an "error" response or a ret other than 1 puts the old label back.
                mTvFollow.setClickable(false);
                mTvFollow.setEnabled(false);
                if (mChannel.isFollow()) {
                    unfollow();
                    mTvFollow.setText(getString(R.string.unfollow));
                    mTvFollow.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.main2));
                    mTvFollow.setBackgroundResource(R.drawable.button_shape_main);
                } else {
                    follow();
                    mTvFollow.setText(getString(R.string.followed));
                    mTvFollow.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.white));
                    mTvFollow.setBackgroundResource(R.drawable.shape_gray);
                }
            }
        });
    }

    private void follow() {
        // The uid comes from the "user" preferences; channelid comes from the launching intent.
        String uid = SharePreferenceUtil.getInstance(this, "user").getUid();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("channelid", getIntent().getStringExtra("channelid"));
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.FORUM_CHANNEL_FOLLOW, ""), 0, mHandler, params);
    }

    private void followComplete(String jsonData) {
        mTvFollow.setClickable(true);
        mTvFollow.setEnabled(true);
        // Only a JSON body with ret equal to 1 marks the channel followed; "error", any other ret,
        // or unparsable JSON leave mChannel unchanged.
        if (!jsonData.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int ret = jsonObject.getInt("ret");
                if (ret == 1) {
                    mChannel.setIsFollow(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showFollowState();
    }

    /**
     * The one place that maps mChannel.isFollow() to label, text colour and background; the click
     * handler sets the same pairs by hand.
     */
    private void showFollowState() {
        if (mChannel.isFollow()) {
            mTvFollow.setText(getString(R.string.followed));
            mTvFollow.setTextColor(ContextCompat.getColor(this, R.color.white));
            mTvFollow.setBackgroundResource(R.drawable.shape_gray);
        } else {
            mTvFollow.setText(getString(R.string.unfollow));
            mTvFollow.setTextColor(ContextCompat.getColor(this, R.color.main2));
            mTvFollow.setBackgroundResource(R.drawable.button_shape_main);
        }
    }

    private void unfollow() {
        String uid = SharePreferenceUtil.getInstance(this, "user").getUid();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("channelid", getIntent().getStringExtra("channelid"));
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.FORUM_CHANNEL_UNFOLLOW, ""), 1, mHandler, params);
    }

    /**
     * Same flow as followComplete, except that ret 1 clears the follow flag.
     */
    private void unfollowComplete(String jsonData) {
        mTvFollow.setClickable(true);
        mTvFollow.setEnabled(true);
        if (!jsonData.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int ret = jsonObject.getInt("ret");
                if (ret == 1) {
                    mChannel.setIsFollow(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showFollowState();
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        PostListRet ret = gson.fromJson(jsonData, PostListRet.class);
        Channel channel = ret.getChannelInfo();
        // The header post count is rewritten only when the fresh channel key differs from the
        // stored one; the rest of the header is left as built.
        if (!channel.getKey().equals(mChannel.getKey())) {
            //刷新列表信息区域
            TextView tvPostNum = (TextView) mHeader.findViewById(R.id.tv_post_num);
            String postNum = channel.getNum();
            tvPostNum.setText(postNum);
        }

        List<Post> newPostList = ret.getPostList();
        // Rows are compared by position, and an old post is replaced only if its key or its
        // author's age text differs. Example: with 5 shown posts and 3 new ones, only changed rows
        // at adapter positions 1 to 3 are rebound, then the loop below drops list indices 4 and 3
        // (rows 5 and 4).
        for (int i = 0; i < newPostList.size(); i++) {
            Post thisPost = newPostList.get(i);
            if (i < mPostList.size()) {
                Post currentPost = mPostList.get(i);
                if (!currentPost.getKey().equals(thisPost.getKey()) ||
                        !currentPost.getUserInfo().getAge().equals(thisPost.getUserInfo().getAge())) {
                    mPostList.set(i, thisPost);
                    mAdapter.notifyItemChanged(i + 1); //HeaderView占用了一个位置
                }
            } else {
                mPostList.add(i, thisPost);
                mAdapter.notifyItemInserted(i + 1); //HeaderView占用了一个位置
            }
        }
        int currentSize = mPostList.size();
        int size = newPostList.size();
        if (currentSize > size) {
            // Removing from the end keeps the lower indices valid while each removal is notified.
            for (int i = currentSize - 1; i >= size; i--) {
                //删除多余的Item
                mPostList.remove(i);
                mAdapter.notifyItemRemoved(i + 1); //HeaderView占用了一个位置
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        PostListRet ret = gson.fromJson(jsonData, PostListRet.class);
        // The size is read before appending, so the inserted range starts right after the last
        // row: 20 posts plus 10 new ones announce rows 21 to 30.
        int position = mPostList.size();
        int itemCount = ret.getPostList().size();
        for (int i = 0; i < ret.getPostList().size(); i++) {
            mPostList.add(ret.getPostList().get(i));
        }
        mAdapter.notifyItemRangeInserted(position + 1, itemCount); //HeaderView占用了一个位置
    }
}
