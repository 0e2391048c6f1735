/*
 * Second step of changing the phone number: the user enters the code sent to the number passed in
 * the "mobile" extra. A 180-second countdown starts when the screen opens and again on each
 * resend, and keeps the resend button disabled while it runs. Confirming posts the code and the
 * number (handler what 1). On success, the number is saved to userPrefs, MOBILE_CHANGE is
 * broadcast so the first step closes, and this screen finishes.
 */
package com.vallelin.work.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileChangeVerifyActivity extends BaseActivity {

    private EditText codeInput;
    private TextView sendView;
    private TextView ensureView;

    /**
     * The new number from the "mobile" extra, used in the tip text, the resend request and the
     * change request.
     */
    private String mobile;
    private MobileChangeVerifyHandler handler = new MobileChangeVerifyHandler(this);
    /**
     * At most one timer runs: startCountdown cancels the previous one, and onDestroy cancels the
     * current one so ticks do not touch the views after the screen is gone.
     */
    private CodeCountdownTimer countdownTimer;

    /**
     * Only what 1, the change request reply, reaches handleMobileChangeResult.
     */
    private static class MobileChangeVerifyHandler extends Handler {

        private final WeakReference<MobileChangeVerifyActivity> activityRef;

        public MobileChangeVerifyHandler(MobileChangeVerifyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef.get() == null) return;
            switch (msg.what) {
                case 1:
                    this.activityRef.get().handleMobileChangeResult((String) msg.obj);
                    break;
            }
        }

    }

    /**
     * 计时器
     */
    class CodeCountdownTimer extends CountDownTimer {

        public CodeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Disables and greys the resend button on every tick and shows the seconds left, computed
         * as l / 1000 with integer division; for example, 179500 ms shows 179.
         */
        @Override
        public void onTick(long l) {
            sendView.setEnabled(false);
            sendView.setClickable(false);
            sendView.setTextColor(ContextCompat.getColor(MobileChangeVerifyActivity.this, R.color.gray_999));
            String sendText = getString(R.string.code_send_again) + "(" + l / 1000 + ")";
            sendView.setText(sendText);
        }

        /**
         * Restores the label, the color and the click state once the 180 seconds run out.
         */
        @Override
        public void onFinish() {
            sendView.setText(getString(R.string.code_send_again));
            sendView.setTextColor(ContextCompat.getColor(MobileChangeVerifyActivity.this, R.color.light));
            sendView.setEnabled(true);
            sendView.setClickable(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_change_verify);

        this.mobile = this.getIntent().getStringExtra("mobile");
        TextView tipView = this.findViewById(R.id.tip);
        String tip = this.getString(R.string.mobile_send_code).replace("{mobile}", this.mobile);
        // Finds the number inside the formatted tip so that only that span gets the text_light
        // style; this requires the resource string to contain {mobile}.
        int start = tip.indexOf(this.mobile);
        SpannableStringBuilder text = new SpannableStringBuilder(tip);
        text.setSpan(
                new TextAppearanceSpan(this, R.style.text_light),
                start, start + this.mobile.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(text);

        this.codeInput = this.findViewById(R.id.code);
        this.sendView = this.findViewById(R.id.send);
        this.sendView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resend issues the request and restarts the countdown at once, without
                        // waiting for the reply.
                        sendCode();
                        //计时180秒
                        startCountdown();
                    }
                });

        this.ensureView = this.findViewById(R.id.ensure);
        this.ensureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        // The countdown starts as soon as the screen opens, so resend is blocked for the first 180
        // seconds.
        this.startCountdown();
    }

    @Override
    protected void onDestroy() {
        if (this.countdownTimer != null) this.countdownTimer.cancel();
        super.onDestroy();
    }

    private void sendCode() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", this.mobile);

        String url = ApiUrls.buildApiUrl("/reg/reg_code.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, params);
    }

    private void startCountdown() {
        if (this.countdownTimer != null) this.countdownTimer.cancel();
        // 180000 ms in total with 1000 ms ticks, so onTick runs about once per second for 180
        // seconds.
        this.countdownTimer = new CodeCountdownTimer(180000, 1000);
        this.countdownTimer.start();
    }

    /**
     * An empty code is rejected locally. Otherwise the confirm button is locked, and the code and
     * the number go to the change endpoint on what 1.
     */
    private void submitCode() {
        if (TextUtils.isEmpty(this.codeInput.getText().toString())) {
            Toast.makeText(this, this.getString(R.string.code_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until the response arrives; handleMobileChangeResult re-enables it first thing.
        this.ensureView.setEnabled(false);
        this.ensureView.setClickable(false);

        //请求参数
        Map<String, String> params = new HashMap<>();
        params.put("code", this.codeInput.getText().toString());
        params.put("mobile", this.mobile);

        String url = ApiUrls.buildApiUrl("/login/mobile_change.php", "");
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    /**
     * The buttons are re-enabled before anything else, so every reply unlocks confirm, including
     * "error" and one that fails to parse. ret 0 shows a hint for "mobile has reged" or "code
     * error"; any other ret counts as success.
     */
    private void handleMobileChangeResult(String result) {
        this.ensureView.setEnabled(true);
        this.ensureView.setClickable(true);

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
                    case "code error":
                        Toast.makeText(this, this.getString(R.string.code_error), Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                // The stored number is updated before the broadcast, so screens opened afterwards
                // read the new number.
                userPrefs.setMobile(this.mobile);

                Intent intent = new Intent();
                intent.setAction("MOBILE_CHANGE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                Toast.makeText(this, this.getString(R.string.mobile_change_success), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
