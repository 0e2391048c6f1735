/*
 * Lets the user pick a period day from a wheel and posts it to the period_setting endpoint. When
 * the reply reports success, it stores the day in the "overtime" prefs and sends a local
 * broadcast. initViews seeds the wheel from the stored day and copies each selection into a label.
 * The confirm button submits the day, then either finishes or opens IndexActivity, depending on
 * whether the launch intent carried an "init" extra. PeriodSettingHandler passes replies with code
 * 1 to handlePeriodSettingResult.
 */
package com.vallelin.work.activity.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.IndexActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.WheelView;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PeriodSettingActivity extends BaseActivity {
    private WheelView wheelView;
    private TextView periodText;
    private boolean isInitMode;

    private PeriodSettingHandler handler = new PeriodSettingHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_setting);
        Intent intent = getIntent();
        // True when there is no "init" extra. PaySettingActivity's next step launches this screen
        // with that extra, which changes the button text and where the screen goes after
        // submitting.
        isInitMode = !intent.hasExtra("init");
        initViews();
    }

    private void initViews() {
        String[] list = getResources().getStringArray(R.array.period_list);

        wheelView = (WheelView)findViewById(R.id.wheel);
        wheelView.setTextSize(14);
        wheelView.setItems(Arrays.asList(list));
        periodText = (TextView)findViewById(R.id.tv_period);
        int periodDate = UserPrefs.getInstance(this, "overtime").getPeriodDay();
        // Stored days are 1-based and wheel positions are 0-based, and a value of 0 or below falls
        // back to day 1. For example, a stored 15 selects position 14 and shows list[14].
        if(periodDate <= 0) periodDate = 1;
        wheelView.setSelection(periodDate - 1);
        periodText.setText(list[periodDate - 1]);
        wheelView.setOnSelectedListener(new WheelView.OnSelectedListener() {
            @Override
            public void onSelected(int index, String item) {
                periodText.setText(item);
            }
        });

        TextView ensureText = (TextView) findViewById(R.id.ensure);
        if(!isInitMode) {
            // Only when the "init" extra is present does the button take the start_use text.
            ensureText.setText(getString(R.string.start_use));
        }
        ensureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() follows the request immediately. The handler keeps the activity
                // reachable, so the local save and broadcast still run when the reply arrives.
                submitPeriod();
                if(isInitMode) {
                    // Without the extra the screen closes. With it, the flow goes on to
                    // IndexActivity and this activity is not finished.
                    finish();
                }else {
                    Intent intent = new Intent(PeriodSettingActivity.this, IndexActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void submitPeriod() {
        Map<String, String> params = new HashMap<String, String>();
        // Converts the 0-based wheel position back to the 1-based day sent as periodDay.
        params.put("periodDay", String.valueOf(wheelView.getSelectedIndex() + 1));
        String url = ApiUrls.buildApiUrl("/overtime/period_setting.php", "");
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    private static class PeriodSettingHandler extends Handler {
        private final PeriodSettingActivity activity;

        public PeriodSettingHandler(PeriodSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Any other what value is ignored; code 1 matches the one passed to postForm in
            // submitPeriod.
            if(msg.what == 1) {
                activity.handlePeriodSettingResult((String) msg.obj);
            }
        }
    }

    private void handlePeriodSettingResult(String res) {
        // The literal "error" marks a failed request. It, a ret other than 1, and any JSON error
        // all show the failure toast.
        if(TextUtils.equals("error", res)) {
            showSaveFailed();
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(res);
            int ret = jsonObj.getInt("ret");
            if(ret == 1) {
                UserPrefs settings = UserPrefs.getInstance(this, "overtime");
                // Reads the wheel when the reply arrives, so if the selection changed after
                // submitting, the new value is the one stored.
                settings.setPeriodDay(wheelView.getSelectedIndex() + 1);

                // 发送广播
                Intent i = new Intent();
                i.setAction("OVERTIME_PERIOD_SETTING");
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } else {
                showSaveFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showSaveFailed();
        }
    }

    private void showSaveFailed() {
        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
    }
}
