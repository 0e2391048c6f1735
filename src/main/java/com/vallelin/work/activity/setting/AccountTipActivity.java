/*
 * Shows the full account-cancellation terms, opened from the agreement link on the cancellation
 * screen, with the bold markup in the string resource applied by CommonUtils.applyBoldTags.
 */
package com.vallelin.work.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.util.CommonUtils;

public class AccountTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tip);

        TextView content = findViewById(R.id.content);
        content.setText(CommonUtils.applyBoldTags(this, getString(R.string.account_cancellation_detail)));
    }
}
