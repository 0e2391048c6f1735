/*
 * Shows a rule text for the order id passed in the ordid extra. onCreate shows a loading indicator
 * and sends a GET whose query carries that id. RuleHandler routes the reply with what 0 to
 * handleRuleResult, which hides the indicator and sets the text only when ret is 1. A missing
 * extra makes the query read ordid=null.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WxRecommendRuleActivity extends BaseActivity {
    private TextView ruleText;
    private String orderId;

    private RuleHandler handler = new RuleHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_recommend_rule);
        orderId = getIntent().getStringExtra("ordid");
        ruleText = (TextView) findViewById(R.id.rule);

        showLoading();
        loadRule();
    }

    private void loadRule() {
        String url = ApiUrls.buildApiUrl("/user/wx_recommend_rule.php", "ordid=" + orderId);
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void handleRuleResult(String response) {
        // Loading is hidden before any check, so it also goes away on "error" or a failed parse.
        hideLoading();

        if (TextUtils.equals("error", response)) {
            return;
        } // end if

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optInt("ret") == 1) {
                // A missing rule field shows an empty string.
                ruleText.setText(jsonObject.optString("rule", ""));
            } // end if
        } catch (Exception e) {
            e.printStackTrace();
        } // end try
    }

    /**
     * Holds the activity weakly, so a reply that arrives after the activity is gone is dropped.
     */
    private static class RuleHandler extends Handler {
        private final WeakReference<WxRecommendRuleActivity> activityRef;
        public RuleHandler(WxRecommendRuleActivity activity) {
            activityRef = new WeakReference<WxRecommendRuleActivity>(activity);
        } // end constructor

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            } // end if
            switch (msg.what) {
                case 0:
                    activityRef.get().handleRuleResult((String) msg.obj);
                    break;
            } // end switch
        }
    }
}
