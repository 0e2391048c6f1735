/*
 * Hosts the app's four bottom tabs and keeps their badges, the user's location and the logged-in
 * state current. Network replies reach the activity through a weakly held Handler, with message
 * codes 1, 2 and 3 routing to the device-info, main-data and unread-count handlers. Local
 * broadcasts flag work such as a tab switch or a count refresh, and onResume carries it out
 * through the pendingIntent and needRefresh fields. Tab views are read by position, so the four
 * tab arrays must stay in the same order. The receiver is registered only after the tabs exist,
 * because several of its branches touch tabHost.
 */
package com.vallelin.work.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.vallelin.work.R;
import com.vallelin.work.activity.digiccy.DigiccyFragment;
import com.vallelin.work.activity.extra.ExtraFragment;
import com.vallelin.work.activity.job.JobIndexFragment;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.activity.my.MyFragment;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.ActivityStack;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.LocationHelper;
import com.vallelin.work.util.OvertimeReminder;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.StatusBarUtil;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IndexActivity extends BaseSupportActivity {

    private PopupWindow dialogPopup;
    /**
     * Index-aligned with tabIcons, tabSelectedIcons and tabTitles, so position 2 is the digiccy
     * tab that updateDigiccyTip reads and position 3 is the tab that updateMyTabDot reads.
     */
    @SuppressWarnings("rawtypes")
    private Class tabClasses[] = {JobIndexFragment.class, ExtraFragment.class, DigiccyFragment.class, MyFragment.class};

    private int[] tabIcons = {R.drawable.job, R.drawable.service, R.drawable.digiccy_index, R.drawable.my};
    private int[] tabSelectedIcons = {R.drawable.job_selected, R.drawable.service_selected, R.drawable.digiccy_selected, R.drawable.my_selected};
    private String[] tabTitles;

    private long lastBackPressTime = 0;
    private boolean macUploaded = false;

    private FragmentTabHost tabHost;
    /**
     * Unpaid fee count from the last receive_num reply; while it is above zero it shows the tip on
     * tab 2 and hides the dot on tab 3.
     */
    private int digiccyFeeNum = 0;

    /**
     * Set by the LOGIN broadcast and by order broadcasts, so the next onResume fetches the receive
     * count again.
     */
    private boolean needRefresh = false;
    /**
     * The last LOGIN, LOGOUT or ACCOUNT_CANCEL intent; onResume reads its "index" extra (default
     * 0) to choose a tab and then clears it.
     */
    private Intent pendingIntent;

    private LocationClient locationClient;  //定位客户端
    private PopupWindow permissionPopup;

    private IndexActivityHandler handler = new IndexActivityHandler(this);

    /**
     * Static and holding only a weak reference, so a pending network reply does not keep a
     * destroyed activity alive; a message that arrives after the activity has been collected is
     * dropped.
     */
    private static class IndexActivityHandler extends Handler {

        private final WeakReference<IndexActivity> activityRef;

        public IndexActivityHandler(IndexActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activityRef.get().handleMacResponse((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleMainData((String) msg.obj);
                    break;
                case 3:
                    activityRef.get().handleReceiveNumResponse((String) msg.obj);
                    break;
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "NOTICE_UPDATE":
                case "FRIEND_REQUEST":
                case "QUESTION_ANSWERED":
                    updateMyTabDot();
                    break;
                // Restores the daily overtime reminder from the "overtime" preferences, then
                // leaves the tab switch and the count refresh to onResume.
                case "LOGIN":
                    UserPrefs userPrefs = UserPrefs.getInstance(IndexActivity.this, "overtime");
                    int hour = userPrefs.getRemindHour();
                    int minute = userPrefs.getRemindMinute();
                    if (userPrefs.isDayRemind()) {
                        OvertimeReminder.schedule(hour, minute);
                    }
                    pendingIntent = intent;
                    needRefresh = true;
                    break;
                // Clears the fee count so the digiccy tip hides and the dot is recalculated, and
                // cancels the reminder; the stored intent still moves onResume to its "index" tab,
                // which is 0 when the extra is absent.
                case "LOGOUT":
                case "ACCOUNT_CANCEL":
                    digiccyFeeNum = 0;
                    updateDigiccyTip();
                    updateMyTabDot();
                    OvertimeReminder.cancel();
                    pendingIntent = intent;
                    break;
                case "SUGGEST_COMPLETE":
                    break;
                case "RADAR":
                    onRadar();
                    break;
                case "OO_ORDER_PAY":
                case "OO_ORDER_EXPAY":
                case "OO_ORDER_LOTTERY_COMPLETE":
                case "OO_ORDER_LOTTERY_PAY":
                case "ORDER_PAY":
                case "ORDER_ADVPAY":
                case "ORDER_ADV_PAY":
                    needRefresh = true;
                    break;
                // A negative index leaves the current tab unchanged.
                case "INDEX_CHANGE_TAB":
                    int tab = intent.getIntExtra("index", 0);
                    if (tab >= 0) {
                        tabHost.setCurrentTab(tab);
                    }
                    break;
            }
        }
    };

    /**
     * Saves nothing, and onCreate passes null to super, so the fragment manager never restores old
     * fragments and the tab host always builds them fresh.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // The Baidu map SDK is initialized with the application context before the layout is
        // inflated.
        SDKInitializer.initialize(MyApplication.getAppContext());
        setContentView(R.layout.activity_index);

        tabTitles = getResources().getStringArray(R.array.tabhost_index);

        StatusBarUtil.setTranslucent(this, true);
        StatusBarUtil.setColor(this);
        StatusBarUtil.setDarkText(this, true);

        initTabs();
        // Runtime permissions exist only from API 23 on; below that, location is granted at
        // install, so locating starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            requestLocationPermission();
        } else {
            startLocation();
        }
        requestMainData();
        requestReceiveNum();

        // Registered after initTabs, because updateMyTabDot and setCurrentTab in the receiver need
        // tabHost.
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTICE_UPDATE");
        filter.addAction("FRIEND_REQUEST");
        filter.addAction("QUESTION_ANSWERED");
        filter.addAction("SUGGEST_COMPLETE");
        filter.addAction("LOGIN");
        filter.addAction("LOGOUT");
        filter.addAction("ACCOUNT_CANCEL");
        filter.addAction("RADAR");

        filter.addAction("OO_ORDER_PAY");
        filter.addAction("OO_ORDER_EXPAY");
        filter.addAction("OO_ORDER_LOTTERY_COMPLETE");
        filter.addAction("OO_ORDER_LOTTERY_PAY");
        filter.addAction("ORDER_PAY");
        filter.addAction("ORDER_ADVPAY");
        filter.addAction("ORDER_ADV_PAY");
        filter.addAction("INDEX_CHANGE_TAB");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retried on every resume until a non-error reply to the device-info upload sets
        // macUploaded.
        if (!macUploaded) {
            uploadDeviceInfo();
        }
        // Locating restarts when it has never run or when the last start was more than 300000 ms
        // (five minutes) ago, and only if the permission is held.
        if (lastLocationTime == 0 || (System.currentTimeMillis() - lastLocationTime) > 300000) {
            if (helper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocation();
            }
        }
        if (pendingIntent != null) {
            int tabIndex = pendingIntent.getIntExtra("index", 0);
            // A negative index keeps pendingIntent, so the next resume checks it again.
            if (tabIndex >= 0) {
                tabHost.setCurrentTab(tabIndex);
                pendingIntent = null;
            }
        }
        if (needRefresh) {
            requestReceiveNum();
        }
        updateMyTabDot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialogPopup != null) {
            dialogPopup.dismiss();
            dialogPopup = null;
        }
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient = null;
        }
        dismissPermissionPopup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions default to denied, then each returned result overwrites its entry; for
        // example, if only fine location was requested and granted, its entry becomes
        // PERMISSION_GRANTED and locating starts.
        dismissPermissionPopup();
        Bundle permission = new Bundle();
        permission.putInt(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        permission.putInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        for (int i = 0; i < permissions.length; i++) {
            permission.putInt(permissions[i], grantResults[i]);
        }
        if (permission.getInt(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        }
    }

    /**
     * When the permission is already held, locating starts at once; otherwise the helper decides
     * whether it may ask again, and the request is recorded before it is made.
     */
    private void requestLocationPermission() {
        final List<String> permissionsToRequest = new ArrayList<>();
        permissionsToRequest.clear();

        if (!helper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (helper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                helper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            startLocation();
        }
        if (permissionsToRequest.isEmpty()) {
            return;
        }
        // Posted on the tab host, which the popup also uses as its anchor; after 500 ms it asks
        // with request code 12 and shows the explanatory popup over the system dialog.
        tabHost.postDelayed(new Runnable() {

            @Override
            public void run() {
                String[] permissions = permissionsToRequest.toArray(new String[0]);
                ActivityCompat.requestPermissions(IndexActivity.this, permissions, 12);
                showPermissionPopup();
            }
        }, 500);
    }

    /**
     * Built once and reused until dismissPermissionPopup nulls it; its width is the screen width
     * minus 30 dp rounded, e.g. 1080 px at density 3 gives 1080 - 90 = 990 px, and it sits 20 dp
     * below the top, centered.
     */
    private void showPermissionPopup() {
        if (permissionPopup == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popup_permission_location, null);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            int width = dm.widthPixels - (int) (30 * density + 0.5f);
            permissionPopup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            permissionPopup.setBackgroundDrawable(new ColorDrawable());
            permissionPopup.setFocusable(true);
            permissionPopup.setOutsideTouchable(false);
            permissionPopup.setTouchable(true);
        }
        int offsetY = DensityUtil.dip2px(this, 20.0F);
        permissionPopup.showAtLocation(tabHost, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetY);
    }

    private void dismissPermissionPopup() {
        if (permissionPopup != null) {
            permissionPopup.dismiss();
            permissionPopup = null;
        }
    }

    private long lastLocationTime = 0;

    /**
     * The time is stamped before locating starts, so the five-minute check in onResume counts from
     * the last attempt; each call creates a new LocationClient, and onDestroy stops the one held
     * last.
     */
    private void startLocation() {
        lastLocationTime = System.currentTimeMillis();
        locationClient = new LocationClient(this);
        LocationHelper helper = new LocationHelper();
        helper.startLocating(locationClient, this, handler, 4);
    }

    /**
     * Runs only for a logged-in user; it posts the device MAC, app version, OS level and release,
     * brand and model, and the reply arrives as message 1.
     */
    private void uploadDeviceInfo() {
        if (TextUtils.isEmpty(userPrefs.getUid())) {
            return;
        }
        String mac = CommonUtils.getMacAddress(this);
        String appVersion = CommonUtils.getAppVersion(this);
        Map<String, String> params = new HashMap<>();
        params.put("mac", mac);
        params.put("appversion", appVersion);
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sdkrelease", Build.VERSION.RELEASE);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/mac.php", ""), 1, handler, params);
    }

    private void handleMacResponse(String response) {
        if (TextUtils.equals("error", response)) {
            return;
        }
        macUploaded = true;
    }

    private boolean updateShown = false;

    /**
     * Once the update dialog has been shown, main data is no longer requested.
     */
    private void requestMainData() {
        if (updateShown) {
            return;
        }
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/index/main.php", ""), 2, handler);
    }

    private void handleMainData(String response) {
        if (TextUtils.equals("error", response)) {
            Toast.makeText(this, getString(R.string.init_data_error), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            UserPrefs.getInstance(this, "job");
            JSONObject json = new JSONObject(response);
            int ret = json.optInt("ret");
            if (ret == 1) {
                String downloadUrl = json.optString("downloadUrl");
                String updateWords = json.optString("updateWords");
                String apkSize = json.optString("apkSize");
                String version = json.optString("version");
                // The versions are compared by string equality, so any server version that differs
                // from the installed name, e.g. "2.1.0" against "2.0.5", opens the dialog, and
                // only once.
                if (!updateShown) {
                    if (!TextUtils.isEmpty(version)) {
                        if (!TextUtils.equals(version, AppUpdater.getVersionName(this))) {
                            updateShown = true;
                            AppUpdater updater = new AppUpdater(this, downloadUrl, updateWords, apkSize);
                            updater.showUpdateDialog();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logged-in users only; the reply arrives as message 3 and sets digiccyFeeNum.
     */
    private void requestReceiveNum() {
        if (TextUtils.isEmpty(userPrefs.getUid())) {
            return;
        }
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/user/receive_num.php", ""), 3, handler);
    }

    private void handleReceiveNumResponse(String response) {
        if (TextUtils.equals("error", response)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            int ret = json.optInt("ret");
            if (ret == 1) {
                digiccyFeeNum = json.optInt("feeNum");
                updateDigiccyTip();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    private void initTabs() {
        setupTabs(0);
    }

    /**
     * Each tab is tagged by its title and gets an inflated indicator; the tab at tabIndex starts
     * with its selected icon.
     */
    private void setupTabs(int tabIndex) {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.activity_index_tabcontent);
        int tabCount = tabClasses.length;
        for (int i = 0; i < tabCount; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]).setIndicator(createTabView(i, tabIndex));
            tabHost.addTab(tabSpec, tabClasses[i], null);
        }

        tabHost.getTabWidget().setDividerDrawable(null);

        // On every change each indicator's icon is reset, with the selected icon only on the
        // current tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabWidget tabWidget = tabHost.getTabWidget();
                for (int i = 0; i < tabWidget.getChildCount(); i++) {
                    View tabView = tabWidget.getChildAt(i);
                    ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
                    if (i == tabHost.getCurrentTab()) {
                        icon.setImageResource(tabSelectedIcons[i]);
                    } else {
                        icon.setImageResource(tabIcons[i]);
                    }
                }
            }
        });

        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            final int tabPosition = i;
            // These listeners replace the default tab clicks: a logged-out user tapping any tab
            // but 0 is sent to login, carrying the tab under the same "index" key that onResume
            // reads, and no tab switch happens.
            tabWidget.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs sp = UserPrefs.getInstance(IndexActivity.this, "user");
                    if (TextUtils.isEmpty(sp.getUid()) && tabPosition != 0) {
                        Intent loginIntent = new Intent(IndexActivity.this, LoginActivity.class);
                        loginIntent.putExtra("index", tabPosition);
                        startActivity(loginIntent);
                        return;
                    }
                    int currentTabIndex = tabHost.getCurrentTab();
                    // Tapping the tab that is already shown broadcasts INDEX_TAB_CLICK with its
                    // index before the no-op setCurrentTab.
                    if (currentTabIndex == tabPosition) {
                        Intent i = new Intent();
                        i.setAction("INDEX_TAB_CLICK");
                        i.putExtra("index", tabPosition);
                        LocalBroadcastManager.getInstance(IndexActivity.this).sendBroadcast(i);
                    }
                    tabHost.setCurrentTab(tabPosition);
                }
            });
        }
        int currentIndex = tabIndex;
        // Index 0 is already current after the tabs are added, so only a nonzero index inside the
        // tab count is applied.
        if (currentIndex != 0 && currentIndex < tabCount) {
            tabHost.setCurrentTab(currentIndex);
        }
    }

    private View createTabView(int position, int selectIndex) {
        Context context = MyApplication.getAppContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View tabView = inflater.inflate(R.layout.tabhost_item_index, null);
        ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
        icon.setImageResource(tabIcons[position]);
        TextView label = (TextView) tabView.findViewById(R.id.label);
        label.setText(tabTitles[position]);
        if (position == selectIndex) {
            icon.setImageResource(tabSelectedIcons[position]);
        }
        return tabView;
    }

    /**
     * The dot appears only when there is no unpaid fee and at least one notice or tip; for
     * example, feeNum 2 hides it even with five notices, while feeNum 0 and one friend request
     * shows it.
     */
    private void updateMyTabDot() {
        int msgNum = userPrefs.getTotalNoticeNum();
        int tipNum = userPrefs.getAnswerNum() + userPrefs.getFollowAnswerNum() + userPrefs.getFriendRequestNum();

        TabWidget tabWidget = tabHost.getTabWidget();
        View tabView = tabWidget.getChildAt(3);

        View dot = tabView.findViewById(R.id.dot);
        if (digiccyFeeNum == 0 && (msgNum > 0 || tipNum > 0)) {
            dot.setVisibility(View.VISIBLE);
        } else {
            dot.setVisibility(View.GONE);
        }
    }

    /**
     * When the count drops to zero the tip hides and the dot is recalculated, since the dot
     * depends on the same count.
     */
    private void updateDigiccyTip() {
        TabWidget tabWidget = tabHost.getTabWidget();
        View tabView = tabWidget.getChildAt(2);
        TextView tipTextView = (TextView) tabView.findViewById(R.id.tip);
        if (digiccyFeeNum > 0) {
            tipTextView.setText(getString(R.string.digiccy_cash));
            tipTextView.setVisibility(View.VISIBLE);
        } else {
            tipTextView.setVisibility(View.GONE);
            updateMyTabDot();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to confirmExit and skips the default handling in super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // A second back press within two seconds exits the app
    public void confirmExit() {
        // Example: a press 1500 ms after the previous one exits, while a press 2500 ms after it
        // shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.exit_pro), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            ActivityStack.getInstance().exitApp();
        }
    }

    public void onRadar() {
    }

}
