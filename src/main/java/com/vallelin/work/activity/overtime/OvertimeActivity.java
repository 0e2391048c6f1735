/*
 * Shows a pay summary for the current attendance period and lets the user view and edit the
 * overtime and time-off records for today or yesterday. onCreate wires the views, fixes today's
 * and yesterday's date strings, and calls loadData. Its reply comes back through OvertimeHandler
 * as MSG_LOAD into handleSummaryResult, which fills the period totals, rebuilds the two per-day
 * record maps and redraws the records for whichever day workDate names. The date toggle, the duty
 * picker and the record dialogs all read the shared workDate, the record maps and the work-type
 * fields, so they show real data only after a successful load. A local broadcast receiver reloads
 * the summary when records, settings or login state change on other screens; picking a duty posts
 * it with MSG_WORK_TYPE, and that reply is only logged.
 */
package com.vallelin.work.activity.overtime;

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
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.OvertimeEditDialog;
import com.vallelin.work.custom.SelectDialog;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the click listeners, the broadcast receiver and the
 * handler callbacks, all of which run on the main thread.
 */
public class OvertimeActivity extends BaseActivity {

    /**
     * The summary load replies with MSG_LOAD, and the work type post replies with
     * MSG_WORK_TYPE.
     */
    private static final int MSG_LOAD = 0;
    private static final int MSG_WORK_TYPE = 1;

    private TextView dateText;
    private TextView dayTypeText;
    private TextView dayText;
    private TextView titleText;
    private TextView paySettingText;
    private TextView overtimePayText;  //加班费
    private TextView monthPayText;      //应发工资
    private IconTextView leftArrow;
    private IconTextView rightArrow;
    private TextView addOvertimeText;

    private TextView overtimeMultipleText;  //加班倍率
    private TextView overtimeDayPayText;   //加班一天的加班费
    private TextView overtimeDurationText; //加班一天的加班时长
    private TextView timeoffTypeText;      //调休类型
    private TextView timeoffDurationText;  //调休时长

    private TextView monthOvertimeText;   //这个月加班时长
    private TextView dutyText;
    private LinearLayout recordLayout;
    private LinearLayout overtimeRecordLayout;
    private LinearLayout timeoffRecordLayout;
    private View divider;
    private OvertimeEditDialog overtimeDialog;

    /**
     * workDate always holds either todayDate or yesterdayDate, and every branch below compares
     * against those two strings to decide which day's data to use.
     */
    private String workDate;  //工作日期
    private String todayDate;
    private String yesterdayDate;
    private double monthOvertimePay;   //时间周期内加班费
    private double monthOvertimeHours; //时间周期内加班时长
    /**
     * Work types are 1-based indexes into R.array.duty_list; 0 means nothing chosen yet, which
     * refreshDuty shows as the generic duty label.
     */
    private int currentWorkType = 0;   //当前选中的工作类型
    private int todayWorkType = 0;     //今天的工作类型
    private int yesterdayWorkType = 0;     //昨天的工作类型
    /**
     * Read from UserPrefs at creation and replaced when the server reports both pay values as
     * positive, or when the pay setting broadcast arrives; it is passed to the edit dialog as the
     * rate for new records.
     */
    private double hourPay = 0;        //每小时工资

    /**
     * Each map is keyed by "overtime", "timeoff" or "holiday", and each value holds that record's
     * fields as strings; a key is present only if the last summary load carried that record for
     * the day.
     */
    private HashMap<String, HashMap<String, String>> todayRecords = new HashMap<>();
    private HashMap<String, HashMap<String, String>> yesterdayRecords = new HashMap<>();


