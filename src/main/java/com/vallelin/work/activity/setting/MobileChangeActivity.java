/*
 * First step of changing the account's phone number: the screen shows the current number, checks
 * the new one, and asks the server to send a code to it. When the server accepts (handler what 0),
 * MobileChangeVerifyActivity opens with the new number. This screen stays open underneath and
 * closes itself when it receives the MOBILE_CHANGE broadcast, which the verify screen sends after
 * a successful change.
 */
package com.vallelin.work.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileChangeActivity extends BaseActivity {

    private EditText mobileInput;

    /**
     * Holds the activity weakly; only what 0, the code request reply, is dispatched.
     */
    private MobileChangeHandler handler = new MobileChangeHandler(this);

    private static class MobileChangeHandler extends Handler {

        private final WeakReference<MobileChangeActivity> activityRef;

        public MobileChangeHandler(MobileChangeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef.get() == null) return;
            if (msg.what == 0) {
                this.activityRef.get().handleSendCodeResult((String) msg.obj);
            }
        }

    }

    /**
     * Lets the verify screen close this one: it sends MOBILE_CHANGE on success, so the user does
     * not come back to an already finished step.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "MOBILE_CHANGE":
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_change);

        TextView currentMobile = this.findViewById(R.id.current_mobile);
        // The {mobile} placeholder in the string resource is replaced with the stored number.
        currentMobile.setText(this.getString(R.string.current_mobile).replace("{mobile}", userPrefs.getMobile()));
        this.mobileInput = this.findViewById(R.id.mobile);
        TextView nextView = this.findViewById(R.id.next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is checked before the format check, so each case gets its own
                // message.
                if (TextUtils.isEmpty(mobileInput.getText().toString())) {
                    Toast.makeText(MobileChangeActivity.this, getString(R.string.input_new_mobile), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!CommonUtils.isValidPhone(mobileInput.getText().toString())) {
                    Toast.makeText(MobileChangeActivity.this, getString(R.string.mobile_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                sendCode(mobileInput.getText().toString());
            }
        });

        //注册广播
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("MOBILE_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, finishFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * Uses the registration code endpoint; the reply arrives on what 0.
     */
    private void sendCode(String mobile) {
        //请求参数
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);

        String url = ApiUrls.buildApiUrl("/reg/reg_code.php", "");
        RequestManager.getInstance().postForm(url, 0, this.handler, params);
    }

    /**
     * A result equal to "error" is skipped without a message. ret 0 with reason "mobile has reged"
     * shows that hint, and other reasons show nothing. Any other ret opens the verify screen,
     * which reads the number again from the input field, so an edit made while waiting is the
     * number that gets passed on.
     */
    private void handleSendCodeResult(String result) {
        if (TextUtils.equals("error", result)) return;

        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                String reason = jsonObject.getString("reason");
                switch (reason) {
                    case "mobile has reged":
                        Toast.makeText(this, this.getString(R.string.mobile_reged), Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                Intent intent = new Intent(this, MobileChangeVerifyActivity.class);
                intent.putExtra("mobile", mobileInput.getText().toString());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
