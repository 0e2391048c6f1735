/*
 * Shows a static prize explanation screen by inflating activity_prize_intro; it sets no listeners
 * and loads no data.
 */
package com.vallelin.work.activity.coffer;

import android.os.Bundle;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class PrizeIntroActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_prize_intro);
    }
}
