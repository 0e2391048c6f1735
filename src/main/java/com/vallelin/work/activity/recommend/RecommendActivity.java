/*
 * Lets the user recommend friends and keeps a running list of the mobiles accepted while this
 * screen is alive. The button only opens RecommendDialog, and results come back through a local
 * "RECOMMEND" broadcast. Its receiver is registered in onCreate and unregistered in onDestroy, so
 * broadcasts sent outside that span are not shown. Each broadcast inflates one row, puts it at the
 * top and makes the title above the list visible.
 */
package com.vallelin.work.activity.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.RecommendDialog;

/**
 * Recommend a friend: the reward rules, and a button that opens RecommendDialog for the friend's
 * name and mobile. Each recommendation the server accepts (the dialog's "RECOMMEND" broadcast,
 * carrying the mobile) is listed under the button.
 */
public class RecommendActivity extends BaseActivity {
    private LinearLayout recommendedLayout;
    private TextView recommendedTitle;

    /**
     * Field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already admits only RECOMMEND; this also guards against a null intent.
            if (intent == null || !"RECOMMEND".equals(intent.getAction())) {
                return;
            }
            addRecommended(intent.getStringExtra("mobile"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        recommendedLayout = (LinearLayout) findViewById(R.id.layout_recommended);
        recommendedTitle = (TextView) findViewById(R.id.recommended_title);

        TextView recommendButton = (TextView) findViewById(R.id.recommend);
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecommendDialog dialog = new RecommendDialog(RecommendActivity.this);
                dialog.show();
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("RECOMMEND"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the broadcast manager from holding this activity and writing into
        // its views after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Newest first: "已推荐：13800000000".
     */
    private void addRecommended(String mobile) {
        TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.item_recommended, recommendedLayout, false);
        // A missing mobile extra becomes "", so the placeholder is cleared instead of replace
        // throwing on a null replacement.
        row.setText(getString(R.string.job_label_recommended_mobile).replace("{mobile}", mobile == null ? "" : mobile));
        // Index 0 puts each new recommendation above the earlier ones.
        recommendedLayout.addView(row, 0);
        recommendedTitle.setVisibility(View.VISIBLE);
    }
}
