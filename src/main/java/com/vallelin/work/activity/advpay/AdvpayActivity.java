/*
 * Shows the advance-pay screen for the user's current order. loadData fetches an index reply, and
 * handleIndexResult fills in the order id, area, worker id, bank card, punch times and two
 * advance-pay periods. Most click targets do nothing while ordId or workerId is still empty, so
 * they only respond after a successful index reply. Punch taps go through checkPunch, whose reply
 * either opens the punch map or shows a hint dialog. A local broadcast receiver refreshes or
 * patches the screen when other screens report a punch, a work-card upload, or a bank card being
 * added or selected, and every network reply comes back through AdvpayHandler.
 */
package com.vallelin.work.activity.advpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.my.MyBankActivity;
import com.vallelin.work.activity.my.OrderDetailActivity;
import com.vallelin.work.activity.setting.FAQDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdvpayActivity extends BaseActivity {
    /**
     * View references looked up once in initViews; handleIndexResult, handleBindResult and the
     * receiver all write to them, so initViews has to run before any reply or broadcast can
     * arrive.
     */
    private TextView onPunchText;
    private TextView offPunchText;
    private TextView jobText;
    private TextView advTitle1;
    private TextView advpay1Text;
    private TextView num1Text;
    private TextView advTitle2;
    private TextView advpay2Text;
    private TextView num2Text;
    private TextView payTipText;
    private TextView tipText;
    private TextView bankCardText;
    private TextView noneWorkerCardText;

    /**
     * Set only by a successful index reply (ret 1) and null until then; the click guards test them
     * with TextUtils.isEmpty, which treats null and "" alike.
     */
    private String ordId, area, workerId;

    /**
     * Built during field initialization, so it exists before onCreate calls loadData; it holds the
     * activity only weakly, so a reply that arrives after the activity is gone is dropped.
     */
    private AdvpayHandler handler = new AdvpayHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advpay);
        // initViews must come before loadData because the index reply writes into the views that
        // initViews looks up.
        initViews();
        loadData();

        // The receiver is registered for four actions and removed in onDestroy, so broadcasts from
        // other screens only reach this instance while it is alive.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ADVPAY_UPLOAD_WORKCARD");
        intentFilter.addAction("ADVPAY_PUNCH");
        intentFilter.addAction("BANK_ADD");
        intentFilter.addAction("BANK_SELECT");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Maps each action to an update. A work-card upload only hides the missing-card notice, with
     * no reload. A punch or a newly added card triggers a full reload. A card selection is bound
     * only when its type extra equals order_advpay, so selections made for other screens are
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws NullPointerException, so a null intent or action is
            // dropped before the switch.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "ADVPAY_UPLOAD_WORKCARD":
                    noneWorkerCardText.setVisibility(View.INVISIBLE);
                    break;
                case "ADVPAY_PUNCH":
                case "BANK_ADD":
                    loadData();
                    break;
                case "BANK_SELECT":
                    String type = intent.getStringExtra("type");
                    if (TextUtils.equals(type, "order_advpay")) {
                        String cardNo = intent.getStringExtra("cardno");
                        bindBankCard(cardNo);
                    }
                    break;
            }
        }
    };

    private void initViews() {
        onPunchText = (TextView) findViewById(R.id.on_punch);
        // The on-punch button sends type 1 to checkPunch and the off-punch button below sends type
        // 2; both wait until the index reply has set ordId.
        onPunchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ordId)) {
                    return;
                }
                checkPunch(1);
            }
        });
        offPunchText = (TextView) findViewById(R.id.off_punch);
        offPunchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ordId)) {
                    return;
                }
                checkPunch(2);
            }
        });
        jobText = (TextView) findViewById(R.id.job);
        TextView orderDetailText = (TextView) findViewById(R.id.order_detail);
        orderDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ordId)) {
                    return;
                }
                Intent intent = new Intent(AdvpayActivity.this, OrderDetailActivity.class);
                intent.putExtra("ordid", ordId);
                startActivity(intent);
            }
        });
        TextView advpayIntroText = (TextView) findViewById(R.id.advpay_intro);
        advpayIntroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdvpayActivity.this, AdvpayIntroActivity.class);
                startActivity(intent);
            }
        });
        TextView punchExampleText = (TextView) findViewById(R.id.punch_example);
        punchExampleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdvpayActivity.this, FAQDetailActivity.class);
                intent.putExtra("faqid", "14");
                startActivity(intent);
            }
        });
        advTitle1 = (TextView) findViewById(R.id.adv_title1);
        advpay1Text = (TextView) findViewById(R.id.advpay1);
        num1Text = (TextView) findViewById(R.id.num1);
        advTitle2 = (TextView) findViewById(R.id.adv_title2);
        advpay2Text = (TextView) findViewById(R.id.advpay2);
        num2Text = (TextView) findViewById(R.id.num2);
        payTipText = (TextView) findViewById(R.id.pay_tip);
        // Both amounts read 0 until the index reply replaces them with advpay1 and advpay2.
        advpay1Text.setText("0");
        advpay2Text.setText("0");
        tipText = (TextView) findViewById(R.id.tip);
        bankCardText = (TextView) findViewById(R.id.bank_card);
        noneWorkerCardText = (TextView) findViewById(R.id.none_worker_card);
        LinearLayout advpayPunchLayout = (LinearLayout) findViewById(R.id.advpay_punch);
        advpayPunchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ordId)) {
                    return;
                }
                // The punch calendar also receives area, which only the index reply supplies.
                Intent i = new Intent(AdvpayActivity.this, AdvpayPunchCalendarActivity.class);
                i.putExtra("ordid", ordId);
                i.putExtra("area", area);
                startActivity(i);
            }
        });
        LinearLayout advpaySalaryLayout = (LinearLayout) findViewById(R.id.advpay_salary);
        advpaySalaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ordId)) {
                    return;
                }
                Intent intent = new Intent(AdvpayActivity.this, AdvpaySalaryActivity.class);
                intent.putExtra("ordid", ordId);
                startActivity(intent);
            }
        });

        LinearLayout advpayBankLayout = (LinearLayout) findViewById(R.id.advpay_bank);
        advpayBankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This target is gated on workerId rather than ordId. The bank screen is opened in
                // select mode, and the chosen card comes back here only through a BANK_SELECT
                // broadcast whose type matches.
                if (TextUtils.isEmpty(workerId)) {
                    return;
                }
                Intent i = new Intent(AdvpayActivity.this, MyBankActivity.class);
                i.putExtra("workerid", workerId);
                i.putExtra("select", true);
                // "type" must match the check in receiver's BANK_SELECT branch, or the chosen
                // card is never bound.
                i.putExtra("type", "order_advpay");
                i.putExtra("id", ordId);
                startActivity(i);
            }
        });

        LinearLayout advpayAttendanceLayout = (LinearLayout) findViewById(R.id.advpay_attendance);
        advpayAttendanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gated on workerId even though only ordId is passed on; both are set by the same
                // index reply.
                if (TextUtils.isEmpty(workerId)) {
                    return;
                }
                Intent intent = new Intent(AdvpayActivity.this, AttendanceCalendarActivity.class);
                intent.putExtra("ordid", ordId);
                startActivity(intent);
            }
        });

        LinearLayout advpayWorkCardLayout = (LinearLayout) findViewById(R.id.advpay_work_card);
        advpayWorkCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ordId)) {
                    return;
                }
                Intent intent = new Intent(AdvpayActivity.this, AdvpayWorkcardActivity.class);
                intent.putExtra("ordid", ordId);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests the index with an empty query, and the reply arrives as message 1. onCreate calls
     * it, and the ADVPAY_PUNCH and BANK_ADD broadcasts call it again, so each call refreshes every
     * field from scratch.
     */
    private void loadData() {
        String apiUrl = ApiUrls.buildApiUrl("/advpay/index.php", "");
        RequestManager.getInstance().get(apiUrl, 1, handler);
    }

    /**
     * Carries network replies back to the activity. The weak reference keeps a pending request
     * from holding a finished activity.
     */
    private static class AdvpayHandler extends Handler {
        private final WeakReference<AdvpayActivity> activityRef;

        public AdvpayHandler(AdvpayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the activity has been collected, and the reply is
            // discarded.
            if (activityRef.get() == null) {
                return;
            }
            // The codes must match the request codes passed by loadData (1), checkPunch (2) and
            // bindBankCard (3), or the reply is silently ignored.
            switch (msg.what) {
                case 1:
                    activityRef.get().handleIndexResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handlePunchCheckResult((String) msg.obj);
                    break;
                case 3:
                    activityRef.get().handleBindResult((String) msg.obj);
                    break;
            }
        }
    }

    private void handleIndexResult(String response) {
        // A reply equal to "error" is ignored, so the screen keeps whatever it showed before.
        if (TextUtils.equals("error", response)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            int ret = obj.optInt("ret");
            // Any ret other than 1 changes nothing. getJSONObject throws when orderInfo, jobInfo
            // or advpayData is missing. For example, a missing jobInfo still leaves ordId, area,
            // workerId and the bank card set, while later views keep their old values.
            if (ret == 1) {
                JSONObject orderInfo = obj.getJSONObject("orderInfo");
                ordId = orderInfo.optString("ordid");
                area = obj.optString("area");
                workerId = orderInfo.optString("workerid");
                int wophotoid = orderInfo.optInt("wophotoid");
                // This branch only ever hides the notice and never shows it again, so a later
                // reload with wophotoid 0 leaves a hidden notice hidden.
                if (wophotoid > 0) {
                    noneWorkerCardText.setVisibility(View.INVISIBLE);
                }
                String bankCard = orderInfo.optString("bankcardno");
                // An empty or missing bankcardno shows the placeholder text in the main4 color; a
                // set card is shown in green.
                if (!TextUtils.isEmpty(bankCard)) {
                    bankCardText.setText(bankCard);
                    bankCardText.setTextColor(ContextCompat.getColor(this, R.color.green));
                } else {
                    bankCardText.setText("未设置");
                    bankCardText.setTextColor(ContextCompat.getColor(this, R.color.main4));
                }
                JSONObject jobInfo = obj.getJSONObject("jobInfo");
                jobText.setText(jobInfo.optString("companyname"));
                if (obj.has("onPunch")) {
                    JSONObject onPunch = obj.optJSONObject("onPunch");
                    // The time goes into the second child of the button's parent layout, so that
                    // layout must keep its time view at index 1. If onPunch is present but not an
                    // object, optJSONObject returns null and the next call throws into the catch.
                    ViewGroup viewGroup = (ViewGroup) onPunchText.getParent();
                    TextView timeText = (TextView) viewGroup.getChildAt(1);
                    timeText.setText(onPunch.optString("punchTime"));
                }
                if (obj.has("offPunch")) {
                    JSONObject offPunch = obj.optJSONObject("offPunch");
                    ViewGroup viewGroup = (ViewGroup) offPunchText.getParent();
                    TextView timeText = (TextView) viewGroup.getChildAt(1);
                    timeText.setText(offPunch.optString("punchTime"));
                }
                JSONObject advpayData = obj.getJSONObject("advpayData");
                // The title is the month, the 月 marker and the period in parentheses; with mint1
                // "3" and period1 "1-15" it reads 3月(1-15).
                String adv1 = advpayData.optString("mint1") + "月" + "(" + advpayData.optString("period1") + ")";
                advTitle1.setText(adv1);
                advpay1Text.setText(advpayData.optString("advpay1"));
                // A missing payNum1 reads as 0, giving 已预支0次.
                String num1 = "已预支" + advpayData.optInt("payNum1") + "次";
                num1Text.setText(num1);
                String adv2 = advpayData.optString("mint2") + "月" + "(" + advpayData.optString("period2") + ")";
                advTitle2.setText(adv2);
                advpay2Text.setText(advpayData.optString("advpay2"));
                String num2 = "已预支" + advpayData.optInt("payNum2") + "次";
                num2Text.setText(num2);
                String payTip = obj.optString("payTip");
                payTipText.setText(payTip);
                // The tip row is hidden when payTip is missing or empty, because optString returns
                // "" in both cases.
                payTipText.setVisibility(TextUtils.isEmpty(payTip) ? View.GONE : View.VISIBLE);
                tipText.setText(obj.optString("tip"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type is 1 for on-punch and 2 for off-punch. Both callers check ordId first, so the query
     * never carries an empty order id. The reply arrives as message 2.
     */
    private void checkPunch(int type) {
        String query = "ordid=" + ordId + "&type=" + type;
        String apiUrl = ApiUrls.buildApiUrl("/advpay/punch_check.php", query);
        RequestManager.getInstance().get(apiUrl, 2, handler);
    }

    private void handlePunchCheckResult(String response) {
        if (TextUtils.equals("error", response)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            int ret = obj.optInt("ret");
            // The map screen gets the type echoed in the reply, with 1 when it is absent, rather
            // than the type that was requested.
            if (ret == 1) {
                Intent intent = new Intent(AdvpayActivity.this, AdvpayPunchMapActivity.class);
                intent.putExtra("ordid", ordId);
                intent.putExtra("type", obj.optInt("type", 1));
                startActivity(intent);
            } else {
                String errorMessage = obj.optString("message");
                // A failure without a message shows nothing at all.
                if (!TextUtils.isEmpty(errorMessage)) {
                    HintDialog dialog = new HintDialog(this, errorMessage);
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the selected card number for the current order as a form, and the reply arrives as
     * message 3. The card text on screen changes only when that reply reports success.
     */
    private void bindBankCard(String cardNo) {
        Map<String, String> params = new HashMap<>();
        params.put("ordid", ordId);
        params.put("cardno", cardNo);
        String apiUrl = ApiUrls.buildApiUrl("/order/bind_bankcard.php", "");
        RequestManager.getInstance().postForm(apiUrl, 3, handler, params);
    }

    private void handleBindResult(String response) {
        if (TextUtils.equals("error", response)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            // ret is turned into text and compared with "1"; a missing ret becomes 0 and so falls
            // through to the toast.
            String ret = obj.optInt("ret") + "";
            if (TextUtils.equals("1", ret)) {
                bankCardText.setText(obj.optString("bankcardno"));
                bankCardText.setTextColor(ContextCompat.getColor(this, R.color.green));
            } else {
                // The failure toast shows the server's message, which can be empty.
                Toast.makeText(this, obj.optString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
