/*
 * Shows the user's balance and lets them cash it out, or open the record list. Tapping cash first
 * checks the amount passed in the intent and whether a WeChat openid is stored, then asks for an
 * amount and posts it to the cash endpoint. CashHandler delivers the response on message code 1 to
 * handleCashResult, which closes the loading dialog, updates the balance shown and broadcasts
 * completion.
 */
package com.vallelin.work.activity.digiccy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.money.BindWxActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.EditDialog;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class DigiccyActivity extends BaseActivity {

    /**
     * Read only from the launching intent; a successful cash-out updates the displayed money but
     * not this value, so the 1000 threshold in checkCash keeps using the original count.
     */
    private int digiccy;
    /**
     * Created with the activity so that submitCash can hand it to RequestManager as the reply
     * target.
     */
    private CashHandler handler = new CashHandler(this);
    private UploadProgressDialog loadingDialog;
    private TextView moneyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digiccy);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog still open when the activity is destroyed before a response
        // arrives.
        dismissLoading();
    }

    private void initViews() {
        String my_money = getString(R.string.my_digiccy) + "(" + getString(R.string.yuan) + ")";
        ((TextView) findViewById(R.id.money_tip)).setText(my_money);

        String money = getIntent().getStringExtra("money");
        moneyView = (TextView) findViewById(R.id.money);
        moneyView.setText(money);

        // A missing extra gives 0, which makes checkCash always show the error tip.
        digiccy = getIntent().getIntExtra("digiccy", 0);

        LinearLayout layout_record = (LinearLayout) findViewById(R.id.layout_record);
        layout_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DigiccyActivity.this, RecordActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout layout_cash = (LinearLayout) findViewById(R.id.layout_cash);
        layout_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCash();
            }
        });
    }

    /**
     * Tests in a fixed order: below 1000 shows a tip and stops; otherwise an empty stored openid
     * leads to the bind prompt, and only a bound account reaches the amount input.
     */
    private void checkCash() {
        if (digiccy < 1000) {
            Toast.makeText(this, getString(R.string.digiccy_cash_error_tip), Toast.LENGTH_SHORT).show();
        } else {
            String openid = userPrefs.getWxOpenid();
            if (TextUtils.isEmpty(openid)) {
                showBindWxDialog();
            } else {
                showCashInputDialog();
            }
        }
    }

    private void showBindWxDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.digiccy_cash_need_wx));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(DigiccyActivity.this, BindWxActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    private void showCashInputDialog() {
        EditDialog dialog = new EditDialog(this, getString(R.string.digiccy_cash_hint));
        // Signed and decimal input is allowed, and the text goes to submitCash unchanged as the
        // "cash" parameter.
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dialog.setEditMinHeight(0);
        dialog.setListener(new EditDialog.EditListener() {
            @Override
            public void onInput(String input) {
                submitCash(input);
            }
        });
        dialog.show();
    }

    /**
     * The request code 1 must match the case in CashHandler.handleMessage, or the reply is dropped
     * and the loading dialog stays up.
     */
    private void submitCash(String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cash", value);
        String url = ApiUrls.buildApiUrl("/user/cash.php", "");
        RequestManager.getInstance().postForm(url, 1, handler, params);
        showLoadingDialog();
    }

    private static class CashHandler extends Handler {

        /**
         * The weak reference lets a late response arrive after the activity is gone without
         * keeping it in memory.
         */
        private final WeakReference<DigiccyActivity> activityRef;

        public CashHandler(DigiccyActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity has been collected, so the response is discarded.
            if (activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activityRef.get().handleCashResult((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Every path dismisses the loading dialog first. The literal "error" marks a failed request;
     * otherwise the body is parsed as JSON.
     */
    private void handleCashResult(String response) {
        dismissLoading();
        if (TextUtils.equals("error", response)) {
            Toast.makeText(DigiccyActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            int ret = json.optInt("ret");
            // A ret of 0 shows the server's msg text; any other value is handled as a completed
            // cash-out.
            if (ret == 0) {
                Toast.makeText(DigiccyActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
            } else {
                // Falls back to "0.00" when the response has no money field.
                String money = json.optString("money", "0.00");
                moneyView.setText(money);

                Toast.makeText(DigiccyActivity.this, getString(R.string.digiccy_cash_complete), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("DIGICCY_CASH_COMPLETE");
                // Lets other screens that registered for "DIGICCY_CASH_COMPLETE" react to the
                // cash-out.
                LocalBroadcastManager.getInstance(DigiccyActivity.this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(DigiccyActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoadingDialog() {
        String dealingText = getString(R.string.dealing);
        // Overwrites the field, so dismissLoading only closes the most recently shown dialog.
        loadingDialog = new UploadProgressDialog(this, dealingText, R.drawable.upload_anim, R.style.dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Clearing the field makes later calls, such as the one in onDestroy, do nothing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
