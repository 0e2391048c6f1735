/*
 * Shows a month calendar of punch records for one order and lets the user move between months or
 * open the punch screen for a day. The displayed year and month live in the year and month fields;
 * every month change updates the calendar view and header labels, then calls loadPunchList, whose
 * reply comes back through CalendarHandler to handlePunchListResult and into the calendar view.
 * Months change by the arrow labels, by a horizontal fling, or by tapping a cell outside the
 * displayed month. An ORDER_PUNCH local broadcast, registered in onCreate and unregistered in
 * onDestroy, reloads the list for whichever month is showing.
 */
package com.vallelin.work.activity.order;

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
import com.vallelin.work.custom.PunchCalendarView;
import com.vallelin.work.model.OrderPunch;
import com.vallelin.work.model.OrderPunchListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends BaseActivity {

    private PunchCalendarView calendarView;

    private TextView monthText, yearText;

    private GestureDetector gestureDetector;

    /**
     * Fling directions passed to slideMonth; only NEXT and PREVIOUS change the month, NONE is
     * ignored.
     */
    final int DIRECTION_NEXT = 1;

    final int DIRECTION_PREVIOUS = -1;

    final int DIRECTION_NONE = 0;

    /**
     * Displayed year and month; month is 1-based (1 to 12) because onCreate adds 1 to
     * Calendar.MONTH.
     */
    private int year, month;

    /**
     * todayDate is fixed once in onCreate as year-MM-dd and is compared against tapped cells to
     * decide whether punching is allowed.
     */
    private String orderId, todayDate;

    private CalendarHandler handler = new CalendarHandler(this);

    /**
     * Holds the activity only weakly, so a queued network reply does not keep it reachable;
     * replies arriving after it is gone are dropped.
     */
    private static class CalendarHandler extends Handler {
        private final WeakReference<CalendarActivity> activityRef;

        public CalendarHandler(CalendarActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null)
                return;
            switch (msg.what) {
                // what 0 is the code loadPunchList passes to the request manager for the punch list
                // reply.
                case 0:
                    activityRef.get().handlePunchListResult((String) msg.obj);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_calendar);

        orderId = getIntent().getStringExtra("ordid");

        gestureDetector = new GestureDetector(this, gestureListener);
        yearText = (TextView) findViewById(R.id.tv_year);
        monthText = (TextView) findViewById(R.id.tv_month);

        calendarView = (PunchCalendarView) findViewById(R.id.calendar);
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Month and day are zero-padded by hand, so month 3 and day 7 give a string ending in
        // "-03-07", matching the format built for tapped cells.
        todayDate = "" + year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
        calendarView.setYearMonth(year, month);
        calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each cell is a Bundle with year, month and day; the "this" key marks cells that
                // belong to the displayed month.
                Bundle b = calendarView.getCalendarList().get(position);
                int year = b.getInt("year");
                int month = b.getInt("month");
                int day = b.getInt("day");
                if (b.containsKey("this")) {
                    // 打开签到界面
                    String punchDate = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
                    Intent intent = new Intent(CalendarActivity.this, PunchActivity.class);
                    intent.putExtra("ordid", orderId);
                    intent.putExtra("date", punchDate);
                    // The "punch" extra is true only for today's cell, so PunchActivity disables
                    // both buttons for any other day.
                    intent.putExtra("punch", TextUtils.equals(todayDate, punchDate));
                    startActivity(intent);
                } else {
                    // A cell from a later month (later year, or same year with a greater month)
                    // steps forward one month; the next check handles earlier months. Only one of
                    // the two can match.
                    if (year > CalendarActivity.this.year || (CalendarActivity.this.year == year && month > CalendarActivity.this.month)) {
                        showNextMonth();
                    }
                    if (year < CalendarActivity.this.year || (CalendarActivity.this.year == year && month < CalendarActivity.this.month)) {
                        showPreviousMonth();
                    }
                }
            }
        });

        String yearString = this.year + getString(R.string.year);
        String monthString = this.month + getString(R.string.month);
        yearText.setText(yearString);
        monthText.setText(monthString);

        TextView lastMonth = (TextView) findViewById(R.id.last_month);
        TextView nextMonth = (TextView) findViewById(R.id.next_month);
        lastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousMonth();
            }
        });
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextMonth();
            }
        });

        TextView punchView = (TextView) findViewById(R.id.punch);
        punchView.setVisibility(View.VISIBLE);
        // Opens the punch screen for today without a "punch" extra, so PunchActivity falls back to
        // its default of true and the buttons stay enabled.
        punchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalendarActivity.this, PunchActivity.class);
                intent.putExtra("ordid", orderId);
                intent.putExtra("date", todayDate);
                startActivity(intent);
            }
        });

        // The first load runs before the receiver is registered; the receiver only handles later
        // punches.
        loadPunchList();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ORDER_PUNCH");
        localBroadcastManager.registerReceiver(punchReceiver, intentFilter);
    }

    private BroadcastReceiver punchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            // Any other action that reaches this receiver does nothing; only ORDER_PUNCH is in the
            // filter.
            switch (action) {
                case "ORDER_PUNCH":
                    loadPunchList();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the manager would keep a reference
        // to this receiver after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(punchReceiver);
    }

    private void loadPunchList() {
        // Requests the displayed month only, with the month padded to two digits, so month 3
        // becomes "&month=<year>-03". Reply code 0 routes the answer to handlePunchListResult.
        String params = "ordid=" + orderId
                + "&month=" + year + "-" + String.format(Locale.CHINA, "%02d", month);
        String url = ApiUrls.buildApiUrl("/order/punch_list.php", params);
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void handlePunchListResult(String response) {
        // The request manager's "error" string and unparseable JSON both leave the calendar
        // showing its previous data.
        if (TextUtils.equals(response, "error")) {
            return;
        }

        Gson gson = new Gson();
        OrderPunchListRet ret;
        try {
            ret = gson.fromJson(response, OrderPunchListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        List<OrderPunch> list = ret.getPunchList();
        calendarView.setData(list);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Only the horizontal distance matters: a rightward fling (positive) shows the
            // previous month and a leftward one shows the next, through slideMonth.
            float xDistance = e2.getX() - e1.getX();
            if (xDistance > 0) {
                slideMonth(DIRECTION_NEXT);
            } else if (xDistance < 0) {
                slideMonth(DIRECTION_PREVIOUS);
            } else {
                slideMonth(DIRECTION_NONE);
            }
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds touches that reach the activity to the detector so onFling can fire.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * DIRECTION_NEXT maps to showPreviousMonth and DIRECTION_PREVIOUS to showNextMonth, matching
     * the finger moving right to reveal the earlier month.
     */
    public void slideMonth(int direction) {
        switch (direction) {
            case DIRECTION_NEXT:
                showPreviousMonth();
                break;
            case DIRECTION_PREVIOUS:
                showNextMonth();
                break;
        }
    }

    private void showPreviousMonth() {
        // Wraps January back to December of the prior year; otherwise just decrements the month.
        if (month == 1) {
            month = 12;
            year = year - 1;
        } else {
            month = month - 1;
        }
        this.calendarView.setYearMonth(year, month);

        String yearString = this.year + getString(R.string.year);
        String monthString = this.month + getString(R.string.month);
        yearText.setText(yearString);
        monthText.setText(monthString);
        loadPunchList();
    }

    private void showNextMonth() {
        // Wraps December to January of the following year, mirroring showPreviousMonth.
        if (month == 12) {
            month = 1;
            year = year + 1;
        } else {
            month = month + 1;
        }
        this.calendarView.setYearMonth(year, month);

        String yearString = this.year + getString(R.string.year);
        String monthString = this.month + getString(R.string.month);
        yearText.setText(yearString);
        monthText.setText(monthString);
        loadPunchList();
    }
}
