/*
 * Shows one month of overtime, time off and holidays as a grid, and opens an edit dialog for days
 * of the shown month. The month changes through the arrow labels, horizontal flings, or a tap on a
 * cell from a neighbouring month, and each of these ends in prevMonth or nextMonth. loadCalendar
 * asks the server for that month. The reply reaches handleCalendarResult through a CalendarHandler
 * on the main thread, which fills the period, pay and hour labels and the grid's records. Local
 * broadcasts sent after adds and deletes trigger the same reload.
 */
package com.vallelin.work.activity.overtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.OvertimeCalendarView;
import com.vallelin.work.custom.OvertimeEditDialog;
import com.vallelin.work.model.Holiday;
import com.vallelin.work.model.Overtime;
import com.vallelin.work.model.OvertimeCalendarRet;
import com.vallelin.work.model.Timeoff;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Month view of the overtime calendar. The shown month lives in year and month, with month in
 * 1-12. Every change to them must be followed by setYearMonth, the label updates and loadCalendar,
 * so the grid, the labels and the server data stay on the same month.
 */
public class CalendarActivity extends BaseActivity {

    private int year;
    private int month;
    private TextView yearText, monthText;
    private TextView periodText;
    private TextView overtimePayText;
    private TextView overtimeHourText;
    private OvertimeCalendarView calendarView;
    private GestureDetector gestureDetector;
    private OvertimeEditDialog editDialog;

    /* 手势切换月份的方向 1:上个月 -1:下个月 0:不切换 */
    final int DIRECTION_PREV = 1, DIRECTION_NEXT = -1, DIRECTION_NONE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // gestureListener is a field initialized when the object is built, so it already exists
        // here; onTouchEvent feeds this detector.
        gestureDetector = new GestureDetector(this, gestureListener);

        yearText = (TextView)findViewById(R.id.tv_year);
        monthText = (TextView)findViewById(R.id.tv_month);
        calendarView = (OvertimeCalendarView) findViewById(R.id.calendar);
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1 to keep month in 1-12.
        month = calendar.get(Calendar.MONTH) + 1;
        calendarView.setYearMonth(year, month);

        calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Each cell is a map of strings and record objects; a cell lacking a month or day
                // string is ignored.
                HashMap<String, Object> map = calendarView.getCalendarList().get(position);
                String month = (String) map.get("month");
                String day = (String) map.get("day");
                if (month != null && day != null) {

                    // 本月内容可编辑
                    if (map.containsKey("this")) {
                        UserPrefs prefs = UserPrefs.getInstance(CalendarActivity.this, "overtime");
                        // The stored hourly pay must be a numeric string, otherwise parseDouble
                        // throws NumberFormatException.
                        double hourPay = Double.parseDouble(prefs.getHourPay());
                        // Builds a zero-padded date key from the cell's own year, month and day,
                        // e.g. month "3" and day "7" end the key in "-03-07".
                        String workday = map.get("year") + "-" +
                                String.format(Locale.CHINA, "%02d", Integer.parseInt(month)) + "-" +
                                String.format(Locale.CHINA, "%02d", Integer.parseInt(day));
                        int overtimeHour = 0, timeoffHour = 0;
                        String overtimeMemo = "", timeoffMemo = "";
                        if (map.containsKey("overtime")) {
                            Overtime overtime = (Overtime) map.get("overtime");
                            if (overtime != null) {
                                // Durations are parsed as whole hours; an absent key or null
                                // record leaves 0 hours and an empty memo.
                                overtimeHour = Integer.parseInt(overtime.getDuration());
                                overtimeMemo = overtime.getMemo();
                            }
                        }
                        if (map.containsKey("timeoff")) {
                            Timeoff timeoff = (Timeoff) map.get("timeoff");
                            if (timeoff != null) {
                                timeoffHour = Integer.parseInt(timeoff.getDuration());
                                timeoffMemo = timeoff.getMemo();
                            }
                        }
                        // Pay weight is 1.5 by default and 2 for cells in the first or last column
                        // of the seven-wide grid. A holiday of type 1 raises it to 3, overriding
                        // the column. E.g. position 13 gives 13 % 7 = 6, so the weight is 2 unless
                        // a type-1 holiday makes it 3.
                        double weight = 1.5;
                        if (position % 7 == 0 || position % 7 == 6) {
                            weight = 2;
                        }
                        if (map.containsKey("holiday")) {
                            Holiday holiday = (Holiday) map.get("holiday");
                            if (holiday != null && holiday.getType() == 1) {
                                weight = 3;
                            }
                        }
                        editDialog = new OvertimeEditDialog(CalendarActivity.this, workday, 0, hourPay, weight, overtimeHour, timeoffHour, overtimeMemo, timeoffMemo);
                        editDialog.show();
                    }

                    // A tap on a cell of another month switches the view to that month; this also
                    // runs for current-month cells, where neither check below is true.
                    String yearStr = (String) map.get("year");
                    if (yearStr == null) {
                        return;
                    }
                    int intYear = Integer.parseInt(yearStr);
                    int intMonth = Integer.parseInt(month);
                    // At most one switch happens, because after nextMonth the fields equal the
                    // cell's month and the second check fails. E.g. showing month 12 and tapping a
                    // cell of month 1 of the next year moves there, after which intYear == year
                    // and intMonth == month.
                    if (intYear > CalendarActivity.this.year || (CalendarActivity.this.year == intYear && intMonth > CalendarActivity.this.month)) {
                        nextMonth();
                    }
                    if (intYear < CalendarActivity.this.year || (CalendarActivity.this.year == intYear && intMonth < CalendarActivity.this.month)) {
                        prevMonth();
                    }
                }
            }
        });

        // 结算期间
        periodText = (TextView)findViewById(R.id.period);

        // 当月加班工资
        overtimePayText = (TextView)findViewById(R.id.overtime_pay);

        // 当月加班时长
        overtimeHourText = (TextView)findViewById(R.id.overtime_hour);

        yearText.setText(year + getString(R.string.year));
        monthText.setText(month + getString(R.string.month));

        TextView lastMonth = (TextView)findViewById(R.id.last_month);
        TextView nextMonth = (TextView)findViewById(R.id.next_month);
        lastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevMonth();
            }
        });
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarActivity.this.nextMonth();
            }
        });

        // First load for the current month; later loads come from month switches and broadcasts.
        loadCalendar();

        // Listens for add and delete events sent through LocalBroadcastManager so the grid reloads
        // after records change; unregistered in onDestroy.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("OVERTIME_ADD");
        filter.addAction("OVERTIME_DEL");
        filter.addAction("TIMEOFF_ADD");
        filter.addAction("TIMEOFF_DEL");
        lbm.registerReceiver(calendarReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any edit dialog still open when the activity resumes is dismissed.
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Pairs with the registration in onCreate; without it the manager keeps a reference to the
        // receiver and, through it, to this activity.
        lbm.unregisterReceiver(calendarReceiver);
    }

    private void loadCalendar() {
        String params;
        // The month goes to the server as year-MM, so month 3 is sent as "-03" after the year.
        params = "month=" + year + "-" + String.format(Locale.CHINA, "%02d", month);
        String url = ApiUrls.buildApiUrl("/overtime/calendar.php", params);
        // The reply arrives as message what=0 on handler and lands in handleCalendarResult.
        handler = new CalendarHandler(this);
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void handleCalendarResult(String result) {
        // A result equal to "error" updates no label and no grid record.
        if (TextUtils.equals(result, "error")) {
            return;
        }
        Gson gson = new Gson();
        OvertimeCalendarRet ret;
        try {
            // A body Gson cannot parse is logged and dropped the same way.
            ret = gson.fromJson(result, OvertimeCalendarRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        List<Overtime> overtimeList = ret.getOvertimeList();
        List<Timeoff> timeoffList = ret.getTimeoffList();
        List<Holiday> holidayList = ret.getHolidayList();

        // Labels are filled before the records are handed to the grid.
        periodText.setText(ret.getPeriod());
        overtimePayText.setText(getString(R.string.overtime_pay2) + ret.getMonthOvertimePay() + getString(R.string.yuan));
        overtimeHourText.setText(getString(R.string.overtime_time) + ret.getMonthOvertimeTime() + getString(R.string.hour));

        calendarView.setRecords(overtimeList, timeoffList, holidayList);
    }

    /**
     * Holds the activity weakly so a pending request does not keep a finished activity alive; a
     * reply arriving after the activity is gone is dropped.
     */
    private static class CalendarHandler extends Handler {
        private final WeakReference<CalendarActivity> activityRef;

        public CalendarHandler(CalendarActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies to an older request are dropped: each loadCalendar replaces handler, so
            // after two quick month switches only the second request's reply passes this check.
            if (activityRef.get() == null || activityRef.get().handler != this) {
                return;
            }
            switch (msg.what) {
                case 0:
                    String result = (String) msg.obj;
                    activityRef.get().handleCalendarResult(result);
                    break;

                default:
            }
        }
    }
    /**
     * Created on the main thread, during construction and anew for each request, so the Handler
     * binds to the main looper and handleMessage may touch views. Only the latest one is handled.
     */
    private CalendarHandler handler = new CalendarHandler(this);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches reaching the activity go to the gesture detector, whose result decides
        // whether the event counts as consumed.
        return this.gestureDetector.onTouchEvent(event);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the sign of the horizontal distance counts; velocity and vertical movement are
            // ignored. E.g. a fling from x 300 to x 100 gives -200 and moves to the next month,
            // while a rightward fling moves to the previous one.
            float x = e2.getX() - e1.getX();
            if (x > 0) {
                switchMonth(DIRECTION_PREV);
            } else if (x < 0) {
                switchMonth(DIRECTION_NEXT);
            } else
                switchMonth(DIRECTION_NONE);
            // The fling is reported as consumed in every case, DIRECTION_NONE included.
            return true;
        }
    };

    /**
     * 根据手势方向切换月份
     *
     * @param direction 1:上个月，-1:下个月，其他不切换
     */
    public void switchMonth(int direction) {
        // Any other direction, DIRECTION_NONE included, does nothing.
        switch (direction) {
            case DIRECTION_NEXT:
                nextMonth();
                break;

            case DIRECTION_PREV:
                prevMonth();
                break;

            default:
        }
    }

    private void prevMonth() {
        // January wraps to December of the previous year. The fields change first because
        // setYearMonth, the labels and loadCalendar all read them.
        if (month == 1) {
            month = 12;
            year--;
        } else {
            month--;
        }
        calendarView.setYearMonth(year, month);
        yearText.setText(year + getString(R.string.year));
        monthText.setText(month + getString(R.string.month));
        loadCalendar();
    }

    private void nextMonth() {
        // December wraps to January of the following year, mirroring prevMonth.
        if (month == 12) {
            month = 1;
            year++;
        } else {
            month++;
        }
        calendarView.setYearMonth(year, month);
        yearText.setText(year + getString(R.string.year));
        monthText.setText(month + getString(R.string.month));
        loadCalendar();
    }

    private BroadcastReceiver calendarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws, so intents without an action stop here.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String broadcast = intent.getAction();
            switch (broadcast) {
                // Additions only need a reload of the shown month.
                case "OVERTIME_ADD":
                case "TIMEOFF_ADD":
                    loadCalendar();
                    break;

                case "OVERTIME_DEL":
                    // The reload is asynchronous, so clearRecord drops the grid's record for the
                    // "workday" extra at once, before the new data arrives.
                    loadCalendar();
                    String workday = intent.getStringExtra("workday");
                    calendarView.clearRecord(workday);
                    break;

                case "TIMEOFF_DEL":
                    // Time-off deletions rely on the reload alone.
                    loadCalendar();
                    break;

                default:
            }
        }
    };
}
