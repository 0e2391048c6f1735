/*
 * Lets the user enter a base monthly pay, derives an hourly rate from it or accepts a typed rate,
 * and previews the 1.5x, 2x and 3x rates. It then posts these values with a change date to the
 * pay_setting endpoint. initViews fills the fields from the "overtime" prefs and today's date. A
 * single click listener drives a numeric keypad whose confirm callbacks recompute the previews.
 * The launch intent picks one of two paths: without an "init" extra the screen saves and finishes;
 * with one, it posts yesterday as the change date and goes on to PeriodSettingActivity.
 */
package com.vallelin.work.activity.overtime;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.NumInputView;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edits base monthly pay, hourly pay and the date the change takes effect. Any server reply is
 * handled by handlePaySettingResult through a handler that keeps this activity reachable.
 */
public class PaySettingActivity extends BaseActivity {
    private TextView basePayText;
    private TextView hourPayText;
    private NumInputView numInput;
    private LinearLayout hourPayLayout;
    private LinearLayout tipLayout;
    private LinearLayout multipleLayout;
    private TextView multiple1Text;
    private TextView multiple2Text;
    private TextView multiple3Text;
    private LinearLayout changeDayLayout;
    private TextView changeDayText;
    private LinearLayout nextLayout;
    /**
     * Holds today's date as set by initViews, with a 1-based month. A picked date only updates
     * changeDayText, so the picker always reopens on today.
     */
    private int year;
    private int month;
    private int day;
    /**
     * True when the launch intent has no "init" extra. Note that the next branch opens
     * PeriodSettingActivity with that extra.
     */
    private boolean isInitMode;
    /**
     * The handler holds the activity strongly, so a reply that arrives after the activity
     * has finished is still handled.
     */
    private PaySettingHandler handler = new PaySettingHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_setting);
        initViews();
    }

    private void initViews() {
        TextView saveText = (TextView) findViewById(R.id.save);
        LinearLayout payLayout = (LinearLayout) findViewById(R.id.layout_basepay);
        basePayText = (TextView)findViewById(R.id.basepay);
        hourPayLayout = (LinearLayout) findViewById(R.id.layout_hourpay);
        hourPayText = (TextView)findViewById(R.id.hourpay);
        numInput = (NumInputView) findViewById(R.id.num_input);
        tipLayout = (LinearLayout) findViewById(R.id.layout_tip);
        multipleLayout = (LinearLayout) findViewById(R.id.layout_multiple);
        multiple1Text = (TextView) findViewById(R.id.multiple1);
        multiple2Text = (TextView) findViewById(R.id.multiple2);
        multiple3Text = (TextView) findViewById(R.id.multiple3);

        UserPrefs settings = UserPrefs.getInstance(this, "overtime");
        String basePay = settings.getBasePay();
        // A stored "0" means no value yet, so the field stays empty and the save checks will ask
        // for it.
        if(!basePay.equals("0")) {
            basePayText.setText(basePay);
        }
        String hourPay = settings.getHourPay();
        if(!hourPay.equals("0")) {
            hourPayText.setText(hourPay);
            // Previews the rates for the stored hourly pay; for example, 20 gives "30.00", "40.00"
            // and "60.00".
            multiple1Text.setText(String.format(Locale.CHINA, "%.2f", Float.valueOf(hourPay) * 1.5));
            multiple2Text.setText(String.format(Locale.CHINA, "%.2f", Float.valueOf(hourPay) * 2.0f));
            multiple3Text.setText(String.format(Locale.CHINA, "%.2f", Float.valueOf(hourPay) * 3.0f));
        }

        changeDayLayout = (LinearLayout)findViewById(R.id.layout_changeday);
        changeDayText = (TextView)findViewById(R.id.changeday);

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        changeDayText.setText(formatDate(year, month, day));

        nextLayout = (LinearLayout) findViewById(R.id.layout_next);
        TextView nextText = (TextView) findViewById(R.id.next);

        Intent intent = getIntent();
        isInitMode = !intent.hasExtra("init");

        // When launched with the "init" extra, save, hourly pay, tip and multiples start hidden,
        // and the base pay keypad's confirm reveals them.
        if(!isInitMode) {
            saveText.setVisibility(View.GONE);
            hourPayLayout.setVisibility(View.GONE);
            tipLayout.setVisibility(View.GONE);
            multipleLayout.setVisibility(View.GONE);
        }

        payLayout.setOnClickListener(clickListener);
        hourPayLayout.setOnClickListener(clickListener);
        changeDayLayout.setOnClickListener(clickListener);
        saveText.setOnClickListener(clickListener);
        nextText.setOnClickListener(clickListener);
    }

    /**
     * Initialised with the instance, before onCreate runs, so initViews can attach it to all five
     * clickable views.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.layout_basepay:
                    // Hides the sections below while the keypad is open; the confirm callback
                    // shows them again.
                    tipLayout.setVisibility(View.GONE);
                    multipleLayout.setVisibility(View.GONE);
                    changeDayLayout.setVisibility(View.GONE);

                    numInput.setInputView(basePayText);
                    // Base pay is limited to five digits.
                    numInput.setMaxNumLength(5);
                    numInput.setVisibility(View.VISIBLE);
                    numInput.setOnEnsureListener(new NumInputView.EnsureListener() {
                        @Override
                        public void onEnsure() {
                            hourPayLayout.setVisibility(View.VISIBLE);
                            tipLayout.setVisibility(View.VISIBLE);
                            multipleLayout.setVisibility(View.VISIBLE);
                            // Only one of the change-day and next sections comes back. The next
                            // section is the way forward for a launch with the "init" extra.
                            if(isInitMode) {
                                changeDayLayout.setVisibility(View.VISIBLE);
                            }else {
                                nextLayout.setVisibility(View.VISIBLE);
                            }

                            String basePay = basePayText.getText().toString();
                            // Hourly pay is the monthly pay divided by 174. For example, 5000
                            // gives 28.7356, shown as "28.74", with previews of "43.10", "57.47"
                            // and "86.21".
                            double hourPay = Double.valueOf(basePay) / 174d;
                            hourPayText.setText(String.format(Locale.CHINA, "%.2f", hourPay));
                            multiple1Text.setText(String.format(Locale.CHINA, "%.2f", hourPay * 1.5));
                            multiple2Text.setText(String.format(Locale.CHINA, "%.2f", hourPay * 2.0));
                            multiple3Text.setText(String.format(Locale.CHINA, "%.2f", hourPay * 3.0));
                        }
                    });
                    break;
                case R.id.layout_hourpay:
                    tipLayout.setVisibility(View.GONE);
                    multipleLayout.setVisibility(View.GONE);
                    changeDayLayout.setVisibility(View.GONE);

                    numInput.setInputView(hourPayText);
                    // Hourly pay is limited to three digits. Its confirm callback leaves
                    // hourPayLayout and nextLayout unchanged.
                    numInput.setMaxNumLength(3);
                    numInput.setVisibility(View.VISIBLE);
                    numInput.setOnEnsureListener(new NumInputView.EnsureListener() {
                        @Override
                        public void onEnsure() {
                            tipLayout.setVisibility(View.VISIBLE);
                            multipleLayout.setVisibility(View.VISIBLE);
                            if(isInitMode) {
                                changeDayLayout.setVisibility(View.VISIBLE);
                            }

                            String hourPay = hourPayText.getText().toString();
                            double hourPayValue = Double.valueOf(hourPay);
                            multiple1Text.setText(String.format(Locale.CHINA, "%.2f", hourPayValue * 1.5));
                            multiple2Text.setText(String.format(Locale.CHINA, "%.2f", hourPayValue * 2.0));
                            multiple3Text.setText(String.format(Locale.CHINA, "%.2f", hourPayValue * 3.0));
                        }
                    });
                    break;
                case R.id.layout_changeday:
                    showDatePicker();
                    break;
                case R.id.save:
                    String basePay = basePayText.getText().toString();
                    String hourPay = hourPayText.getText().toString();
                    String changeDay = changeDayText.getText().toString();

                    // An empty field stops the save with a toast, and no request is sent.
                    if(TextUtils.isEmpty(basePay)) {
                        Toast.makeText(PaySettingActivity.this, getString(R.string.set_basepay), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(TextUtils.isEmpty(hourPay)) {
                        Toast.makeText(PaySettingActivity.this, getString(R.string.set_hourpay), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // finish() runs right after the request is queued. The handler keeps the
                    // activity reachable, so the prefs update and broadcast in
                    // handlePaySettingResult still run when the reply arrives.
                    savePaySetting(basePay, changeDay, hourPay);
                    finish();
                    break;
                case R.id.next:
                    String basePay2 = basePayText.getText().toString();
                    String hourPay2 = hourPayText.getText().toString();

                    if(TextUtils.isEmpty(basePay2)) {
                        Toast.makeText(PaySettingActivity.this, getString(R.string.set_basepay), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(TextUtils.isEmpty(hourPay2)) {
                        Toast.makeText(PaySettingActivity.this, getString(R.string.set_hourpay), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The server gets the day before today as changeDay. handlePaySettingResult
                    // still reads changeDayText, which holds today unless a date was picked.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    changeDay = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
                    savePaySetting(basePay2, changeDay, hourPay2);

                    // This activity stays open underneath; only the save path finishes it.
                    Intent intent = new Intent(PaySettingActivity.this, PeriodSettingActivity.class);
                    intent.putExtra("init", "init");
                    startActivity(intent);
                    break;
            }
        }
    };

    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is 0-based, so it is shifted to 1-based before formatting.
                String date = formatDate(year, monthOfYear + 1, dayOfMonth);
                changeDayText.setText(date);
            }
        }, year, month - 1, day);
        dialog.show();
    }

    /**
     * Month and day are zero-padded to two digits: 3 and 5 become "03" and "05", while 12 stays
     * "12". The result matches the "yyyy-MM-dd" pattern parsed in handlePaySettingResult.
     */
    private String formatDate(int year, int month, int day) {
        String monthStr = (month <= 9) ? "0" + month : String.valueOf(month);
        String dayStr = (day <= 9) ? "0" + day : String.valueOf(day);
        return year + "-" + monthStr + "-" + dayStr;
    }

    private void savePaySetting(String basePay, String changeDay, String hourPay) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pay", basePay);
        params.put("changeDay", changeDay);
        params.put("hourPay", hourPay);
        // Request code 1 is the value PaySettingHandler checks in msg.what, and the reply text
        // arrives as a String in msg.obj.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/overtime/pay_setting.php", ""), 1, handler, params);
    }

    private static class PaySettingHandler extends Handler {
        private final PaySettingActivity activity;

        public PaySettingHandler(PaySettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages with any other what value are ignored.
            if(msg.what == 1) {
                activity.handlePaySettingResult((String) msg.obj);
            }
        }
    }

    /**
     * The literal "error" marks a failed request. It, a ret other than 1 and JSON problems show a
     * toast. JSON problems are also printed.
     */
    private void handlePaySettingResult(String res) {
        if(TextUtils.equals("error", res)) {
            showSaveFailed();
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(res);
            int ret = jsonObj.getInt("ret");
            if(ret == 1) {
                try {
                    Date today = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // The parsed date is midnight of the chosen day, so a change date of today
                    // counts as before now and is saved locally. A future date skips the prefs
                    // update but still sends the broadcast. A parse failure prints the trace and
                    // does no prefs update, broadcast or toast.
                    Date changeDate = sdf.parse(changeDayText.getText().toString());
                    if(changeDate.before(today)) {
                        UserPrefs settings = UserPrefs.getInstance(this, "overtime");
                        // Values are read from the views when the reply arrives, not taken from
                        // the posted parameters.
                        settings.setBasePay(basePayText.getText().toString());
                        settings.setHourPay(hourPayText.getText().toString());
                    }

                    // 发送广播
                    Intent i = new Intent();
                    // Sent through LocalBroadcastManager, so only receivers registered there for
                    // this action get it.
                    i.setAction("OVERTIME_PAY_SETTING");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                showSaveFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showSaveFailed();
        }
    }

    private void showSaveFailed() {
        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
    }
}
