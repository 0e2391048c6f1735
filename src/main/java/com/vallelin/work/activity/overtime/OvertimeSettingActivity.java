/*
 * Settings menu for overtime: tapping the pay, remind or period row starts that row's settings
 * activity. One listener serves all three rows and picks the target by the tapped view's id; it
 * ignores any id it does not know.
 */
package com.vallelin.work.activity.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class OvertimeSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overtime_setting);

        // Shared by the three LinearLayout rows below; it only starts the next activity and does
        // not finish this one, which stays beneath it.
        View.OnClickListener onMyClick = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                switch (v.getId()) {
                    case R.id.layout_pay:
                        intent = new Intent(OvertimeSettingActivity.this, PaySettingActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.layout_tip:
                        intent = new Intent(OvertimeSettingActivity.this, RemindSettingActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.layout_period:
                        intent = new Intent(OvertimeSettingActivity.this, PeriodSettingActivity.class);
                        startActivity(intent);
                        break;

                    default:
                }
            }
        };
        // The rows are wired after the listener exists; each id here matches a case in its switch.
        LinearLayout layout_pay = (LinearLayout)findViewById(R.id.layout_pay);
        layout_pay.setOnClickListener(onMyClick);

        LinearLayout layout_period = (LinearLayout)findViewById(R.id.layout_period);
        layout_period.setOnClickListener(onMyClick);

        LinearLayout layout_tip = (LinearLayout)findViewById(R.id.layout_tip);
        layout_tip.setOnClickListener(onMyClick);
    }
}
