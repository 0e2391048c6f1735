/*
 * Gives FragmentActivity subclasses the same base behaviour as the plain activity base: portrait
 * lock, ActivityStack registration, and a local broadcast receiver for LOG_ERROR, ERROR and
 * VERSION_UPDATE, active from onCreate to onDestroy. The resumed flag limits dialogs and version
 * requests to resumed instances. Version replies come back through SupportActivityHandler as what
 * 255 into handleVersionInfo. startActivity redirects to login when no uid is stored, and
 * showLoading/hideLoading swap a loading view in for the view with id body.
 */
package com.vallelin.work.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.api.ActivityRegistry;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.service.MyService;
import com.vallelin.work.util.ActivityStack;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.ServiceUtil;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class BaseSupportActivity extends FragmentActivity {

    /**
     * Set in onResume and cleared in onPause; showErrorDialog and checkVersion return early while
     * it is false.
     */
    public boolean resumed;// activity是否处于onResume状态
    private SupportActivityHandler handler = new SupportActivityHandler(this);
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                // No break: the uid is cleared in every instance holding the receiver, paused or
                // not, and control runs into ERROR, where only a resumed instance shows the
                // dialog.
                case "LOG_ERROR": {// 清空用户的uid,然后继续弹出错误对话框
                    userPrefs.setUid("");
                }
                case "ERROR": {// 弹出错误对话框
                    showErrorDialog(intent.getStringExtra("msg"));
                    break;
                }
                //检查版本更新
                case "VERSION_UPDATE": {
                    checkVersion();
                    break;
                }
            }
        }
    };
    protected PermissionHelper helper;
    protected UserPrefs userPrefs;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPrefs = UserPrefs.getInstance(this, "user");
        helper = new PermissionHelper(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActivityStack.getInstance().addActivity(this);

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOG_ERROR");
        filter.addAction("ERROR");
        //版本更新
        filter.addAction("VERSION_UPDATE");
        // Paired with unregisterReceiver in onDestroy; the receiver stays registered while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // This literal has to match MyService's fully qualified class name for the running check
        // to find the service.
        if (!ServiceUtil.isServiceRunning(this, "com.vallelin.work.service.MyService")) {
            // 服务未运行时启动服务
            MyService.start(this, new Intent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityStack.getInstance().removeActivity(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }

    /**
     * Any explicit intent is checked here. An empty uid and a class not in ActivityRegistry
     * replace it with a plain LoginActivity intent, dropping the original extras.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getComponent() != null) {
            String uid = userPrefs.getUid();

            String activityClassName = intent.getComponent().getClassName();

            if (TextUtils.isEmpty(uid)
                    && !ActivityRegistry.containsActivity(activityClassName)) {
                intent = new Intent(this, LoginActivity.class);
            }
        }

        super.startActivity(intent);
    }

    /**
     * Inflates a new loading view on every call and stores it in loadingView; the parent is passed
     * to inflate only for layout params, which are then replaced. The view takes body's index and
     * body goes GONE; without a body nothing changes.
     */
    public void showLoading() {
        View body = findViewById(R.id.body);

        if (body != null) {
            ViewGroup parentView = (ViewGroup) body.getParent();

            loadingView = LayoutInflater.from(this).inflate(
                    R.layout.loading, parentView, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            loadingView.setLayoutParams(lp);

            int index = parentView.indexOfChild(body);
            parentView.addView(loadingView, index);

            body.setVisibility(View.GONE);
        }
    }

    /**
     * Expects showLoading to have run with a body present, since it removes whatever loadingView
     * holds from that view's current parent.
     */
    public void hideLoading() {
        View body = findViewById(R.id.body);

        if (body != null) {
            ViewGroup parentView = (ViewGroup) loadingView.getParent();
            parentView.removeView(loadingView);

            body.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a resumed instance requests the version; the reply returns to handler as what 255.
     */
    private void checkVersion() {
        if (!resumed)
            return;
        try {
            RequestManager.getInstance().get(
                    ApiUrls.buildApiUrl("/version/android.php", ""),
                    255, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析版本信息，并检测更新
     */
    private void handleVersionInfo(String data) {
        String newestVersionStr = getString(R.string.newest_version);

        try {
            //获取当前应用版本
            String currentVersion = AppUpdater.getVersionName(this);
            JSONObject jsonObject = new JSONObject(data);
            // getString throws for a missing key, so a reply lacking version, downloadUrl,
            // updateWords or apkSize shows nothing.
            String latestVersion = jsonObject.getString("version");

            String url = jsonObject.getString("downloadUrl");
            String desc = jsonObject.getString("updateWords");
            String apkSize = jsonObject.getString("apkSize");

            // Plain string equality: any difference from the installed version name opens the
            // update dialog, with no ordering of versions.
            if (latestVersion.equals(currentVersion)) {
                //提示已是最新版本
                Toast.makeText(this, newestVersionStr, Toast.LENGTH_SHORT).show();
            } else {
                //弹出更新对话框
                AppUpdater appUpdater = new AppUpdater(this, url, desc, apkSize);
                appUpdater.showUpdateDialog();
            }
        } catch (Exception e) {
            //可能解析出错，也可能是版本获取出错
            e.printStackTrace();
        }
    }

    private void showErrorDialog(String errorMsg) {
        if (!resumed)
            return;

        HintDialog d = new HintDialog(this, errorMsg);
        d.show();
    }

    /**
     * Weak reference, so queued replies do not keep the activity reachable; after the activity is
     * collected they are dropped.
     */
    private static class SupportActivityHandler extends Handler {
        private final WeakReference<BaseSupportActivity> activity;

        public SupportActivityHandler(BaseSupportActivity fragment) {
            this.activity = new WeakReference<BaseSupportActivity>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity.get() == null)
                return;
            switch (msg.what) {
                //检查版本更新
                case 255:
                    activity.get().handleVersionInfo((String) msg.obj);
                    break;
            }
        }
    }

}
