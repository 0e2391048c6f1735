/*
 * Builds the settings screen: rows that open other screens, clear the cache, check for a newer
 * version or log out, plus a notice-reminder toggle kept in the user preferences. One shared click
 * listener picks the action by view id. The version check sends a GET whose reply reaches
 * handleVersionInfo through SettingHandler on code 0, and a differing server version brings up an
 * update dialog. A local receiver, registered in onCreate and removed in onDestroy, closes the
 * screen on ACCOUNT_CANCEL, while logout clears the stored user and sends LOGOUT.
 */
package com.vallelin.work.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.store.ComplainActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.CacheCleaner;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.StatusBarUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    /**
     * Passed to the version request so its reply is delivered back on this activity's thread.
     */
    private SettingHandler handler = new SettingHandler(this);
    private ImageView noticeFlag;
    /**
     * Intents with no action are ignored; only ACCOUNT_CANCEL is acted on, and any other action
     * falls through the switch untouched.
     */
    private BroadcastReceiver accountCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "ACCOUNT_CANCEL": {
                    finish();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        StatusBarUtil.setTranslucentStatus(this, true);
        StatusBarUtil.setStatusBarColor(this);
        StatusBarUtil.setLightStatusBar(this, true);

        // One listener serves every row and chooses by v.getId(), so a new row needs both a case
        // here and a setOnClickListener call below.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_account_security: {
                        Intent intent = new Intent(SettingActivity.this, AccountActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_data_clean: {
                        // The success toast shows as soon as clearCache returns; no result is
                        // checked.
                        CacheCleaner.clearCache(SettingActivity.this);
                        Toast.makeText(SettingActivity.this, getString(R.string.data_clean_success), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case R.id.layout_version_check: {
                        checkVersion();
                        break;
                    }
                    case R.id.layout_feedback: {
                        Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_terms: {
                        Intent intent = new Intent(SettingActivity.this, TermsActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_privacy: {
                        Intent intent = new Intent(SettingActivity.this, PrivacyActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_complain: {
                        Intent intent = new Intent(SettingActivity.this, ComplainActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_about_us: {
                        Intent intent = new Intent(SettingActivity.this, AboutUsActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_business: {
                        Intent intent = new Intent(SettingActivity.this, BusinessActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.logout_button: {
                        logout();
                        break;
                    }
                }
            }
        };

        // Each of these ids must exist in activity_setting, since findViewById returns null for a
        // missing id and the next setOnClickListener call would then throw.
        LinearLayout accountSecurity = (LinearLayout) findViewById(R.id.layout_account_security);
        accountSecurity.setOnClickListener(clickListener);

        LinearLayout cleanData = (LinearLayout) findViewById(R.id.layout_data_clean);
        cleanData.setOnClickListener(clickListener);

        LinearLayout versionCheck = (LinearLayout) findViewById(R.id.layout_version_check);
        versionCheck.setOnClickListener(clickListener);

        LinearLayout feedback = (LinearLayout) findViewById(R.id.layout_feedback);
        feedback.setOnClickListener(clickListener);

        LinearLayout layoutTerms = (LinearLayout) findViewById(R.id.layout_terms);
        layoutTerms.setOnClickListener(clickListener);

        LinearLayout layoutPrivacy = (LinearLayout) findViewById(R.id.layout_privacy);
        layoutPrivacy.setOnClickListener(clickListener);

        LinearLayout layoutComplain = (LinearLayout) findViewById(R.id.layout_complain);
        layoutComplain.setOnClickListener(clickListener);

        LinearLayout layoutAboutUs = (LinearLayout) findViewById(R.id.layout_about_us);
        layoutAboutUs.setOnClickListener(clickListener);

        LinearLayout layoutBusiness = (LinearLayout) findViewById(R.id.layout_business);
        layoutBusiness.setOnClickListener(clickListener);

        TextView logoutButton = (TextView) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(clickListener);

        TextView currVersion = (TextView) findViewById(R.id.current_version);
        // This only reads the installed version for the label. The server check runs in
        // checkVersion when the row is tapped.
        String versionName = getVersionLabel();
        currVersion.setText(versionName);

        noticeFlag = (ImageView) findViewById(R.id.notice_flag);

        // The icon starts from the stored flag so it matches the saved setting each time the
        // screen opens.
        if (userPrefs.isNoticeRemind()) {
            noticeFlag.setImageResource(R.drawable.on);
        } else {
            noticeFlag.setImageResource(R.drawable.off);
        }
        noticeFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is read on every tap rather than kept in a field, so the icon
                // and the preference flip together: on becomes off, off becomes on.
                if (userPrefs.isNoticeRemind()) {
                    noticeFlag.setImageResource(R.drawable.off);
                    userPrefs.setNoticeRemind(false);
                } else {
                    noticeFlag.setImageResource(R.drawable.on);
                    userPrefs.setNoticeRemind(true);
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACCOUNT_CANCEL");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // app reach the receiver; this must be paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountCancelReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without this unregister, the local broadcast manager would keep the receiver, and
        // through it this activity, alive after the screen is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountCancelReceiver);
    }

    private void checkVersion() {
        try {
            // The request code 0 is what SettingHandler switches on to route the reply to
            // handleVersionInfo; the two must change together.
            RequestManager.getInstance().get(ApiUrls.buildApiUrl("/version/android.php", ""), 0, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleVersionInfo(String json) {
        final String newestVersion = getString(R.string.newest_version);
        try {
            String currVersion = AppUpdater.getVersionName(this);

            JSONObject jsonObj = new JSONObject(json);
            // All four keys are read before any comparison, so a reply that lacks one of them
            // throws and is only logged, even when the versions match.
            String versionName = jsonObj.getString("version");
            String downUrl = jsonObj.getString("downloadUrl");
            String updateWords = jsonObj.getString("updateWords");
            String apkSize = jsonObj.getString("apkSize");

            // The versions are compared as plain strings, so any difference opens the update
            // dialog, whether older or newer; for example, server "1.2" against installed "1.3"
            // still offers an update.
            if (versionName.equals(currVersion)) {
                Toast.makeText(this, newestVersion, Toast.LENGTH_SHORT).show();
            } else {
                AppUpdater updater = new AppUpdater(this, downUrl, updateWords, apkSize);
                updater.showUpdateDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clears all stored user data and tells the rest of the app about the logout
    private void logout() {
        // Fields are overwritten with empty strings rather than removed.
        userPrefs.setUid("");
        userPrefs.setUserToken("");
        userPrefs.setIcon("");
        userPrefs.setIconurl("");
        userPrefs.setMobile("");
        userPrefs.setNick("");
        userPrefs.setName("");
        userPrefs.setIntro("");
        userPrefs.setGender("");
        userPrefs.setGenderstr("");
        userPrefs.setPass("");
        userPrefs.setPosition("");
        userPrefs.setWxOpenid("");
        userPrefs.setWxNick("");
        userPrefs.setAlipayUserid("");
        userPrefs.setAliNick("");
        userPrefs.setBirthday("");
        // Login flags reset to false and numeric fields to 0.
        userPrefs.setSmsLogin(false);
        userPrefs.setSnsLogin(false);
        userPrefs.setRank(0);
        userPrefs.setNowgold(0);
        userPrefs.setAccgold(0);
        // LOGOUT is broadcast before finish so that screens listening locally can react; then this
        // screen closes.
        Intent intent = new Intent();
        intent.setAction("LOGOUT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    // Holds the activity weakly so a pending response does not leak it
    private static class SettingHandler extends Handler {

        private final WeakReference<SettingActivity> activityRef;

        public SettingHandler(SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns when the activity has already been collected, so a late version reply is
            // dropped.
            if (activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    activityRef.get().handleVersionInfo((String) msg.obj);
                    break;
                }
            }
        }
    }

    public String getVersionLabel() {
        try {
            // Flag 0 asks for no extra package details, since only versionName is read; for
            // example, versionName "2.1.0" gives the label "v2.1.0".
            PackageInfo packagePackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return "v" + packagePackageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // If the package lookup throws, a fallback string from resources is shown in place of
            // the version.
            return getString(R.string.can_not_find_version_name);
        }
    }
}
