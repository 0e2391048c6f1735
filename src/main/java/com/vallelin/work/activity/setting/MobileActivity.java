/*
 * Displays the mobile number stored in userPrefs with its middle digits masked, and opens
 * MobileChangeActivity on top of this screen to change it. When a change succeeds, the local
 * MOBILE_CHANGE broadcast makes showMobile read userPrefs again. The number must therefore already
 * be stored before that broadcast is sent. The receiver is active from onCreate to onDestroy.
 */
package com.vallelin.work.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

/**
 * Shows the bound mobile number, masked, and opens MobileChangeActivity to change it. A
 * MOBILE_CHANGE broadcast, sent once the new number is verified, shows the new number.
 */
public class MobileActivity extends BaseActivity {

    private TextView mobileText;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null string throws, so an intent without an action returns early.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "MOBILE_CHANGE":
                    showMobile();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile);

        mobileText = (TextView) findViewById(R.id.mobile);
        // Shown once at creation; later changes reach the screen only through the receiver.
        showMobile();

        findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileActivity.this, MobileChangeActivity.class);
                startActivity(intent);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("MOBILE_CHANGE");
        // Local registration: only broadcasts sent through LocalBroadcastManager in this process
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Same mask as AccountActivity: the first 3 characters and everything from index 9 on, e.g.
     * "12345678901" becomes "123******01".
     */
    private void showMobile() {
        String mobile = userPrefs.getMobile();
        // Requires a non-null mobile of at least 9 characters, since substring throws otherwise.
        // An 11-digit number keeps its last 2 digits after the six stars.
        String maskedMobile = mobile.substring(0, 3) + "******" + mobile.substring(9);
        mobileText.setText(getString(R.string.current_mobile).replace("{mobile}", maskedMobile));
    }
}
