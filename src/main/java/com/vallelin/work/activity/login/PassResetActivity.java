/*
 * Runs the password reset screen. One button asks the server to send a code to a mobile number,
 * and another submits that code with a new password typed twice. Both paths check the inputs
 * locally first and show a toast for the first failure, then post a form through RequestManager
 * with reply code 0 or 1 and ResetHandler as the target. The handler passes only reply 1 to
 * handleResetResult, which maps the server's reason to a toast or finishes the screen. Sending a
 * code also starts ResetCodeTimer, which locks the send button for three minutes; onDestroy
 * cancels it.
 */
package com.vallelin.work.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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

public class PassResetActivity extends BaseActivity {
    /**
     * Holds the activity only weakly, so a reply that arrives after the screen is gone is dropped
     * rather than touching dead views.
     */
    private ResetHandler handler = new ResetHandler(this);

    /**
     * Null until the first code request; each request replaces it with a new timer.
     */
    private ResetCodeTimer timer;

    private EditText mobileEdit;
    private EditText codeEdit;
    private EditText newPassEdit;
    private EditText renewPassEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_reset);

        // One listener serves both buttons and dispatches on the view id.
        final View.OnClickListener btnListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.code_send:
                        sendResetCode();
                        break;
                    case R.id.reset_button:
                        resetPass();
                        break;
                }
            }
        };

        TextView sendButton = (TextView)findViewById(R.id.code_send);
        sendButton.setOnClickListener(btnListener);
        TextView resetButton = (TextView)findViewById(R.id.reset_button);
        resetButton.setOnClickListener(btnListener);

        mobileEdit = (EditText)findViewById(R.id.mobile);
        codeEdit = (EditText)findViewById(R.id.code);
        newPassEdit = (EditText)findViewById(R.id.new_pass);
        renewPassEdit = (EditText)findViewById(R.id.renew_pass);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from updating the button once the activity is being
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void sendResetCode() {
        String mobile = mobileEdit.getText().toString();
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        // Empty input gets its own message, and only a non-empty number reaches isValidPhone.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        } else if (!CommonUtils.isValidPhone(mobile)) {
            Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("mobile", mobile);
        String url = ApiUrls.buildApiUrl("/login/code.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, postMap);
        // The countdown starts as soon as the request is posted, without waiting for a reply. It
        // runs 3 * 60 * 1000 = 180000 ms and ticks every 1000 ms.
        timer = new ResetCodeTimer(3 * 60 * 1000, 1000);
        timer.start();
    }

    private void resetPass() {
        String mobile = mobileEdit.getText().toString();
        String code = codeEdit.getText().toString();
        String newPass = newPassEdit.getText().toString();
        String renewPass = renewPassEdit.getText().toString();
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        String codeEmptyMsg = getString(R.string.code_empty);
        String newPassEmptyMsg = getString(R.string.newpass_empty);
        String newPassAgainMsg = getString(R.string.newpass_again);
        String passFormatMsg = getString(R.string.pass_format);
        String passNotEqualMsg = getString(R.string.pass_not_equal);
        // The checks run in a fixed order and stop at the first failure: mobile present, mobile
        // valid, code present, both passwords present, new password accepted by
        // CommonUtils.isValidUsername, then the two passwords equal. For example, a valid mobile
        // with an empty code shows only the code_empty toast.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isValidPhone(mobile)) {
            Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, codeEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(newPass)) {
            Toast.makeText(this, newPassEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(renewPass)) {
            Toast.makeText(this, newPassAgainMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isValidUsername(newPass)) {
            Toast.makeText(this, passFormatMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!renewPass.equals(newPass)) {
            Toast.makeText(this, passNotEqualMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("mobile", mobile);
        postMap.put("code", code);
        postMap.put("newpass", newPass);
        // Both copies are sent, and a mismatch found by the server comes back as the 'renewpass
        // error' reason.
        postMap.put("renewpass", renewPass);
        String url = ApiUrls.buildApiUrl("/login/pass_reset.php", "");
        // Reply code 1 is routed to handleResetResult by ResetHandler.
        RequestManager.getInstance().postForm(url, 1, handler, postMap);
    }

    private void handleResetResult(String strResult) {
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        String codeEmptyMsg = getString(R.string.code_empty);
        String codeErrorMsg = getString(R.string.code_error);
        String newPassEmptyMsg = getString(R.string.newpass_empty);
        String passFormatMsg = getString(R.string.pass_format);
        String passNotEqualMsg = getString(R.string.pass_not_equal);
        String resetSuccessMsg = getString(R.string.pass_reset_success);
        try {
            JSONObject jsonobject = new JSONObject(strResult);
            // A ret of 0 means the request was rejected, and the reason string selects the toast;
            // any other value counts as success. A reason not listed below shows nothing. For
            // example, {"ret":0,"reason":"code error"} shows code_error and keeps the screen open.
            int ret = jsonobject.getInt("ret");
            if (ret == 0) {
                String reason = jsonobject.getString("reason");
                switch (reason) {
                    case "mobile empty":
                        Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "mobile error":
                        Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "code empty":
                        Toast.makeText(this, codeEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "code error":
                        Toast.makeText(this, codeErrorMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "pass empty":
                        Toast.makeText(this, newPassEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "pass error":
                        Toast.makeText(this, passFormatMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "renewpass error":
                        Toast.makeText(this, passNotEqualMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                Toast.makeText(this, resetSuccessMsg, Toast.LENGTH_SHORT).show();
                // On success the screen closes itself after the toast.
                this.finish();
            }
        } catch (Exception e) {
            // Malformed JSON or a missing ret or reason field ends up here. The error is only
            // printed, and the user sees no toast.
            e.printStackTrace();
        }
    }

    /**
     * Inner rather than static so it can call findViewById and getString on the activity; it must
     * therefore be built after setContentView.
     */
    class ResetCodeTimer extends CountDownTimer {
        private TextView button;

        public ResetCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            button = (TextView) findViewById(R.id.code_send);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            button.setBackgroundResource(R.drawable.button_unable_circle);
            button.setClickable(false);
            // Shows the whole seconds left followed by the code_input text; for example, 179500 ms
            // gives 179 and then that text.
            String text = millisUntilFinished / 1000L + getString(R.string.code_input);
            button.setText(text);
        }

        @Override
        public void onFinish() {
            // Once the three minutes run out, the button gets back its text, click handling and
            // normal background.
            button.setText(getString(R.string.code_get_again));
            button.setClickable(true);
            button.setBackgroundResource(R.drawable.selector_button_main_circle);
        }
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the activity
     * alive.
     */
    private static class ResetHandler extends Handler {
        private final WeakReference<PassResetActivity> activityRef;

        public ResetHandler(PassResetActivity activity) {
            activityRef = new WeakReference<PassResetActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PassResetActivity mActivity = activityRef.get();
            // The activity may already have been collected by the time a late reply arrives.
            if (mActivity == null) return;
            switch (msg.what) {
                // only the reset result is handled, the code request reply is ignored
                case 1:
                    mActivity.handleResetResult((String) msg.obj);
                    break;
            }
        }
    }
}
