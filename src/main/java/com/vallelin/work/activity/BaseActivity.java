/*
 * Base for the app's plain activities: each instance locks portrait orientation, registers with
 * ActivityStack and listens on the local broadcast bus for LOG_ERROR, ERROR and VERSION_UPDATE
 * from onCreate until onDestroy. The resumed flag is set in onResume and cleared in onPause. It
 * gates the error dialog and the version request, so every registered instance receives a
 * broadcast but only a resumed one reacts visibly. A version check goes out through RequestManager
 * with what 255 and returns through ActivityHandler into handleVersionInfo. startActivity sends
 * users without a uid to login, and the show methods swap a placeholder in for the view with id
 * body.
 */
package com.vallelin.work.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

@SuppressLint("InflateParams")
public abstract class BaseActivity extends Activity {
    /**
     * True only between onResume and onPause; showErrorDialog and checkVersion return early while
     * it is false.
     */
    public boolean resumed;// activity是否处于onResume状态
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity; checkVersion hands it to RequestManager as the reply target.
     */
    private ActivityHandler handler = new ActivityHandler(this);
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                // The uid is cleared in every instance holding the receiver, resumed or not,
                // because the resumed check sits only inside showErrorDialog; with no break,
                // control runs on into ERROR.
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
    private View loadingView, failView, deleteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPrefs = UserPrefs.getInstance(this, "user");
        helper = new PermissionHelper(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Paired with removeActivity in onDestroy, so each instance stays in ActivityStack from
        // onCreate until it is destroyed.
        ActivityStack.getInstance().addActivity(this);

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOG_ERROR");
        filter.addAction("ERROR");
        //更新版本
        filter.addAction("VERSION_UPDATE");
        // Registered here and unregistered in onDestroy, so a paused activity still receives
        // broadcasts; the resumed checks decide whether it acts on them.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // The running check looks the service up by this literal class name, which has to match
        // MyService's fully qualified name.
        if (!ServiceUtil.isServiceRunning(this, "com.vallelin.work.service.MyService")) {
            // 服务未运行时启动服务
            MyService.start(this, new Intent());
        }
    }

    /**
     * super is not called, so not even the view hierarchy's state is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存实例状态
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

        // 注销广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }

    /**
     * When no uid is stored and the target class is not in ActivityRegistry, the intent is
     * replaced by a fresh LoginActivity intent that carries none of the original extras or flags.
     * Implicit intents (no component) and intents with an openid extra pass unchanged. Example:
     * empty uid, unregistered target, no openid extra → LoginActivity opens instead.
     */
    @Override
    public void startActivity(Intent intent) {
        // 带openid的跳转不做登录检查
        if (intent.getComponent() != null && !intent.hasExtra("openid")) {
            String uid = userPrefs.getUid();

            String activityClassName = intent.getComponent().getClassName();

            if (TextUtils.isEmpty(uid)
                    && !ActivityRegistry.containsActivity(activityClassName)) {
                intent = new Intent(this, LoginActivity.class);
            }
        }

        super.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Puts the loading layout in front of body inside body's parent and hides body with GONE;
     * nothing happens if the layout has no view with id body. The view is inflated once and
     * reused, and the getParent check keeps a second call from adding it twice.
     */
    public void showLoading() {
        View body = findViewById(R.id.body);

        if (body != null) {
            if (loadingView == null) {
                loadingView = LayoutInflater.from(this).inflate(
                        R.layout.loading, null, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                loadingView.setLayoutParams(lp);
            }

            if (loadingView.getParent() == null) {
                ViewGroup parentView = (ViewGroup) body.getParent();
                int index = parentView.indexOfChild(body);
                // Inserting at body's index shifts body one place later: with body at index 2, the
                // loading view takes 2 and body moves to 3.
                parentView.addView(loadingView, index);
            }

            body.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only the loading view and makes body visible again; a view added by showFail or
     * showDelete stays attached.
     */
    public void hideLoading() {
        View body = findViewById(R.id.body);

        if (body != null) {
            if (loadingView != null && loadingView.getParent() != null) {
                ViewGroup parentView = (ViewGroup) loadingView.getParent();
                parentView.removeView(loadingView);
            }

            body.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same insert-and-hide steps as showLoading, using the fail layout cached in failView; no
     * method here detaches it again.
     */
    public void showFail() {
        View body = findViewById(R.id.body);

        if (body != null) {
            if (failView == null) {
                failView = LayoutInflater.from(this).inflate(
                        R.layout.fail, null, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                failView.setLayoutParams(lp);
            }

            if (failView.getParent() == null) {
                ViewGroup parentView = (ViewGroup) body.getParent();
                int index = parentView.indexOfChild(body);
                parentView.addView(failView, index);
            }

            body.setVisibility(View.GONE);
        }
    }

    public void showDelete() {
        View body = findViewById(R.id.body);

        if (body != null) {
            if (deleteView == null) {
                deleteView = LayoutInflater.from(this).inflate(
                        R.layout.delete, null, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                deleteView.setLayoutParams(lp);
            }

            if (deleteView.getParent() == null) {
                ViewGroup parentView = (ViewGroup) body.getParent();
                int index = parentView.indexOfChild(body);
                parentView.addView(deleteView, index);
            }

            body.setVisibility(View.GONE);
        }
    }

    /**
     * Only a resumed instance sends the request, not every instance holding the receiver; the
     * reply comes back to handler as what 255.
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
            // getString throws JSONException when a key is absent, so a reply missing any of these
            // four keys, or text that is not a JSON object, shows nothing.
            String latestVersion = jsonObject.getString("version");

            String url = jsonObject.getString("downloadUrl");
            String desc = jsonObject.getString("updateWords");
            String apkSize = jsonObject.getString("apkSize");

            // Plain string equality, with no ordering: any difference, including a server version
            // older than the installed one, opens the update dialog.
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

    /**
     * A paused instance drops the message instead of showing it.
     */
    private void showErrorDialog(String errorMsg) {
        if (!resumed)
            return;

        HintDialog d = new HintDialog(this, errorMsg);
        d.show();
    }

    /**
     * Holds the activity weakly, so a queued reply does not keep a destroyed activity reachable;
     * once it is collected the message is dropped. Only what 255 is routed.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<BaseActivity> activity;

        public ActivityHandler(BaseActivity fragment) {
            this.activity = new WeakReference<BaseActivity>(fragment);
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
