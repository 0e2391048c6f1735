/*
 * Lets the user permanently cancel their account after confirming in a dialog. onCreate fills in
 * the texts, including the masked mobile number and a tappable link to the agreement details, and
 * wires the cancel button to a confirmation dialog. Confirming posts a form request. Its reply
 * arrives through CancelHandler as message 1 and is parsed by handleCancelResult. On success,
 * accountDeleted wipes the stored profile, broadcasts ACCOUNT_CANCEL and closes the screen.
 */
package com.vallelin.work.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ColorClickableSpan;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountCancelActivity extends BaseActivity {

    /**
     * Created with the activity and holding it only weakly, so a reply that arrives after the
     * screen is gone is dropped instead of reaching a destroyed activity.
     */
    private CancelHandler handler = new CancelHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_cancel);
        StatusBarUtil.setTranslucentStatus(this, true);
        StatusBarUtil.setStatusBarColor(this);
        StatusBarUtil.setLightStatusBar(this, true);

        TextView topText = findViewById(R.id.top);
        String topTextTemplate = getString(R.string.account_cancellation_text);
        String mobile = userPrefs.getMobile();
        // Same mask as the account screen: the first three characters, six asterisks, then
        // everything from index 9. So 13812345678 is shown as 138******78 in place of {mobile}.
        String maskedMobile = mobile.substring(0, 3) + "******" + mobile.substring(9);
        topText.setText(topTextTemplate.replace("{mobile}", maskedMobile));

        TextView content = findViewById(R.id.content);
        content.setText(getString(R.string.account_cancellation_content));

        String agreement = getString(R.string.account_cancellation_agreement_tip);
        SpannableStringBuilder ssb = new SpannableStringBuilder(agreement);
        String compageLink = getString(R.string.account_cancellation_agreement1);
        // The link text must occur inside the tip text; if indexOf returns -1, the span range
        // starts below zero and setSpan throws.
        int linkIndex = agreement.indexOf(compageLink);
        // Only the characters from linkIndex to the end of the agreement phrase get the color and
        // the click that opens AccountTipActivity.
        ssb.setSpan(new ColorClickableSpan(ContextCompat.getColor(this, R.color.main3)) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AccountCancelActivity.this, AccountTipActivity.class);
                startActivity(intent);
            }
        }, linkIndex, linkIndex + compageLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tip = findViewById(R.id.tip);
        tip.setText(ssb);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // transparent highlight keeps the tapped link from being painted with a selection color.
        tip.setMovementMethod(LinkMovementMethod.getInstance());
        tip.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));

        TextView cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
    }

    /**
     * The cancel request is sent only from the confirm callback, never directly from the button.
     */
    private void showConfirmDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.confirm_account_cancellation));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                cancelAccount();
            }
        });
        dialog.show();
    }

    private void cancelAccount() {
        Map<String, String> params = new HashMap<>();
        params.put("cancelKey", "YOUR_CANCEL_KEY");
        String targetUrl = ApiUrls.buildApiUrl("/reg/account_cancel.php", "");
        // Request code 1 is the value CancelHandler checks in msg.what, and the handler passes
        // msg.obj on as the raw response string.
        RequestManager.getInstance().postForm(targetUrl, 1, handler, params);
    }

    private void handleCancelResult(String strResult) {
        // The string error is compared before parsing and shown as a network failure, so no JSON
        // parsing is attempted for it.
        if (TextUtils.equals("error", strResult)) {
            Toast.makeText(this, "网络错误，注销账号失败", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(strResult);
            // getInt throws when ret is missing or not a number, which lands in the catch below
            // with the generic failure toast.
            int ret = jsonObject.getInt("ret");
            // ret 1 means success. Any other value shows the server's message, which may be empty.
            // JSON parse failures are logged and shown as a failure toast.
            if (ret == 1) {
                Toast.makeText(this, "账号已注销", Toast.LENGTH_SHORT).show();
                accountDeleted();
            } else {
                String message = jsonObject.optString("message");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "注销账号失败", Toast.LENGTH_SHORT).show();
        }
    }

    // Clears all stored account data and notifies listeners that the account is gone
    private void accountDeleted() {
        // Text fields are overwritten with empty strings rather than removed, covering identity,
        // profile, contact and linked-login values.
        userPrefs.setUid("");
        userPrefs.setUserToken("");
        userPrefs.setNick("");
        userPrefs.setIcon("");
        userPrefs.setName("");
        userPrefs.setBirthday("");
        userPrefs.setHometown("");
        userPrefs.setHometownstr("");
        userPrefs.setPass("");
        userPrefs.setMobile("");
        userPrefs.setWxOpenid("");
        userPrefs.setAlipayUserid("");
        userPrefs.setIntro("");
        userPrefs.setWxNick("");

        userPrefs.setIconurl("");
        userPrefs.setIconurl2("");
        userPrefs.setAliNick("");
        userPrefs.setCurrentplacestr("");

        // Gender goes back to unset, counters and numeric profile fields to 0.
        userPrefs.setGender("");
        userPrefs.setRank(0);
        userPrefs.setAccgold(0);
        userPrefs.setNowgold(0);

        userPrefs.setMessageNoticeNum(0);
        userPrefs.setSystemNoticeNum(0);
        userPrefs.setCommentNoticeNum(0);
        userPrefs.setLikeNoticeNum(0);

        userPrefs.setSmsLogin(false);
        userPrefs.setSnsLogin(false);
        // The broadcast goes out before finish, so AccountActivity, still registered underneath
        // this screen, also closes instead of showing the wiped profile.
        Intent intent = new Intent();
        intent.setAction("ACCOUNT_CANCEL");
        LocalBroadcastManager.getInstance(AccountCancelActivity.this).sendBroadcast(intent);
        finish();
    }

    /**
     * Created by the field initializer while the activity is constructed, so it is bound to that
     * thread's Looper and handleMessage runs there.
     */
    private static class CancelHandler extends Handler {

        private final WeakReference<AccountCancelActivity> activityRef;

        public CancelHandler(AccountCancelActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountCancelActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only code 1, the cancel request, is handled; messages with any other code are
            // ignored.
            if (msg.what == 1) {
                String strResult = (String) msg.obj;
                activity.handleCancelResult(strResult);
            }
        }
    }
}
