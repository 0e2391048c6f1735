/*
 * Shows the signed-in user's account screen: a masked mobile number and rows that open the mobile,
 * set-password, change-password and cancellation screens. One click listener dispatches on the
 * view id to start each screen. A local broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It refreshes the masked number on MOBILE_CHANGE and closes the screen
 * on ACCOUNT_CANCEL. Which password row is visible depends on whether a password is stored, and
 * this is rechecked on every resume.
 */
package com.vallelin.work.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.util.StatusBarUtil;

public class AccountActivity extends BaseActivity {

    private LinearLayout layoutSetPass;
    private LinearLayout layoutResetPass;
    private TextView mobileText;

    /**
     * Handles only the two actions added to the filter in onCreate; ACCOUNT_CANCEL is sent by
     * AccountCancelActivity after it clears the stored account data.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "MOBILE_CHANGE":
                    // Rebuilds the mask from the stored value the same way onCreate does, so the
                    // number must still be at least nine characters long or substring(9) throws.
                    String mobile = userPrefs.getMobile();
                    String maskedMobile = mobile.substring(0, 3) + "******" + mobile.substring(9);
                    mobileText.setText(maskedMobile);
                    break;
                case "ACCOUNT_CANCEL":
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        StatusBarUtil.setTranslucentStatus(this, true);
        StatusBarUtil.setStatusBarColor(this);
        StatusBarUtil.setLightStatusBar(this, true);


        // Shared by all four rows; the switch maps each row id to the screen it opens, and any
        // other id does nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                switch (v.getId()) {
                    case R.id.layout_mobile:
                        intent = new Intent(AccountActivity.this, MobileActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.layout_set_pass:
                        intent = new Intent(AccountActivity.this, PassSetActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.layout_reset_pass:
                        intent = new Intent(AccountActivity.this, PassModActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.layout_account_cancellation:
                        intent = new Intent(AccountActivity.this, AccountCancelActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };

        ((LinearLayout) findViewById(R.id.layout_mobile)).setOnClickListener(listener);

        mobileText = findViewById(R.id.mobile);
        // Mask the middle digits of the mobile number
        String mobile = userPrefs.getMobile();
        // Keeps the first three characters and everything from index 9 on, so 13812345678 becomes
        // 138******78.
        String maskedMobile = mobile.substring(0, 3) + "******" + mobile.substring(9);
        mobileText.setText(maskedMobile);

        layoutSetPass = findViewById(R.id.layout_set_pass);
        layoutSetPass.setOnClickListener(listener);
        layoutResetPass = findViewById(R.id.layout_reset_pass);
        layoutResetPass.setOnClickListener(listener);

        // Exactly one of the two password rows is shown: the set row when no password is stored,
        // the change row otherwise.
        if (TextUtils.isEmpty(userPrefs.getPass())) {
            layoutSetPass.setVisibility(View.VISIBLE);
            layoutResetPass.setVisibility(View.GONE);
        } else {
            layoutSetPass.setVisibility(View.GONE);
            layoutResetPass.setVisibility(View.VISIBLE);
        }

        ((LinearLayout) findViewById(R.id.layout_account_cancellation)).setOnClickListener(listener);

        // Registered here and removed in onDestroy, so the receiver lives as long as this activity
        // and can still finish it while another screen is on top.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACCOUNT_CANCEL");
        filter.addAction("MOBILE_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the onCreate check so that a password saved while another screen was on top
        // switches the visible row when this screen comes back.
        if (TextUtils.isEmpty(userPrefs.getPass())) {
            layoutSetPass.setVisibility(View.VISIBLE);
            layoutResetPass.setVisibility(View.GONE);
        } else {
            layoutSetPass.setVisibility(View.GONE);
            layoutResetPass.setVisibility(View.VISIBLE);
        }
    }
}
