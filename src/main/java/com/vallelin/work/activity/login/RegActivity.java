/*
 * Runs sign-up by mobile number. One button requests a verification code, another submits mobile,
 * password and code once the terms box is ticked, and a third opens the login screen. Replies
 * arrive on RegHandler, with code 0 for the code request and 1 for registration. Each request
 * disables its button until the matching handler method enables it again, and a confirmed code
 * request then starts RegCodeTimer, which keeps the send button locked for three minutes. A
 * successful registration stores the returned user data in userPrefs, broadcasts LOGIN locally,
 * opens InfoGetActivity and forwards the index received at start.
 */
package com.vallelin.work.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.setting.PrivacyActivity;
import com.vallelin.work.activity.setting.TermsActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ColorClickableSpan;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegActivity extends BaseActivity {

    /**
     * Target for both request replies; it holds the activity only weakly.
     */
    private RegHandler handler = new RegHandler(this);

    /**
     * Set only after the server confirms that a code was sent; onDestroy cancels and clears it.
     */
    private RegCodeTimer timer;
    /**
     * Set in onDestroy and checked by handleCodeResult, so a code reply that arrives later neither
     * touches the views nor starts a timer.
     */
    private boolean destroyed;
    private TextView codeSendButton;
    private CheckBox agreeCheck;
    private TextView regButton;
    /**
     * Stays -1 when the launching intent has no index extra. Otherwise it holds the passed value,
     * which goes on to the login screen, the LOGIN broadcast and InfoGetActivity.
     */
    private int index = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        // hasExtra is checked first, so the getIntExtra default of 0 never replaces the -1
        // default.
        if(getIntent().hasExtra("index")){
            index = getIntent().getIntExtra("index", 0);
        }

        final View.OnClickListener btnListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.reg_code_send:
                        sendRegCode();
                        break;
                    case R.id.reg_button:
                        register();
                        break;
                    case R.id.loginButton:
                        // Opens the login screen with the same index; this activity is not
                        // finished here.
                        Intent intent2 = new Intent(RegActivity.this, LoginActivity.class);
                        intent2.putExtra("index", index);
                        RegActivity.this.startActivity(intent2);
                        break;
                }
            }
        };

        TextView loginButton = (TextView)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(btnListener);
        codeSendButton = (TextView)findViewById(R.id.reg_code_send);
        codeSendButton.setOnClickListener(btnListener);
        agreeCheck = (CheckBox)findViewById(R.id.check);
        regButton = (TextView)findViewById(R.id.reg_button);
        regButton.setOnClickListener(btnListener);

        TextView termsPrivacyView = (TextView)findViewById(R.id.terms_privacy);
        // The terms and privacy phrases are found with indexOf inside user_read_terms, so both
        // strings must appear in it. Each match gets a clickable colored span that covers exactly
        // its length. For example, content 'Agree to Terms and Privacy' with terms1 'Terms' gives
        // start 9 and a span from 9 to 14.
        String content = getString(R.string.user_read_terms);
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        String terms1 = getString(R.string.terms1);
        int start = content.indexOf(terms1);
        int color = ContextCompat.getColor(this, R.color.main3);
        builder.setSpan(new ColorClickableSpan(color) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegActivity.this, TermsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, start, start + terms1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String privacy1 = getString(R.string.privacy1);
        // start is reused for the second phrase after the first span has been set.
        start = content.indexOf(privacy1);
        builder.setSpan(new ColorClickableSpan(color) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegActivity.this, PrivacyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, start, start + privacy1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsPrivacyView.setText(builder);
        // Without LinkMovementMethod the spans are drawn but do not receive clicks; the
        // transparent highlight hides the background shown on a tap.
        termsPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());
        termsPrivacyView.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onDestroy() {
        // The flag and the timer cleanup run after super.onDestroy; a code reply still in flight
        // is then ignored by handleCodeResult.
        super.onDestroy();
        destroyed = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Sends the code request and disables the button until handleCodeResult runs. Unlike the
     * reset screen, the countdown starts only after the server confirms.
     */
    private void sendRegCode() {
        EditText mobileEdit = (EditText)findViewById(R.id.activity_reg_mobile);
        String mobile = mobileEdit.getText().toString();
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        // Empty input is checked first, then the format through CommonUtils.isValidPhone, the same
        // as in register.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        } else if (!CommonUtils.isValidPhone(mobile)) {
            Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("mobile", mobileEdit.getText().toString());
        String url = ApiUrls.buildApiUrl("/reg/reg_code.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, postMap);
        // Both clickable and enabled are cleared, and handleCodeResult sets them back whatever the
        // reply says.
        codeSendButton.setClickable(false);
        codeSendButton.setEnabled(false);
    }

    private void handleCodeResult(String strResult) {
        // Returns before any view change once the activity has been destroyed.
        if (destroyed) return;
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        String mobileRegedMsg = getString(R.string.mobile_reged);
        String codeSendSuccessMsg = getString(R.string.code_send_success);
        // The button is enabled again before parsing, so a malformed reply still frees it. On
        // success, the timer's ticks lock it again.
        codeSendButton.setClickable(true);
        codeSendButton.setEnabled(true);
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            int ret = jsonObject.getInt("ret");
            // A ret of 0 is a rejection whose reason picks the toast, and an unknown reason shows
            // nothing. Any other ret means the code was sent.
            if (ret == 0) {
                String reason = jsonObject.getString("reason");
                switch (reason) {
                    case "mobile empty":
                        Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "mobile error":
                        Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "mobile has reged":
                        Toast.makeText(this, mobileRegedMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                Toast.makeText(this, codeSendSuccessMsg, Toast.LENGTH_SHORT).show();
                // A 3 * 60 * 1000 = 180000 ms countdown that ticks every 1000 ms.
                timer = new RegCodeTimer(3 * 60 * 1000, 1000);
                timer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the registration form and disables the register button until handleRegResult has
     * handled the reply.
     */
    private void register() {
        // The terms box is checked before any field, so an unticked box is reported ahead of every
        // other error.
        if(! agreeCheck.isChecked()) {
            Toast.makeText(this, getString(R.string.check_privacy_terms), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText mobileEdit = (EditText)findViewById(R.id.activity_reg_mobile);
        EditText passEdit = (EditText)findViewById(R.id.activity_reg_pass);
        EditText codeEdit = (EditText)findViewById(R.id.activity_reg_code);
        String mobile = mobileEdit.getText().toString();
        String pass = passEdit.getText().toString();
        String code = codeEdit.getText().toString();
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        String passEmptyMsg = getString(R.string.pass_empty);
        String passFormatMsg = getString(R.string.pass_format);
        String codeEmptyMsg = getString(R.string.code_empty);
        // Fields are checked in the order mobile, password, code, and the password format goes
        // through CommonUtils.isValidUsername. The first failure shows its toast, and nothing is
        // sent.
        if(TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        } else if(!CommonUtils.isValidPhone(mobile)) {
            Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(pass)) {
            Toast.makeText(this, passEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        } else if(!CommonUtils.isValidUsername(pass)) {
            Toast.makeText(this, passFormatMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(code)) {
            Toast.makeText(this, codeEmptyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("mobile", mobileEdit.getText().toString());
        postMap.put("pass", passEdit.getText().toString());
        postMap.put("code", codeEdit.getText().toString());
        String url = ApiUrls.buildApiUrl("/reg/reg.php", "");
        RequestManager.getInstance().postForm(url, 1, handler, postMap);
        regButton.setClickable(false);
        regButton.setEnabled(false);
    }

    private void handleRegResult(String strResult) {
        String mobileEmptyMsg = getString(R.string.mobile_empty);
        String mobileErrorMsg = getString(R.string.mobile_error);
        String mobileRegedMsg = getString(R.string.mobile_reged);
        String inviterEmptyMsg = getString(R.string.inviter_empty);
        String inviterErrorMsg = getString(R.string.inviter_error);
        String inviterNotExistMsg = getString(R.string.inviter_not_exist);
        String passEmptyMsg = getString(R.string.pass_empty);
        String passFormatMsg = getString(R.string.pass_format);
        String codeEmptyMsg = getString(R.string.code_empty);
        String codeErrorMsg = getString(R.string.code_error);
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            int ret = jsonObject.getInt("ret");
            // For a ret of 0 the reason maps to one of the toasts below; a reason not listed shows
            // nothing, and the user stays on the form.
            if (ret == 0) {
                String reason = jsonObject.getString("reason");
                switch (reason) {
                    case "mobile empty":
                        Toast.makeText(this, mobileEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "mobile error":
                        Toast.makeText(this, mobileErrorMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "mobile has reged":
                        Toast.makeText(this, mobileRegedMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "invitermobile empty":
                        Toast.makeText(this, inviterEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "invitermobile error":
                        Toast.makeText(this, inviterErrorMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "invitermobile not exist":
                        Toast.makeText(this, inviterNotExistMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "pass empty":
                        Toast.makeText(this, passEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "pass error":
                        Toast.makeText(this, passFormatMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "code empty":
                        Toast.makeText(this, codeEmptyMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case "code error":
                        Toast.makeText(this, codeErrorMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                // uid, user_token and userInfo are required, because getString and getJSONObject
                // throw when a key is missing, which skips the rest of this branch.
                String uid = jsonObject.getString("uid");
                String userToken = jsonObject.getString("user_token");
                JSONObject userInfoJson = jsonObject.getJSONObject("userInfo");
                // taskret is optional and defaults to 0. When it is 1, a TASK_COMPLETE broadcast
                // goes out in place of the success toast.
                int task = jsonObject.optInt("taskret");
                if (task == 1) {
                    Intent broadIntent = new Intent();
                    broadIntent.setAction("TASK_COMPLETE");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadIntent);
                } else {
                    String regSuccessMsg = getString(R.string.reg_success);
                    Toast.makeText(this, regSuccessMsg, Toast.LENGTH_SHORT).show();
                }
                // Fields are written one by one, so a missing key in userInfo throws part way
                // through and leaves the earlier values stored. type is read with optString and
                // becomes an empty string when absent.
                userPrefs.setUid(uid);
                userPrefs.setUserToken(userToken);
                userPrefs.setMobile(userInfoJson.getString("mobile"));
                userPrefs.setNick(userInfoJson.getString("nick"));
                userPrefs.setGender(userInfoJson.getString("gender"));
                userPrefs.setIcon(userInfoJson.getString("icon"));
                userPrefs.setIconurl(userInfoJson.getString("iconurl"));
                userPrefs.setIntro(userInfoJson.getString("intro"));
                userPrefs.setName(userInfoJson.getString("name"));
                userPrefs.setType(userInfoJson.optString("type"));
                // The LOGIN broadcast carries index and is sent only after the user data has been
                // stored.
                Intent broadIntent = new Intent();
                broadIntent.setAction("LOGIN");
                broadIntent.putExtra("index", index);
                LocalBroadcastManager.getInstance(RegActivity.this).sendBroadcast(broadIntent);
                // The option extra tells the next screen it was reached from registration; this
                // activity is not finished here.
                Intent intent = new Intent(RegActivity.this, InfoGetActivity.class);
                intent.putExtra("option", "reg");
                intent.putExtra("index", index);
                RegActivity.this.startActivity(intent);
            }
        } catch (Exception e) {
            // Any parse failure is only printed, and no toast is shown.
            e.printStackTrace();
        }
        // Placed after the try so the register button comes back even when parsing fails.
        regButton.setClickable(true);
        regButton.setEnabled(true);
    }

    /**
     * Inner class so it can reach codeSendButton and getString on the activity.
     */
    class RegCodeTimer extends CountDownTimer {

        public RegCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            codeSendButton.setBackgroundResource(R.drawable.button_unable_circle);
            codeSendButton.setClickable(false);
            codeSendButton.setEnabled(false);
            // Shows the seconds left followed by the code_input text; for example, 59999 ms shows
            // 59.
            String text = millisUntilFinished / 1000L + getString(R.string.code_input);
            codeSendButton.setText(text);
        }

        @Override
        public void onFinish() {
            // At the end the button gets back its text, both click flags and its normal
            // background.
            codeSendButton.setText(getString(R.string.code_get_again));
            codeSendButton.setClickable(true);
            codeSendButton.setEnabled(true);
            codeSendButton.setBackgroundResource(R.drawable.selector_button_main_circle);
        }

    }

    /**
     * Static and bound only weakly, so queued replies do not keep a destroyed activity in memory.
     */
    private static class RegHandler extends Handler {
        private final WeakReference<RegActivity> activityRef;

        public RegHandler(RegActivity activity) {
            activityRef = new WeakReference<RegActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegActivity mActivity = activityRef.get();
            // If the activity has been collected, the reply is dropped.
            if (mActivity == null) return;
            switch (msg.what) {
                // 0: code request reply, 1: registration reply
                case 0:
                    mActivity.handleCodeResult((String) msg.obj);
                    break;
                case 1:
                    mActivity.handleRegResult((String) msg.obj);
                    break;
            }
        }
    }
}
