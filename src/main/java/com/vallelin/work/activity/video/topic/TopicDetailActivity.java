/*
 * Shows one topic, whose id comes from the "topicid" extra, in a collapsing header with a single
 * tab holding TopicVideoFragment, and lets the user follow or unfollow it. Requests go through
 * RequestManager with request codes 0 (info), 1 (follow) and 2 (unfollow). TopicHandler routes
 * each response back by that code to the matching on…Response method. The app bar offset listener
 * fades the toolbar in as the header scrolls away and switches the back icon, share colour and
 * status bar mode. The header and toolbar follow buttons share the followed state and are disabled
 * together while a request is pending.
 */
package com.vallelin.work.activity.video.topic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.TabPagerAdapter;
import com.vallelin.work.model.Topic;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TopicDetailActivity extends BaseSupportActivity {

    private Toolbar toolbar;

    private CollapsingToolbarLayout collapsingToolbar;

    private TextView titleView;

    /**
     * White back icon, shown while the app bar is not fully collapsed.
     */
    private Drawable collapsedIcon;

    /**
     * Dark back icon, shown once the app bar is fully collapsed.
     */
    private Drawable expandedIcon;

    /**
     * Working bitmaps reused for both icons; after initBackIcons they hold the second icon's
     * bitmaps, which are the ones onDestroy recycles.
     */
    private Bitmap iconBitmap;

    private Bitmap composedBitmap;

    private int statusBarHeight;

    private IconTextView shareButton;

    private TextView barFollowButton;

    /**
     * Taken from the server's "isFollow" flag and changed only by a response with ret == 1.
     */
    private boolean followed = false;

    private String topicId;

    private MyNetworkImageView photo;

    private TextView topicNameView;

    private TextView introView;

    private TextView followButton;

    /**
     * Stays null until topic info loads with ret == 1; both follow click handlers do nothing while
     * it is null.
     */
    private Topic topic;

    /**
     * Static handler with a weak reference, so pending responses do not keep a destroyed activity
     * reachable.
     */
    private TopicHandler handler = new TopicHandler(TopicDetailActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);

        topicId = getIntent().getStringExtra("topicid");

        // Read first because initBackIcons and adjustTopPadding both size views from it.
        statusBarHeight = StatusBarUtil.getStatusBarHeight(this);

        StatusBarUtil.setTranslucent(TopicDetailActivity.this, false);
        StatusBarUtil.setFullScreen(TopicDetailActivity.this);
        StatusBarUtil.setStatusBarDarkMode(this, false);

        // Icons must exist before initViews, which installs collapsedIcon as the navigation icon.
        initBackIcons();
        initViews();
        loadTopic();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }

        if (composedBitmap != null) {
            composedBitmap.recycle();
            composedBitmap = null;
        }
    }

    // Back icons padded at the bottom by half the status bar height
    private void initBackIcons() {
        // The scaled icon is drawn at the top of a taller transparent bitmap. Example: a 60 px
        // icon with a 72 px status bar gives a 60×96 bitmap with 36 px of empty space below the
        // icon.
        int size = DensityUtil.dp2px(this, 20.0F);
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_white);
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, size, size, false);
        composedBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight()
                + statusBarHeight / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composedBitmap);
        canvas.drawBitmap(iconBitmap, 0, 0, null);
        collapsedIcon = new BitmapDrawable(getResources(), composedBitmap);

        // The same steps run again for the dark icon and overwrite the working bitmap fields.
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back);
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, size, size, false);
        composedBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight()
                + statusBarHeight / 2, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(composedBitmap);
        canvas.drawBitmap(iconBitmap, 0, 0, null);
        expandedIcon = new BitmapDrawable(getResources(), composedBitmap);
    }

    private void initViews() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // mutate() gives this toolbar its own background state, so changing the alpha does not
        // affect other users of the same drawable; the toolbar starts fully transparent.
        toolbar.getBackground().mutate().setAlpha(0);
        titleView = (TextView) findViewById(R.id.title);
        shareButton = (IconTextView) findViewById(R.id.share);
        barFollowButton = (TextView) findViewById(R.id.bar_follow);

        toolbar.setNavigationIcon(collapsedIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fully collapsed: the toolbar becomes opaque and the dark back icon, the main2
                // share colour and the dark status bar mode are applied.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    toolbar.getBackground().mutate().setAlpha(255);
                    toolbar.setNavigationIcon(expandedIcon);
                    shareButton.setTextColor(
                            ContextCompat.getColor(TopicDetailActivity.this, R.color.main2));
                    StatusBarUtil.setStatusBarDarkMode(TopicDetailActivity.this, true);
                } else {
                    // Alpha grows with the scroll distance relative to the header height. Example:
                    // an offset of -300 on a 600 px header gives 127; min caps it at 255.
                    int alpha = Math.abs(verticalOffset) * 255
                            / collapsingToolbar.getMeasuredHeight();
                    toolbar.getBackground().mutate().setAlpha(Math.min(255, alpha));
                    toolbar.setNavigationIcon(collapsedIcon);
                    shareButton.setTextColor(
                            ContextCompat.getColor(TopicDetailActivity.this, R.color.white));
                    StatusBarUtil.setStatusBarDarkMode(TopicDetailActivity.this, false);
                }

                // The title and toolbar follow button appear once the scroll passes 1% of the
                // header height, for example more than 6 px on a 600 px header.
                if (Math.abs(verticalOffset) > collapsingToolbar.getMeasuredHeight() / 100) {
                    barFollowButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                    barFollowButton.setVisibility(View.GONE);
                }
            }
        });

        // Same logic as the header button: follow directly, but ask for confirmation before
        // unfollowing.
        barFollowButton.setOnClickListener(new LoginCheckClickListener() {

            @Override
            public void click(View view) {
                if (topic == null) {
                    return;
                }
                if (!followed) {
                    follow();
                } else {
                    confirmUnfollow();
                }
            }
        });

        // These helpers rely on the fields assigned above (toolbar, titleView), so they must run
        // after them.
        adjustTopPadding();
        initHeader();
        initTabs();
    }

    private void initHeader() {

        photo = (MyNetworkImageView) findViewById(R.id.photo);
        topicNameView = (TextView) findViewById(R.id.topic);
        introView = (TextView) findViewById(R.id.intro);
        followButton = (TextView) findViewById(R.id.follow);

        followButton.setOnClickListener(new LoginCheckClickListener() {

            @Override
            public void click(View view) {
                if (topic == null) {
                    return;
                }
                if (!followed) {
                    follow();
                } else {
                    confirmUnfollow();
                }
            }
        });

        // The placeholder also stays in place when bindTopic skips loading because the topic has
        // no photo.
        photo.setDefaultImageResId(R.drawable.topic_default);
        photo.setErrorImageResId(R.drawable.topic_default);
    }

    private void initTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        // A single tab with an empty title; the ViewPager holds one fragment.
        String[] titles = {
                ""
        };
        tabLayout.addTab(tabLayout.newTab().setText(titles[0]));
        List<Fragment> fragmentList = new ArrayList<>();

        Bundle args = new Bundle();
        // TopicVideoFragment receives the same topic id under the "topicid" key.
        args.putString("topicid", topicId);

        TopicVideoFragment topicVideoFragment = new TopicVideoFragment();
        topicVideoFragment.setArguments(args);

        fragmentList.add(topicVideoFragment);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), titles, fragmentList));
        tabLayout.setupWithViewPager(viewPager);
    }

    private void adjustTopPadding() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // The activity is full-screen, so the toolbar grows by the status bar height and pads its
        // content below the status bar. The params are edited in place during onCreate, before the
        // first layout.
        params.height += statusBarHeight;
        toolbar.setPadding(0, statusBarHeight, 0, 0);

        params = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        params.topMargin = statusBarHeight;

        LinearLayout topicLayout = (LinearLayout) findViewById(R.id.layout_topic);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topicLayout
                .getLayoutParams();
        layoutParams.topMargin += statusBarHeight;
    }

    private void bindTopic() {
        topicNameView.setText(topic.getName());
        introView.setText(topic.getIntro());
        // A remote image is requested only for a positive photo id.
        if (topic.getPhotoid() > 0) {
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            photo.setImageUrl(topic.getUrl(), imageLoader);
        }

        // The collapsed toolbar title shows the name prefixed with "#".
        String tophicTitle = "#" + topic.getName();
        titleView.setText(tophicTitle);
    }

    private void updateFollowButtons() {
        // Both buttons always reflect the same followed value; only their colours and background
        // differ.
        if (followed) {
            followButton.setText(getString(R.string.followed));
            followButton.setTextColor(ContextCompat.getColor(TopicDetailActivity.this, R.color.white));
            followButton.setBackgroundResource(R.drawable.button_unable_circle);
            barFollowButton.setText(getString(R.string.followed));
            barFollowButton.setTextColor(ContextCompat.getColor(TopicDetailActivity.this, R.color.main2));
        } else {
            followButton.setText(getString(R.string.unfollow));
            followButton.setTextColor(ContextCompat.getColor(TopicDetailActivity.this, R.color.main2));
            followButton.setBackgroundResource(R.drawable.shape_main_circle);
            barFollowButton.setText(getString(R.string.unfollow));
            barFollowButton.setTextColor(ContextCompat.getColor(TopicDetailActivity.this, R.color.main3));
        }
    }

    // 加载话题信息
    private void loadTopic() {
        showLoading();
        // Request code 0 routes the response to onTopicInfoLoaded through TopicHandler.
        String apiUrl = ApiUrls.buildApiUrl("/topic/info.php", "topicid=" + topicId);
        RequestManager.getInstance().get(apiUrl, 0, handler);
    }

    private void onTopicInfoLoaded(String dataJson) {
        hideLoading();

        try {
            JSONObject retObj = new JSONObject(dataJson);
            int ret = retObj.optInt("ret");

            // Any other ret leaves topic null and the header empty, apart from hiding the loading
            // indicator.
            if (ret == 1) {
                topic = new Gson().fromJson(retObj.optString("topicInfo"), Topic.class);
                bindTopic();
                // A missing "isFollow" key counts as not followed.
                followed = retObj.optBoolean("isFollow", false);
                updateFollowButtons();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关注话题
    private void follow() {

        // Disables both follow buttons until onFollowResponse runs, to stop repeat taps.
        followButton.setClickable(false);
        followButton.setEnabled(false);
        barFollowButton.setClickable(false);
        barFollowButton.setEnabled(false);

        Map<String, String> postParams = new HashMap<>();
        postParams.put("topicid", topicId);
        String apiUrl = ApiUrls.buildApiUrl("/topic/follow.php", "");
        // Request code 1 routes the response to onFollowResponse.
        RequestManager.getInstance().postForm(apiUrl, 1, handler,
                postParams);
    }

    private void onFollowResponse(String dataJson) {

        // Re-enabled before any early return, so a failed request leaves the buttons usable.
        followButton.setClickable(true);
        followButton.setEnabled(true);
        barFollowButton.setClickable(true);
        barFollowButton.setEnabled(true);

        // The string "error" is treated as a failed request, so state and buttons are left
        // unchanged.
        if (TextUtils.equals(dataJson, "error")) {
            return;
        }

        try {
            JSONObject retJson = new JSONObject(dataJson);
            // getInt throws when "ret" is missing; the catch below absorbs that and followed stays
            // as it was.
            int ret = retJson.getInt("ret");

            if (ret == 1) {
                followed = true;
                updateFollowButtons();

                // Tells other local listeners which topic was followed.
                Intent intent = new Intent();
                intent.setAction("TOPIC_FOLLOW");
                intent.putExtra("topicid", topicId);
                LocalBroadcastManager.getInstance(TopicDetailActivity.this).sendBroadcast(intent);
            } else {
                // A rejection shows the server's "msg" text only when it is non-empty.
                String msg = retJson.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 弹窗确认取消关注
    private void confirmUnfollow() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.confirm_unfollow));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                // Unfollow happens only after the user confirms; dismissing the dialog sends no
                // request.
                unfollow();
            }
        });
        confirmDialog.show();
    }

    // 取消关注
    private void unfollow() {

        followButton.setClickable(false);
        followButton.setEnabled(false);
        barFollowButton.setClickable(false);
        barFollowButton.setEnabled(false);

        Map<String, String> postParams = new HashMap<>();
        postParams.put("topicid", topicId);
        String apiUrl = ApiUrls.buildApiUrl("/topic/follow_cancel.php", "");
        // Request code 2 routes the response to onUnfollowResponse.
        RequestManager.getInstance().postForm(apiUrl, 2, handler,
                postParams);
    }

    private void onUnfollowResponse(String dataJson) {

        followButton.setClickable(true);
        followButton.setEnabled(true);
        barFollowButton.setClickable(true);
        barFollowButton.setEnabled(true);

        // Same handling as onFollowResponse: "error" returns after re-enabling the buttons.
        if (TextUtils.equals(dataJson, "error")) {
            return;
        }

        try {
            JSONObject retJson = new JSONObject(dataJson);
            // Mirrors onFollowResponse, except that success clears followed and broadcasts
            // TOPIC_UNFOLLOW.
            int ret = retJson.getInt("ret");

            if (ret == 1) {
                followed = false;
                updateFollowButtons();

                Intent intent = new Intent();
                intent.setAction("TOPIC_UNFOLLOW");
                intent.putExtra("topicid", topicId);
                LocalBroadcastManager.getInstance(TopicDetailActivity.this).sendBroadcast(intent);
            } else {
                String msg = retJson.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class TopicHandler extends Handler {
        private final WeakReference<TopicDetailActivity> activityRef;

        public TopicHandler(TopicDetailActivity cls) {
            super();
            activityRef = new WeakReference<>(cls);
        }

        @Override
        public void handleMessage(Message message) {
            // Responses that arrive after the activity has been collected are dropped.
            if(activityRef.get() == null) {
                return;
            }
            // Each case must match the request code passed to RequestManager; message.obj is the
            // response body as a String.
            switch (message.what) {
                case 0:
                    activityRef.get().onTopicInfoLoaded((String) message.obj);
                    break;
                case 1:
                    activityRef.get().onFollowResponse((String) message.obj);
                    break;
                case 2:
                    activityRef.get().onUnfollowResponse((String) message.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
