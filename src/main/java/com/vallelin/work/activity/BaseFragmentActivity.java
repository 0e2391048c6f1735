/*
 * Base activity for fragment hosts: it keeps itself in ActivityStack from creation to destruction
 * and starts MyService on resume when it isn't running. Every explicit startActivity call passes a
 * login check and then a profile check before reaching the framework. showLoadingView and
 * hideLoadingView put a loading layout in the place of the R.id.body view and take it out again.
 */
package com.vallelin.work.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallelin.work.R;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.activity.user.UserInfoActivity;
import com.vallelin.work.api.ActivityRegistry;
import com.vallelin.work.service.MyService;
import com.vallelin.work.util.ActivityStack;
import com.vallelin.work.util.ServiceUtil;
import com.vallelin.work.util.SharePreferenceUtil;

/**
 * FragmentActivity version of BaseActivity: portrait lock, ActivityStack registration, service start
 * on resume and login-based rerouting.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Paired with removeActivity in onDestroy.
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 启动服务
        boolean isServiceRunning = ServiceUtil.isServiceRunning(this, "com.vallelin.work.service.MyService");
        if (!isServiceRunning) {
            startService(new Intent(this, MyService.class));
        }
    }

    /**
     * With no call to super, nothing from this activity or its fragments is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Only explicit intents are checked; implicit ones go straight to the framework.
        if (intent.getComponent() != null) { // 应用内部跳转
            String uid = SharePreferenceUtil.getInstance(this, "user").getUid();

            // An empty stored uid counts as logged out; a target missing from ActivityRegistry is
            // then swapped for LoginActivity, so the profile check below cannot match.
            if (TextUtils.isEmpty(uid) && !ActivityRegistry.containsActivity(intent.getComponent().getClassName())) {
                intent = new Intent(this, LoginActivity.class);
            }

            // Opening ProfileActivity for one's own uid is redirected: with stored uid "42" and
            // extra uid "42", UserInfoActivity starts with uid "42" instead.
            if (intent.getComponent().getClassName().equals(ProfileActivity.class.getName())) {
                String intentUid = intent.getExtras().getString("uid", "");
                if (intentUid.equals(uid)) {
                    intent = new Intent(this, UserInfoActivity.class);
                    intent.putExtra("uid", uid);
                }
            }
        }
        super.startActivity(intent);
    }

    public void showLoadingView() {
        View bodyView = findViewById(R.id.body);
        if (bodyView != null) {
            // Each call inflates a new view and overwrites mLoadingView, the one hideLoadingView
            // removes.
            mLoadingView = LayoutInflater.from(this).inflate(R.layout.loading, null, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mLoadingView.setLayoutParams(params);

            ViewGroup viewGroup = (ViewGroup) bodyView.getParent();
            int index = viewGroup.indexOfChild(bodyView);
            // Added at body's own index in its parent, so the loading view takes body's slot while
            // body is GONE.
            viewGroup.addView(mLoadingView, index);
            bodyView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only the most recently shown view; a second call, once it is gone, changes nothing.
     */
    public void hideLoadingView() {
        View bodyView = findViewById(R.id.body);
        if (bodyView != null) {
            ViewGroup viewGroup = (ViewGroup) bodyView.getParent();
            viewGroup.removeView(mLoadingView);
            bodyView.setVisibility(View.VISIBLE);
        }
    }
}
