/*
 * Collects a bank card number, posts it as a form to /user/bank_add.php and reacts to the reply. A
 * click on the submit view runs submitBankCard, which checks the input, disables the button and
 * gives RequestManager the handler with request code 1. BankAddHandler passes messages with what 1
 * to handleBankAddResult, which turns the button back on and parses the JSON. A nonzero "ret"
 * sends a local "BANK_ADD" broadcast with the card number and closes the screen. A "ret" of 0
 * shows the server's "msg".
 */
package com.vallelin.work.activity.my;

import android.content.Intent;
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
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 银行卡信息
 */
public class BankAddActivity extends BaseActivity {

    /**
     * Read from the "ordid" extra and may be null; when it is null or empty, no "ordid" is sent.
     * MyBankActivity sets it only for the "order_advpay" type.
     */
    private String orderId;
    private EditText cardNoInput;
    private TextView submitView;

    /**
     * Holds the activity only through a WeakReference, so messages that arrive after the activity
     * has been collected are dropped.
     */
    private BankAddHandler handler = new BankAddHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_info);

        orderId = getIntent().getStringExtra("ordid");

        initViews();
    }

    private void initViews() {
        cardNoInput = (EditText) findViewById(R.id.cardno);
        submitView = (TextView) findViewById(R.id.submit);

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBankCard();
            }
        });
    }

    private void submitBankCard() {
        // Accepts any text that is not empty, including whitespace only; the server does any
        // further checks.
        if (TextUtils.isEmpty(cardNoInput.getText())) {
            Toast.makeText(this, getString(R.string.input_bankcard_num), Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks repeat submits while the request is pending; handleBankAddResult turns the button
        // back on.
        submitView.setEnabled(false);
        submitView.setClickable(false);

        HashMap<String, String> params = new HashMap<>();
        params.put("cardno", cardNoInput.getText().toString());
        if (!TextUtils.isEmpty(orderId)) {
            params.put("ordid", orderId);
        }

        // Request code 1 must match the msg.what check in BankAddHandler, or the reply is ignored.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/bank_add.php", ""), 1, handler, params);
    }

    private void handleBankAddResult(String response) {
        // Turned back on before any other check, so the "error" path and the parse-failure path
        // also free the button.
        submitView.setEnabled(true);
        submitView.setClickable(true);

        // The literal "error" is treated as a failed request and returns without a message.
        if (TextUtils.equals(response, "error")) {
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            // optInt yields 0 when "ret" is missing or not a number, so such a reply counts as a
            // failure and only shows "msg".
            if (json.optInt("ret") == 0) {
                Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                // MyBankActivity listens for this action and reloads its card list.
                intent.setAction("BANK_ADD");
                intent.putExtra("cardno", json.optString("cardno"));
                LocalBroadcastManager.getInstance(BankAddActivity.this).sendBroadcast(intent);

                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "银行卡添加失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so it holds no implicit reference to the outer activity.
     */
    private static class BankAddHandler extends Handler {
        private final WeakReference<BankAddActivity> activityRef;

        public BankAddHandler(BankAddActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the activity has been collected.
            if (activityRef.get() == null) {
                return;
            }

            if (msg.what == 1) {
                activityRef.get().handleBankAddResult((String)msg.obj);
            }
        }
    }
}
