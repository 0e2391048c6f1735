/*
 * Shows the terms text from a string resource in one TextView, after passing it through
 * CommonUtils.formatText with this activity as the context.
 */
package com.vallelin.work.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.util.CommonUtils;

public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        String termsDetail = getString(R.string.terms_detail);
        TextView termsText = (TextView) findViewById(R.id.terms);
        termsText.setText(CommonUtils.formatText(this, termsDetail));
    }
}