    /**
     * Every action here leads to a fresh summary load, because a change on another screen can
     * alter the totals, the records or the pay basis.
     */
    private BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "LOGIN":
                    case "OVERTIME_ADD":
                    case "OVERTIME_DEL":
                    case "TIMEOFF_ADD":
                    case "TIMEOFF_DEL":
                    case "OVERTIME_PERIOD_SETTING":
                        loadData();
                        break;
                    // After logout the pay prompt is shown again, and the reload then shows
                    // whatever the server returns for the session that is now logged out.
                    case "LOGOUT":
                        loadData();
                        paySettingText.setVisibility(View.VISIBLE);
                        break;
                    // The new hourly rate is read from prefs before the reload, so a dialog opened
                    // before the reply arrives already uses it.
                    case "OVERTIME_PAY_SETTING":
                        String pay = UserPrefs.getInstance(OvertimeActivity.this, "overtime").getHourPay();
                        hourPay = Double.valueOf(pay);
                        paySettingText.setVisibility(View.INVISIBLE);
                        loadData();
                        break;
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so its replies are handled on the main
     * looper, where view updates are allowed.
     */
    private OvertimeHandler messageHandler = new OvertimeHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_overtime);

        monthOvertimePay = 0;
        monthOvertimeHours = 0;
        // Both day strings are computed once, so they stay fixed while this activity lives, even
        // past midnight; the server's todayX and yesterdayX fields are matched to them.
        todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        yesterdayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
        workDate = todayDate;

        UserPrefs userPrefs = UserPrefs.getInstance(this, "overtime");
        hourPay = Double.valueOf(userPrefs.getHourPay());

        IconTextView setting = (IconTextView) findViewById(R.id.setting);
        setting.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent intent = new Intent(OvertimeActivity.this, OvertimeSettingActivity.class);
                startActivity(intent);
            }
        });

        paySettingText = (TextView) findViewById(R.id.tv_setting);
        paySettingText.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent intent = new Intent(OvertimeActivity.this, PaySettingActivity.class);
                intent.putExtra("init", "init");
                startActivity(intent);
            }
        });
        // The pay-setting prompt stays visible only while no positive hourly rate is known.
        if (hourPay > 0) {
            paySettingText.setVisibility(View.INVISIBLE);
        }


        titleText = (TextView) findViewById(R.id.title);
        // This locally computed month range is shown until handleSummaryResult replaces it with
        // the period text from the server.
        titleText.setText(getPeriodTitle());
        overtimePayText = (TextView) findViewById(R.id.overtime_pay);
        monthPayText = (TextView) findViewById(R.id.month_pay);
        monthOvertimeText = (TextView) findViewById(R.id.month_overtime);

        leftArrow = (IconTextView) findViewById(R.id.left);
        rightArrow = (IconTextView) findViewById(R.id.right);
        dayText = (TextView) findViewById(R.id.day);
        dayTypeText = (TextView) findViewById(R.id.day_type);
        dateText = (TextView) findViewById(R.id.date);

        int todayWeekday = getTodayWeekIndex();
        dayTypeText.setText(getDayTypeLabel(todayWeekday));
        dateText.setText(formatTodayDate());

        addOvertimeText = (TextView) findViewById(R.id.add_overtime);
        addOvertimeText.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // The rate multiplier comes from the selected day: weekday 1.5, Saturday or Sunday
                // 2, and 3 whenever that day has a holiday record, which takes precedence over the
                // weekday rule. For example, on a Saturday DAY_OF_WEEK is 7, the index is 6, and
                // so the multiplier is 2.
                double multiple = 1;
                if (workDate.equals(yesterdayDate)) {
                    int yesterdayWeekday = getYesterdayWeekIndex();
                    multiple = (yesterdayWeekday == 0 || yesterdayWeekday == 6) ? 2 : 1.5;
                    if (yesterdayRecords.containsKey("holiday")) {
                        multiple = 3;
                    }
                } else if (workDate.equals(todayDate)) {
                    int todayWeekday = getTodayWeekIndex();
                    multiple = (todayWeekday == 0 || todayWeekday == 6) ? 2 : 1.5;
                    if (todayRecords.containsKey("holiday")) {
                        multiple = 3;
                    }
                } else {
                    multiple = 1.5;
                }
                // A new record starts with zero overtime and time-off minutes and empty memos.
                overtimeDialog = new OvertimeEditDialog(
                        OvertimeActivity.this, workDate, currentWorkType, hourPay, multiple, 0,
                        0, "", "");
                overtimeDialog.show();
            }
        });

        LinearLayout dateLayout = (LinearLayout) findViewById(R.id.layout_date);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current side is read from the label text rather than from workDate, so
                // dayText must always show exactly the today or yesterday string resource.
                String day = dayText.getText().toString();
                if (day.equals(getString(R.string.today))) {
                    workDate = yesterdayDate;
                    currentWorkType = yesterdayWorkType;
                    // The arrow colours show which way the user can move: on yesterday the right
                    // arrow is highlighted to lead back to today.
                    leftArrow.setTextColor(ContextCompat.getColor(OvertimeActivity.this, R.color.gray_999));
                    rightArrow.setTextColor(ContextCompat.getColor(OvertimeActivity.this, R.color.main));
                    // The holiday label takes precedence over the weekday/weekend label, as it
                    // does in handleSummaryResult.
                    if (yesterdayRecords.containsKey("holiday")) {
                        dayTypeText.setText(getString(R.string.holiday));
                    } else {
                        int yesterdayWeekday = getYesterdayWeekIndex();
                        dayTypeText.setText(getDayTypeLabel(yesterdayWeekday));
                    }
                    dayText.setText(getString(R.string.yesterday));
                    dateText.setText(formatYesterdayDate());
                    addOvertimeText.setText(getString(R.string.yesterday_overtime));
                    showYesterdayRecords();
                } else {
                    workDate = todayDate;
                    currentWorkType = todayWorkType;
                    leftArrow.setTextColor(ContextCompat.getColor(OvertimeActivity.this, R.color.main));
                    rightArrow.setTextColor(ContextCompat.getColor(OvertimeActivity.this, R.color.gray_999));
                    if (todayRecords.containsKey("holiday")) {
                        dayTypeText.setText(getString(R.string.holiday));
                    } else {
                        int todayWeekday = getTodayWeekIndex();
                        dayTypeText.setText(getDayTypeLabel(todayWeekday));
                    }
                    dayText.setText(getString(R.string.today));
                    dateText.setText(formatTodayDate());
                    addOvertimeText.setText(getString(R.string.today_overtime));
                    showTodayRecords();
                }
                // The work type was switched to the selected day's stored value above, so the duty
                // label has to be redrawn for that day.
                refreshDuty();
            }
        });

        dutyText = (TextView) findViewById(R.id.tv_duty);

        // currentWorkType is still 0 at this point, so this shows the default duty label until the
        // first load sets a type.
        refreshDuty();

        RelativeLayout picker = (RelativeLayout) findViewById(R.id.layout_duty);
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDutyPicker();
            }
        });


        recordLayout = (LinearLayout) findViewById(R.id.record);
        recordLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Durations default to 0 and memos to empty strings when the selected day has no
                // such record, so the dialog opens blank for the missing part. Stored durations
                // must parse as integers for the prefill to work.
                int duration = 0, timeoffDuration = 0;
                double multiple = 1;
                String memo = "";
                String timeoffMemo = "";
                if (workDate.equals(todayDate)) {
                    if (todayRecords.containsKey("overtime")) {
                        HashMap<String, String> overtimeRecord = todayRecords.get("overtime");
                        duration = Integer.parseInt(overtimeRecord.get("duration"));
                        memo = overtimeRecord.get("memo");
                    }

                    if (todayRecords.containsKey("timeoff")) {
                        HashMap<String, String> timeoffRecord = todayRecords.get("timeoff");
                        timeoffDuration = Integer.parseInt(timeoffRecord.get("duration"));
                        timeoffMemo = timeoffRecord.get("memo");
                    }
                    int todayWeekday = getTodayWeekIndex();
                    multiple = (todayWeekday == 0 || todayWeekday == 6) ? 2 : 1.5;
                    if (todayRecords.containsKey("holiday")) {
                        multiple = 3;
                    }
                } else if (workDate.equals(yesterdayDate)) {
                    if (yesterdayRecords.containsKey("overtime")) {
                        HashMap<String, String> overtimeRecord = yesterdayRecords.get("overtime");
                        duration = Integer.parseInt(overtimeRecord.get("duration"));
                        memo = overtimeRecord.get("memo");
                    }
                    if (yesterdayRecords.containsKey("timeoff")) {
                        HashMap<String, String> timeoffRecord = yesterdayRecords.get("timeoff");
                        timeoffDuration = Integer.parseInt(timeoffRecord.get("duration"));
                        timeoffMemo = timeoffRecord.get("memo");
                    }
                    int yesterdayWeekday = getYesterdayWeekIndex();
                    multiple = (yesterdayWeekday == 0 || yesterdayWeekday == 6) ? 2 : 1.5;
                    if (yesterdayRecords.containsKey("holiday")) {
                        multiple = 3;
                    }
                } else {
                    multiple = 1.5;
                }
                // Unlike the add button, this passes the existing minutes and memos so the dialog
                // can edit the records it shows.
                overtimeDialog = new OvertimeEditDialog(
                        OvertimeActivity.this, workDate, currentWorkType, hourPay, multiple, duration,
                        timeoffDuration, memo, timeoffMemo);
                overtimeDialog.show();
            }
        });

        overtimeRecordLayout = (LinearLayout) findViewById(R.id.overtime_record);
        timeoffRecordLayout = (LinearLayout) findViewById(R.id.timeoff_record);
        overtimeMultipleText = (TextView) findViewById(R.id.overtime_multiple);
        overtimeDayPayText = (TextView) findViewById(R.id.overtime_day_pay);
        overtimeDurationText = (TextView) findViewById(R.id.overtime_duration);
        timeoffTypeText = (TextView) findViewById(R.id.timeoff_type);
        timeoffDurationText = (TextView) findViewById(R.id.timeoff_duration);
        divider = findViewById(R.id.divider);

        RelativeLayout calendarLayout = (RelativeLayout) findViewById(R.id.calendar);
        calendarLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent intent = new Intent(OvertimeActivity.this, CalendarActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout statLayout = (LinearLayout) findViewById(R.id.stat);
        statLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent intent = new Intent(OvertimeActivity.this, OvertimeDetailActivity.class);
                startActivity(intent);
            }
        });

        TextView calendarDay = (TextView) findViewById(R.id.calendar_day);
        // The calendar icon shows the current day of the month as a number.
        calendarDay.setText(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));

        // The receiver is registered after the first load has been started; onDestroy unregisters
        // it.
        loadData();
        registerRecordReceiver();
    }

    // Registers for record and settings changes so the summary can be reloaded
    private void registerRecordReceiver() {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("LOGOUT");
        intentFilter.addAction("OVERTIME_ADD");
        intentFilter.addAction("OVERTIME_DEL");
        intentFilter.addAction("TIMEOFF_ADD");
        intentFilter.addAction("TIMEOFF_DEL");
        intentFilter.addAction("OVERTIME_PAY_SETTING");
        intentFilter.addAction("OVERTIME_PERIOD_SETTING");
        localBroadcastManager.registerReceiver(recordReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any edit dialog still open when the screen comes back to the foreground is closed, so
        // the user cannot keep editing with values from before they left.
        if (overtimeDialog != null && overtimeDialog.isShowing()) {
            overtimeDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in registerRecordReceiver, which runs once from
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordReceiver);
    }

    /**
     * The summary is fetched with a GET, and RequestManager posts the reply to messageHandler with
     * what set to MSG_LOAD.
     */
    private void loadData() {
        String url = ApiUrls.buildApiUrl("/overtime/index.php", "");
        RequestManager.getInstance().get(url, MSG_LOAD, messageHandler);
    }


    private void handleSummaryResult(String result) {
        // The literal "error" is the failure value handed back in place of a body; on it nothing
        // on screen changes.
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            // Only a reply with ret equal to 1 updates anything. Any missing key or wrong type
            // throws, and the rest of the update is skipped, so fields set before that point keep
            // their new values.
            if (jsonObject.getInt("ret") == 1) {
                String title = getString(R.string.attendance_period) + " " + jsonObject.getString("period");
                titleText.setText(title);

                monthOvertimePay = jsonObject.getDouble("monthOvertimePay");
                overtimePayText.setText(String.valueOf(monthOvertimePay) + getString(R.string.yuan));
                monthOvertimeHours = jsonObject.getDouble("monthOvertimeTime");
                monthOvertimeText.setText(String.valueOf(monthOvertimeHours) + getString(R.string.hour));

                UserPrefs userPrefs = UserPrefs.getInstance(this, "overtime");

                double basePay = jsonObject.getDouble("basePay");
                double hourPayUser = jsonObject.getDouble("hourPay");

                // Pay values are saved and adopted only when both are positive; otherwise the
                // locally stored rate and the prompt state stay as they were.
                if (basePay > 0 && hourPayUser > 0) {
                    userPrefs.setBasePay(String.valueOf(basePay));
                    userPrefs.setHourPay(String.valueOf(hourPayUser));
                    hourPay = hourPayUser;
                    paySettingText.setVisibility(View.INVISIBLE);
                }

                userPrefs.setPeriodDay(jsonObject.getInt("periodDay"));

                // Gross pay is base pay plus the period's overtime pay, shown to one decimal: a
                // base of 5000 with 312.5 overtime shows 5312.5.
                monthPayText.setText(getString(R.string.sign_yuan) + String.format(Locale.CHINA, "%.1f", basePay + monthOvertimePay) + getString(R.string.yuan));

                // Both maps are cleared before they are refilled, so a record deleted on the
                // server disappears here instead of lingering from the previous load.
                todayRecords.clear();
                yesterdayRecords.clear();
                // getString returns a nested object's JSON text, so an empty string marks the day
                // as having no overtime record; otherwise the value is parsed as an object. The
                // stored work type is updated only when such a record exists.
                if (!TextUtils.isEmpty(jsonObject.getString("todayOvertime"))) {
                    JSONObject overtime = jsonObject.getJSONObject("todayOvertime");
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("hourpay", overtime.getString("hourpay"));
                    data.put("multiple", overtime.getString("multiple"));
                    data.put("duration", overtime.getString("duration"));
                    data.put("memo", overtime.getString("memo"));
                    todayRecords.put("overtime", data);
                    todayWorkType = overtime.getInt("worktype");
                }

                if (!TextUtils.isEmpty(jsonObject.getString("todayTimeoff"))) {
                    JSONObject timeoff = jsonObject.getJSONObject("todayTimeoff");
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("hourpay", timeoff.getString("hourpay"));
                    data.put("timeofftype", timeoff.getString("timeofftype"));
                    data.put("duration", timeoff.getString("duration"));
                    data.put("memo", timeoff.getString("memo"));
                    todayRecords.put("timeoff", data);
                }

                // org.json returns JSONObject.NULL for a JSON null, and its string form is "null",
                // which marks a day without a holiday; a missing key throws instead.
                if (!String.valueOf(jsonObject.get("todayHoliday")).equals("null")) {
                    JSONObject todayHoliday = jsonObject.getJSONObject("todayHoliday");
                    // The label is set here as well, but the redraw below sets it again for the
                    // selected day.
                    if (todayHoliday.has("type")) {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("type", todayHoliday.getString("type"));
                        todayRecords.put("holiday", data);
                        dayTypeText.setText(getString(R.string.holiday));
                    }
                }


                if (!TextUtils.isEmpty(jsonObject.getString("yesterdayOvertime"))) {
                    JSONObject overtime = jsonObject.getJSONObject("yesterdayOvertime");
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("hourpay", overtime.getString("hourpay"));
                    data.put("multiple", overtime.getString("multiple"));
                    data.put("duration", overtime.getString("duration"));
                    data.put("memo", overtime.getString("memo"));
                    yesterdayRecords.put("overtime", data);
                    yesterdayWorkType = overtime.getInt("worktype");
                }

                if (!TextUtils.isEmpty(jsonObject.getString("yesterdayTimeoff"))) {
                    JSONObject timeoff = jsonObject.getJSONObject("yesterdayTimeoff");
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("hourpay", timeoff.getString("hourpay"));
                    data.put("timeofftype", timeoff.getString("timeofftype"));
                    data.put("duration", timeoff.getString("duration"));
                    data.put("memo", timeoff.getString("memo"));
                    yesterdayRecords.put("timeoff", data);
                }

                if (!String.valueOf(jsonObject.get("yesterdayHoliday")).equals("null")) {
                    JSONObject yesterdayHoliday = jsonObject.getJSONObject("yesterdayHoliday");
                    if (yesterdayHoliday.has("type")) {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("type", yesterdayHoliday.getString("type"));
                        yesterdayRecords.put("holiday", data);
                    }
                }

                // Only the selected day is redrawn, and its work type is restored from the freshly
                // loaded value so the duty label matches the server.
                if (workDate.equals(todayDate)) {
                    showTodayRecords();
                    dayTypeText.setText(todayRecords.containsKey("holiday") ? getString(R.string.holiday) : getDayTypeLabel(getTodayWeekIndex()));
                    currentWorkType = todayWorkType;
                } else if (workDate.equals(yesterdayDate)) {
                    showYesterdayRecords();
                    dayTypeText.setText(yesterdayRecords.containsKey("holiday") ? getString(R.string.holiday) : getDayTypeLabel(getYesterdayWeekIndex()));
                    currentWorkType = yesterdayWorkType;
                }

                refreshDuty();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both rows start hidden and each is shown again only if its record has a positive duration,
     * so a zero-minute record counts as no record.
     */
    private void showTodayRecords() {
        String[] timeoffTypeList = getResources().getStringArray(R.array.timeoff_type_list);

        overtimeRecordLayout.setVisibility(View.GONE);
        timeoffRecordLayout.setVisibility(View.GONE);

        if (todayRecords.containsKey("overtime")) {
            HashMap<String, String> record = todayRecords.get("overtime");
            // The multiplier is parsed as a double first, so a stored "2" is shown as "2.0".
            overtimeMultipleText.setText(Double.parseDouble(record.get("multiple")) + getString(R.string.multiple));
            // Durations are in minutes, so pay is multiplier times hourly rate times minutes
            // divided by 60: 1.5 × 20 × 90 / 60 = 45.0, shown next to 1.5 hours.
            double dayPay = Double.parseDouble(record.get("multiple")) * Double.parseDouble(record.get("hourpay")) * Double.parseDouble(record.get("duration")) / 60;
            overtimeDayPayText.setText(String.format(Locale.CHINA, "%.1f", dayPay) + getString(R.string.yuan));
            overtimeDurationText.setText(String.format(Locale.CHINA, "%.1f", Double.parseDouble(record.get("duration")) / 60) + getString(R.string.hour));
            if (Double.parseDouble(record.get("duration")) > 0) {
                overtimeRecordLayout.setVisibility(View.VISIBLE);
            }
        }

        if (todayRecords.containsKey("timeoff")) {
            HashMap<String, String> record = todayRecords.get("timeoff");
            // Time-off types are 1-based, so type 1 shows the first entry of timeoff_type_list.
            timeoffTypeText.setText(timeoffTypeList[Integer.parseInt(record.get("timeofftype")) - 1]);
            timeoffDurationText.setText(String.format(Locale.CHINA, "%.1f", Double.parseDouble(record.get("duration")) / 60) + getString(R.string.hour));
            if (Double.parseDouble(record.get("duration")) > 0) {
                timeoffRecordLayout.setVisibility(View.VISIBLE);
            }
        }

        // The record card replaces the add button whenever at least one row is visible; with none,
        // the add button comes back.
        if (overtimeRecordLayout.getVisibility() == View.VISIBLE || timeoffRecordLayout.getVisibility() == View.VISIBLE) {
            addOvertimeText.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            addOvertimeText.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
        }

        // The divider shows only when both rows are visible. When exactly one row is visible it is
        // hidden; with no rows it is set visible, but then the whole card is already gone.
        if ((overtimeRecordLayout.getVisibility() == View.VISIBLE && timeoffRecordLayout.getVisibility() == View.GONE) ||
                (overtimeRecordLayout.getVisibility() == View.GONE && timeoffRecordLayout.getVisibility() == View.VISIBLE)) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same layout rules as showTodayRecords, but it reads yesterdayRecords.
     */
    private void showYesterdayRecords() {
        String[] timeoffTypeList = getResources().getStringArray(R.array.timeoff_type_list);

        overtimeRecordLayout.setVisibility(View.GONE);
        timeoffRecordLayout.setVisibility(View.GONE);

        if (yesterdayRecords.containsKey("overtime")) {
            HashMap<String, String> record = yesterdayRecords.get("overtime");
            // The multiplier is shown as the server string without parsing, so its formatting
            // follows the server's text.
            overtimeMultipleText.setText(record.get("multiple") + getString(R.string.multiple));
            double dayPay = Double.parseDouble(record.get("multiple")) * Double.parseDouble(record.get("hourpay")) * Double.parseDouble(record.get("duration")) / 60;
            overtimeDayPayText.setText(String.format(Locale.CHINA, "%.1f", dayPay) + getString(R.string.yuan));
            overtimeDurationText.setText(String.format(Locale.CHINA, "%.1f", Double.parseDouble(record.get("duration")) / 60) + getString(R.string.hour));
            if (Double.parseDouble(record.get("duration")) > 0) {
                overtimeRecordLayout.setVisibility(View.VISIBLE);
            }

        }

        if (yesterdayRecords.containsKey("timeoff")) {
            HashMap<String, String> record = yesterdayRecords.get("timeoff");
            timeoffTypeText.setText(timeoffTypeList[Integer.parseInt(record.get("timeofftype")) - 1]);
            timeoffDurationText.setText(String.format(Locale.CHINA, "%.1f", Double.parseDouble(record.get("duration")) / 60) + getString(R.string.hour));
            if (Double.parseDouble(record.get("duration")) > 0) {
                timeoffRecordLayout.setVisibility(View.VISIBLE);
            }

        }

        if (overtimeRecordLayout.getVisibility() == View.VISIBLE || timeoffRecordLayout.getVisibility() == View.VISIBLE) {
            addOvertimeText.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            addOvertimeText.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
        }

        if ((overtimeRecordLayout.getVisibility() == View.VISIBLE && timeoffRecordLayout.getVisibility() == View.GONE) ||
                (overtimeRecordLayout.getVisibility() == View.GONE && timeoffRecordLayout.getVisibility() == View.VISIBLE)) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Maps the 1-based currentWorkType onto duty_list: type 1 shows the first entry, and 0 or less
     * shows the placeholder label.
     */
    private void refreshDuty() {
        String[] dutyList = getResources().getStringArray(R.array.duty_list);
        if (currentWorkType > 0) {
            dutyText.setText(dutyList[currentWorkType - 1]);
        } else {
            dutyText.setText(getString(R.string.duty));
        }
    }

    private void showDutyPicker() {
        SelectDialog dialog = new SelectDialog(this);
        dialog.setTitleText(getString(R.string.select_duty));
        String[] dutyList = getResources().getStringArray(R.array.duty_list);
        dialog.setItems(dutyList);
        dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int which, String item) {
                // The picker's position is 0-based, so adding 1 keeps 0 free to mean that no type
                // has been chosen.
                currentWorkType = which + 1;

                // The choice is also stored under the day it was made for, so switching days and
                // back restores it before any reload.
                if (workDate.equals(todayDate)) {
                    todayWorkType = currentWorkType;
                } else if (workDate.equals(yesterdayDate)) {
                    yesterdayWorkType = currentWorkType;
                }

                refreshDuty();
                submitWorkType();
            }
        });
        dialog.show();
    }

    private void submitWorkType() {
        //上传
        Map<String, String> params = new HashMap<>();
        params.put("workDay", workDate);
        params.put("workType", String.valueOf(currentWorkType));
        String url = ApiUrls.buildApiUrl("/overtime/overtime_add.php", "");
        // The request code is MSG_WORK_TYPE, so the reply to this post only reaches
        // logWorkTypeResult and is logged. It does not trigger a reload, and the summary is not
        // refreshed from it.
        RequestManager.getInstance().postForm(url, MSG_WORK_TYPE, messageHandler, params);
    }


    /**
     * Ignores the failure value and otherwise only writes the raw reply to the log.
     */
    private void logWorkTypeResult(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }
        Log.i("xiaobao", result);
    }

    /**
     * Builds a zero-padded month and day followed by a weekday name: DAY_OF_WEEK runs from 1 for
     * Sunday to 7, so subtracting 1 indexes the seven names, which start on Sunday.
     */
    private String formatTodayDate() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String sMonth = month <= 9 ? "0" + month : String.valueOf(month);
        String sDay = day <= 9 ? "0" + day : String.valueOf(day);
        String[] weekday = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return sMonth + getString(R.string.month) + sDay + getString(R.string.day2) + " " + weekday[weekIndex];
    }

    /**
     * Same format for the day before; the weekday names come from R.array.weekday_list, so that
     * array must list seven names starting on Sunday.
     */
    private String formatYesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String sMonth = month <= 9 ? "0" + month : String.valueOf(month);
        String sDay = day <= 9 ? "0" + day : String.valueOf(day);
        String[] weekday = getResources().getStringArray(R.array.weekday_list);
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return sMonth + getString(R.string.month) + sDay + getString(R.string.day2) + " " + weekday[weekIndex];
    }

    /**
     * Returns 0 for Sunday through 6 for Saturday, which is the range getDayTypeLabel and the
     * multiplier rules expect.
     */
    private int getTodayWeekIndex() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private int getYesterdayWeekIndex() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Index 0 (Sunday) and 6 (Saturday) are rest days; every other index counts as a workday.
     */
    private String getDayTypeLabel(int index) {
        if (index == 0 || index == 6) {
            return getString(R.string.offday);
        } else {
            return getString(R.string.workday);
        }
    }

    /**
     * Finds the month's last day by going to day 1, moving forward one month, then back one day:
     * in April this lands on the 30th. The month is zero-padded, so April gives "04".
     */
    private String getPeriodTitle() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        int monthDays = calendar.get(Calendar.DAY_OF_MONTH);

        String sMonth = month <= 9 ? "0" + month : String.valueOf(month);
        return getString(R.string.attendance_period) + " " + sMonth + "月01日-" + sMonth + "月"
                + monthDays + "日";

    }

    /**
     * Holds the activity only weakly, so a request still in flight does not keep a destroyed
     * screen in memory.
     */
    private static class OvertimeHandler extends Handler {
        private final WeakReference<OvertimeActivity> activityReference;

        public OvertimeHandler(OvertimeActivity activity) {
            this.activityReference = new WeakReference<OvertimeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the reply is dropped instead of touching
            // views that no longer exist.
            if (activityReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD:
                    activityReference.get().handleSummaryResult((String) msg.obj);
                    break;

                case MSG_WORK_TYPE:
                    activityReference.get().logWorkTypeResult((String) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

}
