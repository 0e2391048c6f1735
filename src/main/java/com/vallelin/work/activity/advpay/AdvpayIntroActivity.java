/*
 * Fetches the advance-pay rules text from /advpay/rules.php and shows it, with a loading dialog up
 * while the request is pending. loadRules shows the dialog and sends the request with what 1, and
 * IntroHandler routes that reply to handleRulesResult, which closes the dialog and puts the rule
 * field into the text view.
 */
package com.vallelin.work.activity.advpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AdvpayIntroActivity extends BaseActivity {

    private TextView ruleText;
    /**
     * Non-null only while a load is pending; dismissLoading clears it so a second dismiss does
     * nothing.
     */
    private UploadProgressDialog loadingDialog;

    private IntroHandler introHandler = new IntroHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advpay_intro);

        ruleText = (TextView) findViewById(R.id.content);

        loadRules();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes a dialog that is still open when the activity is destroyed before the reply
        // arrives.
        dismissLoading();
    }

    private void loadRules() {
        showLoadingDialog();
        String param = "";
        String url = ApiUrls.buildApiUrl("/advpay/rules.php", param);
        RequestManager.getInstance().get(url, 1, introHandler);
    }

    private void handleRulesResult (String result) {
        // The dialog is closed first, so it also goes away on "error" and on parse failures, which
        // leave the text unchanged; a missing rule key shows an empty text.
        dismissLoading();
        if (!"error".equals(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String rule = jsonObject.optString("rule", "");
                ruleText.setText(rule);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showLoadingDialog() {
        loadingDialog = new UploadProgressDialog(this, getString(R.string.getting_data),
                R.drawable.upload_anim, R.style.dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Keeps the activity weakly so a pending reply does not hold it; replies that arrive after it
     * has been collected are dropped.
     */
    private static class IntroHandler extends Handler {
        private final WeakReference<AdvpayIntroActivity> activityRef;

        public IntroHandler(AdvpayIntroActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // This must match the what value 1 passed to get in loadRules.
                case 1:
                    // 加载数据
                    activityRef.get().handleRulesResult((String) msg.obj);
                    break;
            }
        }
    }
}
