/*
 * Lets the user claim a won prize by entering a mobile number, and also offers an app share popup.
 * The prize text, id, status and won time come from the starting intent. initViews renders them
 * and locks the claim button when status is 1 or 2. A valid number is posted with the prize id,
 * and the reply returns through PrizeReceiveHandler. On success the button is locked and
 * PRIZE_RECEIVED is broadcast, so PrizeActivity reloads.
 */
package com.vallelin.work.activity.coffer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.api.ShareUrls;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PrizeReceiveActivity extends BaseActivity {
    /**
     * Created in the constructor so that submitPrizeClaim can pass it to RequestManager.
     */
    private PrizeReceiveHandler handler;
    private String status;
    /**
     * Built lazily on the first share tap and reused afterwards; onDestroy dismisses it and
     * releases its bitmaps.
     */
    private SharePopup shareDialog;
    private String prizeId;
    private String prizeIntro;

    public PrizeReceiveActivity() {
        this.handler = new PrizeReceiveHandler(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_receiver_prize);
        final Intent intent = this.getIntent();
        this.prizeIntro = intent.getStringExtra("prizeIntro");
        // prizeid is used only in the claim form; a missing extra puts null into the claim
        // parameters.
        this.prizeId = intent.getStringExtra("prizeid");
        // status "1" or "2" locks the claim button in initViews. Any other value leaves it
        // active.
        this.status = intent.getStringExtra("status");
        this.initViews();
        final EditText editText = (EditText) this.findViewById(R.id.et_phone);
        final String emptyTip = this.getString(R.string.mobile_empty);
        final String errorTip = this.getString(R.string.mobile_error);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                switch (view.getId()) {
                    case R.id.bt_share: {
                        final String shareUrl = ShareUrls.indexUrl;
                        // The share uses the app index link and a logo from the static host, not
                        // anything tied to this prize.
                        final String picUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                        if (PrizeReceiveActivity.this.shareDialog == null) {
                            PrizeReceiveActivity.this.shareDialog = new SharePopup(PrizeReceiveActivity.this, PrizeReceiveActivity.this.findViewById(R.id.bt_share), shareUrl, PrizeReceiveActivity.this.getString(R.string.share_app_title), PrizeReceiveActivity.this.getString(R.string.share_app_summary), picUrl);
                        }
                        // When the popup reports it is not ready, the tap does nothing; the next
                        // tap tries again with the same popup.
                        if (PrizeReceiveActivity.this.shareDialog.isReady()) {
                            PrizeReceiveActivity.this.shareDialog.show();
                            return;
                        }
                        break;
                    }
                    case R.id.bt_receiver: {
                        final String mobile = editText.getText().toString();
                        // Checks run in order: an empty field shows the empty tip, a malformed
                        // number shows the error tip, and only a valid number reaches
                        // submitPrizeClaim.
                        if (TextUtils.isEmpty(mobile)) {
                            Toast.makeText(PrizeReceiveActivity.this, emptyTip, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (!isValidMobile(mobile)) {
                            Toast.makeText(PrizeReceiveActivity.this, errorTip, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // submitPrizeClaim posts the claim with the mobile number and prizeid.
                        PrizeReceiveActivity.this.submitPrizeClaim(mobile);
                        break;
                    }
                }
            }
        };
        ((TextView) this.findViewById(R.id.bt_share)).setOnClickListener(onClickListener);
        ((TextView) this.findViewById(R.id.bt_receiver)).setOnClickListener(onClickListener);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.shareDialog != null) {
            this.shareDialog.dismiss();
            this.shareDialog.recycleBitmaps();
            this.shareDialog = null;
        }
    }

    private void initViews() {
        final TextView textView = (TextView) this.findViewById(R.id.tv_phone_fee);
        final String prizeText = this.getString(R.string.money_sign) + this.prizeIntro;
        final SpannableString text = new SpannableString(prizeText);
        // The span covers the text between the money sign and the trailing money_intro text.
        // Example: sign length 1, text length 8 and intro length 1 give range [1, 7). A prizeIntro
        // shorter than money_intro makes setSpan throw.
        text.setSpan(new TextAppearanceSpan(this, R.style.item_phone_fee), this.getString(R.string.money_sign).length(), prizeText.length() - this.getString(R.string.money_intro).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
        final TextView obtainTimeView = (TextView) this.findViewById(R.id.tv_obtain_time);
        // ctimestr is shown as given, with no formatting; a missing extra leaves the view empty.
        final String obtainTime = this.getIntent().getStringExtra("ctimestr");
        obtainTimeView.setText(obtainTime);
        // TextUtils.equals accepts a null status, which just leaves the button active.
        if (TextUtils.equals(this.status, "1")) {
            this.setButtonState(this.getString(R.string.receiveed_prize));
        } else if (TextUtils.equals(this.status, "2")) {
            this.setButtonState(this.getString(R.string.sent_prize));
        }
    }

    /**
     * Accepts exactly 11 ASCII digits starting with 1. The anchors together with matches() reject
     * any extra characters, so 12 digits, a leading 2, spaces or a plus sign all fail.
     */
    public static boolean isValidMobile(final String mobile) {
        final Pattern pattern = Pattern.compile("^1[0-9]{10}$");
        final Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    private void submitPrizeClaim(final String mobile) {
        final Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("prizeid", this.prizeId);
        // Message code 0 routes the reply to onReceiveResult; the form carries the fields mobile
        // and prizeid.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/coffer/prize_receive.php", ""), 0, this.handler, params);
    }

    private void onReceiveResult(final String response) {
        try {
            final JSONObject jsonObject = new JSONObject(response);
            final int ret = jsonObject.getInt("ret");
            // Only ret 1 counts as success. Any other ret, or JSON that fails to parse, leaves the
            // field and button as they are and shows nothing.
            if (ret == 1) {
                ((EditText) this.findViewById(R.id.et_phone)).setText("");
                this.setButtonState(this.getString(R.string.receiveed_prize));
                final Intent intent = new Intent().setAction("PRIZE_RECEIVED");
                // PrizeActivity listens for this local broadcast and reloads its list.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used both for the initial status and after a successful claim. It only ever disables the
     * button; nothing in this class enables it again.
     */
    private void setButtonState(final String text) {
        final TextView textView = (TextView) this.findViewById(R.id.bt_receiver);
        textView.setText(text);
        textView.setBackgroundResource(R.drawable.button_unable_circle);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        textView.setEnabled(false);
    }

    /**
     * Holds the activity weakly so a slow reply cannot keep a finished screen alive. Replies that
     * arrive after collection are dropped, and only code 0 is handled.
     */
    private static class PrizeReceiveHandler extends Handler {
        private final WeakReference<PrizeReceiveActivity> activityRef;

        public PrizeReceiveHandler(final PrizeReceiveActivity referent) {
            this.activityRef = new WeakReference<PrizeReceiveActivity>(referent);
        }

        public void handleMessage(final Message message) {
            if (this.activityRef.get() == null) {
                return;
            }
            switch (message.what) {
                case 0: {
                    this.activityRef.get().onReceiveResult((String) message.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
