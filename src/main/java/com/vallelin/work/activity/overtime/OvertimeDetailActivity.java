/*
 * Shows overtime and time-off records for one month in two tabs, under a settlement period label.
 * The arrow labels shift the requested month and call requestDetail. The reply comes back through
 * a DetailHandler, and handleDetailResult stores both lists, sets the period and broadcasts
 * "OVERTIME_DATA_COMPLETE". year and month name the requested month, while shownYear and
 * shownMonth name the last one that loaded, so a failed request can roll back.
 */
package com.vallelin.work.activity.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.Overtime;
import com.vallelin.work.model.OvertimeDetailRet;
import com.vallelin.work.model.Timeoff;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OvertimeDetailActivity extends BaseSupportActivity {

    /**
     * Requested month, with month in 1-12; changed before each request is sent.
     */
    private int year, month;
    /**
     * Last month whose data loaded; starts equal to the current month.
     */
    private int shownYear, shownMonth;
    private TextView periodText;
    /**
     * Replaced as a whole by each successful reply, not merged.
     */
    public List<Overtime> overtimeList = new ArrayList<>();
    public List<Timeoff> timeoffList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_overtime_detail);

        initViews();

        requestDetail();
    }

    private void initViews() {

        List<String> tabNames = new ArrayList<>();
        tabNames.add(getString(R.string.overtime));
        tabNames.add(getString(R.string.timeoff));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_overtime_detail);
        tabLayout.addTab(tabLayout.newTab().setText(tabNames.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabNames.get(1)));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_overtime_detail);
        // The pages and the tabs share tabNames; setupWithViewPager links tab selection and page
        // swipes.
        viewPager.setAdapter(new OvertimePagerAdapter(getSupportFragmentManager(), tabNames));

        tabLayout.setupWithViewPager(viewPager);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        month = calendar.get(Calendar.MONTH) + 1;
        shownYear = year;
        shownMonth = month;

        periodText = (TextView)findViewById(R.id.period);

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
                OvertimeDetailActivity.this.nextMonth();
            }
        });
    }

    private void requestDetail() {
        // Uses the same year-MM format as the calendar screen; month 3 is sent as 03.
        String params = "month=" + year + "-" + String.format(Locale.CHINA, "%02d", month);
        String url = ApiUrls.buildApiUrl("/overtime/detail.php", params);
        handler = new DetailHandler(this);
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void handleDetailResult(String result) {
        // On failure the requested month rolls back. E.g. with month 5 shown, pressing next asks
        // for 6; if that fails, month returns to 5, so the next press asks for 6 again instead of
        // 7.
        if (TextUtils.equals("error", result)) {
            year = shownYear;
            month = shownMonth;
            return;
        }

        Gson gson = new Gson();
        OvertimeDetailRet ret = gson.fromJson(result, OvertimeDetailRet.class);
        overtimeList = ret.getOvertimeList();
        timeoffList = ret.getTimeoffList();
        periodText.setText(ret.getPeriod());
        // Success makes the requested month the shown one.
        shownYear = year;
        shownMonth = month;

        // Sent after both lists are replaced, so a receiver that reads overtimeList or timeoffList
        // gets the new month.
        Intent localIntent = new Intent().setAction("OVERTIME_DATA_COMPLETE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * The weak reference keeps a pending reply from holding a finished activity; late replies are
     * dropped. A new handler is made for each request, and only the latest one is handled.
     */
    private static class DetailHandler extends Handler {
        private final WeakReference<OvertimeDetailActivity> activityRef;

        public DetailHandler(OvertimeDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null || activityRef.get().handler != this) {
                return;
            }
            switch (msg.what) {
                case 0:
                    String result = (String) msg.obj;
                    activityRef.get().handleDetailResult(result);
                    break;

                default:
            }
        }
    }
    private DetailHandler handler = new DetailHandler(this);

    private void prevMonth() {
        // January wraps to December of the previous year; nothing on screen changes until the
        // reply arrives.
        if (month == 1) {
            month = 12;
            year--;
        } else {
            month--;
        }
        requestDetail();
    }

    private void nextMonth() {
        // December wraps to January of the next year.
        if (month == 12) {
            month = 1;
            year++;
        } else {
            month++;
        }
        requestDetail();
    }
}
