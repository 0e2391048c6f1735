/*
 * Shows the static business-contact page from its layout, with no data loading or click handling.
 */
package com.vallelin.work.activity.setting;

import android.os.Bundle;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class BusinessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_contact);
    }
}
