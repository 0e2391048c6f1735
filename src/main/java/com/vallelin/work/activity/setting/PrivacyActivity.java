/*
 * Shows the privacy text from a string resource in one TextView, after passing it through
 * CommonUtils.formatText with this activity as the context.
 */
package com.vallelin.work.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.util.CommonUtils;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        String privacyDetail = getString(R.string.privacy_detail);
        TextView privacy = (TextView) findViewById(R.id.privacy);
        privacy.setText(CommonUtils.formatText(this, privacyDetail));
    }
}
