/*
 * Shows a swipeable punch calendar for one order, one month per page. Each page is a
 * PunchCalendarFragment that gets the order id, area, periodStart, year and month as arguments,
 * and the title text shows the month of the selected page. The pager starts with the previous,
 * current and next month around today. Whenever an end page is selected, onPageSelected adds one
 * more month on that side, so the user can keep swiping in either direction.
 */
package com.vallelin.work.activity.advpay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.model.YearMonth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdvpayPunchCalendarActivity extends BaseSupportActivity {

    /**
     * Today's year and month, with month from 1 to 12; they are used only for the first three
     * pages and the first title.
     */
    private int year;
    private int month;

    /**
     * Pages in display order, oldest month first. The adapter is given this list, and
     * onPageSelected calls notifyDataSetChanged after each insert.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentPagesAdapter pagerAdapter;
    private ViewPager viewPager;

    private String orderId;
    private String area;
    private int periodStart;

    private TextView monthText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advpay_punch_calendar);
        orderId = this.getIntent().getStringExtra("ordid");
        area = this.getIntent().getStringExtra("area");
        periodStart = this.getIntent().getIntExtra("periodStart", 0);

        monthText = (TextView) findViewById(R.id.tv_month);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;// 返回值从0开始，所以加1

        String tempStr = year + this.getString(R.string.year) + month + this.getString(R.string.month);
        monthText.setText(tempStr);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        initViews();
    }

    private void initViews() {
        YearMonth last = previousMonth(year, month);
        YearMonth next = nextMonth(year, month);
        YearMonth me = new YearMonth(year, month);
        addPage(last);
        addPage(me);
        addPage(next);

        pagerAdapter = new FragmentPagesAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Index 1 is the current month, which sits between the previous-month and next-month
        // pages.
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // This is read before any insert, so it still refers to the page the user has just
                // landed on.
                YearMonth current = ((PunchCalendarFragment) fragments.get(i)).getYearMonth();

                // Inserting at 0 moves the shown page to index 1, and jumping there without
                // animation keeps the same month on screen with a new earlier month to its left.
                // For example, landing on month 3 at index 0 inserts month 2, and month 3 moves to
                // index 1.
                if (i == 0) {// First fragment is displaying
                    YearMonth last = previousMonth(current.getYear(), current.getMonth());
                    addPageAt(last, 0);
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(1, false);
                } else if (i == fragments.size() - 1) {//Last fragment is displaying
                    // Appending needs no new position because the shown page keeps its index.
                    YearMonth next = nextMonth(current.getYear(), current.getMonth());
                    addPage(next);
                    pagerAdapter.notifyDataSetChanged();
                }

                // The title uses the same year and month format as onCreate.
                String tempStr = current.getYear() + AdvpayPunchCalendarActivity.this.getString(R.string.year) + current.getMonth() + AdvpayPunchCalendarActivity.this.getString(R.string.month);
                monthText.setText(tempStr);
            }
        });
    }

    private void addPage(YearMonth yearMonth) {
        // -1 makes addPageAt append.
        addPageAt(yearMonth, -1);
    }

    private void addPageAt(YearMonth yearMonth, int index) {
        PunchCalendarFragment fragment = new PunchCalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ordid", orderId);
        bundle.putString("area", area);
        bundle.putInt("periodStart", periodStart);
        bundle.putInt("year", yearMonth.getYear());
        bundle.putInt("month", yearMonth.getMonth());
        fragment.setArguments(bundle);
        // A negative or too-large index appends; any other index inserts before the page now at
        // that index.
        if (index < 0 || index >= fragments.size()) {
            fragments.add(fragment);
        } else {
            fragments.add(index, fragment);
        }
    }

    /**
     * Steps back one month and wraps month 1 of year Y to month 12 of year Y-1. Month must already
     * be from 1 to 12.
     */
    private YearMonth previousMonth(int year, int month) {
        if (month == 1) {
            month = 12;
            year -= 1;
        } else {
            month -= 1;
        }
        return new YearMonth(year, month);
    }

    /**
     * Steps forward one month and wraps month 12 of year Y to month 1 of year Y+1.
     */
    private YearMonth nextMonth(int year, int month) {
        if (month == 12) {
            month = 1;
            year += 1;
        } else {
            month += 1;
        }
        return new YearMonth(year, month);
    }
}
