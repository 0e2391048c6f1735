package com.vallelin.work.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.util.AppUpdater;

/**
 * Static about screen, opened from the settings. It shows the logo, the app name, the installed
 * version and a short introduction.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        TextView versionView = (TextView) findViewById(R.id.version);
        // Same label as the settings row: "v" and the installed versionName, e.g. "v2.0".
        try {
            versionView.setText("v" + AppUpdater.getVersionName(this));
        } catch (Exception e) {
            e.printStackTrace();
            versionView.setText(getString(R.string.can_not_find_version_name));
        }
    }
}
