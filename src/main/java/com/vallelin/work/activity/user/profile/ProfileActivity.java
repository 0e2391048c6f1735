/*
 * Shows one user's profile, chosen by the "uid" intent extra. onCreate fetches it through
 * loadProfile, and ProfileHandler sends each server reply, by its message code (0 profile, 4
 * follow, 5 unfollow), to the matching handler on the main thread. Follow and unfollow replies do
 * not touch the UI directly: on success they send a local broadcast. The activity's own
 * userReceiver, registered in onCreate and removed in onDestroy, then applies the button and
 * counter changes, the same path any other sender of those broadcasts takes. The fields user,
 * following, followNum and fansNum are shared by the profile loader, the receiver and the button
 * logic.
 */
package com.vallelin.work.activity.user.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.activity.follow.FansActivity;
import com.vallelin.work.activity.follow.FollowActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.activity.user.UserInfoActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.TabPagerAdapter;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseSupportActivity {
    /**
     * Null until the first successful profile reply; the receiver and the follow click both skip
     * their work while it is null.
     */
    private User user;
    private TextView nickView;
    private CircleImageView iconView;
    private TextView followButton;
    /**
     * Whether the logged-in user follows the shown user. It is set from the reply's "isFollow",
     * flipped by the follow broadcasts, and decides whether a tap follows or asks to unfollow.
     */
    private boolean following;
    private TextView introView;
    private String placeholder = "";
    private TextView fansNumView;
    private TextView followNumView;
    private TextView recommendNumView;
    /**
     * followNum and fansNum keep local copies of the shown counters so broadcasts can change them
     * by one without a reload; each profile load overwrites both from the server.
     */
    private int followNum;
    private int fansNum;
    private String profileUid;

    /**
     * Holds the activity only through a weak reference, so a reply arriving after the activity has
     * been collected is dropped instead of keeping it alive.
     */
    private ProfileActivity.ProfileHandler handler = new ProfileActivity.ProfileHandler(
            this);

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Must be read before initViews and loadProfile, because both use it.
        profileUid = getIntent().getStringExtra("uid");

        StatusBarUtil.setTranslucentStatus(this, true);
        StatusBarUtil.setStatusBarColor(this);
        StatusBarUtil.setLightMode(this, true);

        initViews();

        // 获取用户数据
        loadProfile();

        // Listens on the local broadcast bus so follow changes from any component in the app keep
        // the counters in step; LOGIN and USER_INFO_UPDATE instead trigger a full reload.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("USER_FOLLOW");
        intentFilter.addAction("USER_UNFOLLOW");
        intentFilter.addAction("TOPIC_FOLLOW");
        intentFilter.addAction("TOPIC_UNFOLLOW");
        intentFilter.addAction("USER_INFO_UPDATE");
        broadcastManager.registerReceiver(userReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with the same manager and receiver instance used in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver);
    }

    @SuppressWarnings("rawtypes")
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // For user events, the "uid" extra is the user who was followed or unfollowed,
            // compared below with the shown user.
            String uid = intent.getStringExtra("uid");
            switch (intent.getAction()) {
                case "USER_FOLLOW":
                    // The shown user gained a follower, so the button flips and the fans count
                    // rises, e.g. 12 becomes 13.
                    if (user != null && TextUtils.equals(uid, user.getUid())) {
                        ProfileActivity.this.following = true;
                        ProfileActivity.this.updateFollowButton();
                        fansNum++;
                        fansNumView.setText(String.valueOf(fansNum));
                    }
                    // When the shown profile is the logged-in user's own, each USER_FOLLOW
                    // broadcast raises their following count.
                    if (user != null
                            && TextUtils.equals(user.getUid(), userPrefs.getUid())) {
                        followNum++;
                        followNumView.setText(String.valueOf(followNum));
                    }
                    break;
                case "USER_UNFOLLOW":
                    if (user != null && TextUtils.equals(uid, user.getUid())) {
                        following = false;
                        updateFollowButton();
                        // Clamped at zero so a duplicate or stray unfollow event never shows a
                        // negative count, e.g. 0 stays 0.
                        fansNum = Math.max(fansNum - 1, 0);
                        fansNumView.setText(String.valueOf(fansNum));
                    }
                    if (user != null
                            && TextUtils.equals(user.getUid(), userPrefs.getUid())) {
                        followNum = Math.max(followNum - 1, 0);
                        followNumView.setText(String.valueOf(followNum));
                    }
                    break;
                // Topic follows count toward the same following total, but only on the user's own
                // profile.
                case "TOPIC_FOLLOW":
                     if (user != null
                            && TextUtils.equals(user.getUid(), userPrefs.getUid())) {
                        followNum++;
                        followNumView.setText(String.valueOf(followNum));
                    }
                    break;
                case "TOPIC_UNFOLLOW":
                    if (user != null
                            && TextUtils.equals(user.getUid(), userPrefs.getUid())) {
                        followNum = Math.max(followNum - 1, 0);
                        followNumView.setText(String.valueOf(followNum));
                    }
                    break;
                // Login can change who "self" is, and profile edits change the shown data, so both
                // fetch the whole profile again.
                case "USER_INFO_UPDATE":
                case "LOGIN":
                    loadProfile();
                    break;
            }
        }
    };

    private void initViews() {
        nickView = (TextView) findViewById(R.id.nick);
        iconView = (CircleImageView) findViewById(R.id.icon);

        // 关注
        followButton = (TextView) findViewById(R.id.follow);
        introView = (TextView) findViewById(R.id.intro);
        // Ignored until the profile has loaded. When not following, a tap sends a follow request
        // straight away; otherwise it goes through a confirm dialog before unfollowing.
        followButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (user == null) {
                    return;
                }
                if (!following) {
                    requestFollow();
                } else {
                    showUnfollowConfirm();
                }
            }
        });
        TextView editButton = (TextView) findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this,
                        UserInfoActivity.class);
                startActivity(intent);
            }
        });
        // Decided from the intent uid before the profile loads: your own profile shows edit and
        // hides follow. updateFollowButton repeats the hiding check later using the loaded user.
        if (TextUtils.equals(profileUid, userPrefs.getUid())) {
            editButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
       
       

        followNumView = (TextView) findViewById(R.id.tv_follow);
        fansNumView = (TextView) findViewById(R.id.tv_fans);
        recommendNumView = (TextView) findViewById(R.id.tv_recommend);
        LinearLayout fansLayout = (LinearLayout) findViewById(R.id.layout_fans_num);
        fansLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this,
                        FansActivity.class);
                // Both counter rows open their list screens for the profile's uid, not for the
                // logged-in user.
                intent.putExtra("uid", profileUid);
                startActivity(intent);
            }
        });
        LinearLayout followLayout = (LinearLayout) findViewById(R.id.layout_follow_num);
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this,
                        FollowActivity.class);
                intent.putExtra("uid", profileUid);
                startActivity(intent);
            }
        });
        // Only the third string of this array is added as a tab, paired with a single remarks
        // fragment that gets the profile uid as its "uid" argument.
        String[] tabs = getResources().getStringArray(R.array.tabhost_profile);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(tabs[2]));
        
        List<Fragment> fragments = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("uid", profileUid);
        ProfileRemarkFragment profileRemarkFragment = new ProfileRemarkFragment();
        profileRemarkFragment.setArguments(bundle);
        fragments.add(profileRemarkFragment);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabs, fragments));
        tabLayout.setupWithViewPager(viewPager);
    }

    // 获取用户数据
    private void loadProfile() {
        // Paired with hideLoading at the top of handleProfileResult.
        showLoading();
        // Message code 0 is what ProfileHandler maps back to handleProfileResult.
        String url = ApiUrls.buildApiUrl("/user/profile.php", "profileuid="
                + profileUid);
        RequestManager.getInstance().get(url, 0, handler);
    }

    // 用户数据加载成功后填充界面
    private void handleProfileResult(String content) {
        // Runs before parsing, so the loading indicator is cleared even when the reply is not
        // valid JSON or ret is not 1; in those cases the screen keeps whatever it showed before.
        hideLoading();

        try {
            JSONObject json = new JSONObject(content);
            int ret = json.getInt("ret");
            if (ret == 1) {
                // The user's fields arrive as a JSON string under "userInfo" and are parsed on
                // their own with Gson.
                user = new Gson().fromJson(json.optString("userInfo"),
                        User.class);

                // 获取图标
                ImageLoader imageLoader = RequestManager2.getInstance()
                        .getImageLoader();
                iconView.setErrorImageResId(R.drawable.user_default);
                iconView.setDefaultImageResId(R.drawable.user_default);
                // The small icon uses getIconurl, while a tap opens PhotoActivity with a one-item
                // list holding getIconurl2.
                iconView.setImageUrl(user.getIconurl(), imageLoader);
                final ArrayList<String> imageList = new ArrayList<>();
                imageList.add(user.getIconurl2());
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProfileActivity.this,
                                PhotoActivity.class);
                        intent.putStringArrayListExtra("imgList", imageList);
                        intent.putExtra("no_order", true);
                        startActivity(intent);
                    }
                });

                // 昵称
                nickView.setText(user.getNick());

                // 介绍，为空时隐藏
                if (TextUtils.isEmpty(user.getIntro())) {
                    introView.setVisibility(View.GONE);
                } else {
                    introView.setVisibility(View.VISIBLE);
                }
                introView.setText(user.getIntro());

                // 关注按钮
                following = json.optBoolean("isFollow", false);
                // following falls back to false when "isFollow" is missing, and the counts below
                // fall back to zero when their keys are absent.
                updateFollowButton();

                // 关注数
                followNum = json.optInt("followNum");
                followNumView.setText(String.valueOf(followNum));
                // 粉丝数
                fansNum = json.optInt("fansNum");
                fansNumView.setText(String.valueOf(fansNum));
                // 推荐数
                int recommendNum = json.optInt("recommendNum");
                recommendNumView.setText(String.valueOf(recommendNum));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 根据关注与否显示对应的关注按钮
    private void updateFollowButton() {
        // Text and background follow the following flag. Visibility is set on its own, so the
        // button stays hidden on your own profile whatever the flag says.
        if (following) {
            followButton.setText(getString(R.string.followed));
            followButton.setBackgroundResource(R.drawable.button_unable_circle);
        } else {
            followButton.setText(getString(R.string.follow));
            followButton.setBackgroundResource(R.drawable.shape_main4_circle);
        }
        if (user != null && TextUtils.equals(user.getUid(), userPrefs.getUid())) {
            // 自己的情况下隐藏按钮
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
        }
    }

    // 关注该用户
    private void requestFollow() {
        // The button stays disabled until handleFollowResult runs, so repeated taps cannot send
        // several follow requests at once.
        followButton.setClickable(false);
        followButton.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("fuid", profileUid);

        String url = ApiUrls.buildApiUrl("/follow/follow.php", "");
        // Code 4 routes the reply to handleFollowResult.
        RequestManager.getInstance().postForm(url, 4, handler, params);
    }

    // 关注该用户后的结果
    private void handleFollowResult(String content) {
        // Re-enabled first, before any early return, so an "error" reply or a parse failure still
        // gives the button back.
        followButton.setClickable(true);
        followButton.setEnabled(true);

        if (TextUtils.equals(content, "error")) {
            return;
        }

        try {
            JSONObject json = new JSONObject(content);
            int ret = json.getInt("ret");
            if (ret == 1) {
                // The button and counters are not updated here; the broadcast reaches
                // userReceiver, which does that.
                Intent intent = new Intent();
                intent.setAction("USER_FOLLOW");
                intent.putExtra("uid", profileUid);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // On failure the server's message, if there is one, is shown as a toast.
                String msg = json.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollowing needs a confirmation, and only onConfirm sends the request.
     */
    private void showUnfollowConfirm() {
        ConfirmDialog dialog = new ConfirmDialog(this,
                getString(R.string.confirm_unfollow));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestUnfollow();
            }
        });
        dialog.show();
    }

    // 取消关注该用户
    private void requestUnfollow() {
        followButton.setClickable(false);
        followButton.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("fuid", profileUid);

        String url = ApiUrls.buildApiUrl("/follow/cancel.php", "");
        // Code 5 routes the reply to onUnfollowResult.
        RequestManager.getInstance().postForm(url, 5, handler, params);
    }

    // 取消关注该用户后的结果
    private void onUnfollowResult(String content) {
        // Same flow as handleFollowResult, except that success broadcasts USER_UNFOLLOW.
        followButton.setClickable(true);
        followButton.setEnabled(true);

        if (TextUtils.equals(content, "error")) {
            return;
        }

        try {
            JSONObject json = new JSONObject(content);
            int ret = json.getInt("ret");
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("USER_UNFOLLOW");
                intent.putExtra("uid", profileUid);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                String msg = json.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ProfileHandler extends Handler {
        private final WeakReference<ProfileActivity> activityRef;

        public ProfileHandler(ProfileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may be gone by the time a reply arrives, and then the reply is
            // discarded.
            if ((activityRef.get() == null)) {
                return;
            }
            // what is the code passed with each request: 0 profile, 4 follow, 5 unfollow; any
            // other code is ignored.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleProfileResult((String) msg.obj);
                    break;
                case 4:
                    activityRef.get().handleFollowResult((String) msg.obj);
                    break;
                case 5:
                    activityRef.get().onUnfollowResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
