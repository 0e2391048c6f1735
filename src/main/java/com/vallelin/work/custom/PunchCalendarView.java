/*
 * Shows one month as a Monday-first grid of seven columns, padded with days from the neighbouring
 * months, and marks each day with the on and off punch times found for it. The view hands
 * everything to CalendarAdapter: setYearMonth rebuilds the list of day Bundles, setData matches
 * OrderPunch records to that list by date, and getView draws each Bundle. Rebuilding replaces
 * every Bundle, so setData has to follow setYearMonth; punches given before the first setYearMonth
 * find no days to attach to. Months are 1-based throughout.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.OrderPunch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PunchCalendarView extends GridView {
    private CalendarAdapter adapter;

    public PunchCalendarView(Context context) {
        super(context);

        initAdapter(context);
    }

    public PunchCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAdapter(context);
    }

    public PunchCalendarView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);

        initAdapter(context);
    }

    /**
     * Every constructor runs this, so the adapter exists before any setter can be called.
     */
    private void initAdapter(Context context) {
        adapter = new CalendarAdapter(context);
        setAdapter(adapter);
        setNumColumns(7);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void setYearMonth(int year, int month) {
        adapter.setYearMonth(year, month);
    }

    public void setData(List<OrderPunch> data) {
        adapter.setPunches(data);
    }

    /**
     * 日历中显示的所有日期的集合
     */
    public ArrayList<Bundle> getCalendarList() {
        return adapter.getCalendarList();
    }

    /**
     * 获取今日的数据
     */
    public Bundle getTodayData() {
        // Returns the first Bundle flagged today, or null when the current date falls outside the
        // grid being shown.
        Bundle bundle = null;
        ArrayList<Bundle> temp = getCalendarList();
        if(temp != null && temp.size() != 0) {
            for (Bundle t : temp) {
                if(t != null && t.containsKey("today")) {
                    bundle = t;
                    break;
                }
            }
        }
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Holds one Bundle per grid cell in display order. The keys are year, month (1-based) and day;
     * this marks days of the shown month, today marks the current date, and punch is added once
     * attachPunches finds a match.
     */
    static class CalendarAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Bundle> days;

        private List<OrderPunch> punches;

        private int year;
        private int month;

        public CalendarAdapter(Context context) {
            this.context = context;

            days = new ArrayList<Bundle>();
        }

        public void setYearMonth(int year, int month) {
            this.year = year;
            this.month = month;

            buildDays();
        }

        public void setPunches(List<OrderPunch> punches) {
            this.punches = punches;

            attachPunches();
        }

        /**
         * 日期数据 { year = ..., month = ..., day = ..., this = true, today = true, punch = OrderPunch }
         */
        public ArrayList<Bundle> getCalendarList() {
            return days;
        }

        /**
         * Rebuilds the grid in order: leading days of the previous month, every day of the shown
         * month, then trailing days of the next month. When that gives fewer than 42 cells, one
         * more week is added so a five-row result is padded to six rows.
         */
        private void buildDays() {
            days.clear();

            // Today's date is read once per rebuild, so the today flag only moves when
            // setYearMonth is called again.
            Calendar date = Calendar.getInstance();
            int todayYear = date.get(Calendar.YEAR);
            int todayMonth = date.get(Calendar.MONTH)+1;
            int todayDay = date.get(Calendar.DAY_OF_MONTH);

            int previousYear;
            int previousMonth;

            // January's previous month is December of the year before; month 12 is handled the
            // same way for the next month further down.
            if (month == 1) {
                previousYear = year-1;
                previousMonth = 12;
            } else {
                previousYear = year;
                previousMonth = month-1;
            }
            
            int previousDays = getDaysInMonth(previousYear, previousMonth);
            int currentDays = getDaysInMonth(year, month);

            int firstWeekday = getWeekdayIndex(year, month, 1);
            // Converts the Sunday-based index (0 = Sunday) into days since Monday: Monday 0,
            // Tuesday 1, up to Sunday 6.
            int firstWeekdayDiff = ((firstWeekday==0)? 7 : firstWeekday) - 1;
            // The loop below starts at previousDays minus n plus 1, where n is that difference, or
            // 7 when the month opens on a Monday, which gives a full week of the previous month.
            // Example: a month starting on Wednesday after a 30-day month gives difference 2,
            // previousDay 27, and leading days 29 and 30.
            int previousDay = previousDays-((firstWeekdayDiff==0)? 7 : firstWeekdayDiff)-1;


            for (int i=previousDay+2; i<=previousDays; i++) {
                Bundle values = new Bundle();
                values.putInt("year", previousYear);
                values.putInt("month", previousMonth);
                values.putInt("day", i);
                if (previousYear == todayYear && previousMonth == todayMonth && i == todayDay) {
                    values.putBoolean("today", true);
                }

                days.add(values);
            }
            
            for (int i=1; i<=currentDays; i++) {
                Bundle values = new Bundle();
                values.putInt("year", year);
                values.putInt("month", month);
                values.putInt("day", i);
                values.putBoolean("this", true);
                if (year == todayYear && month == todayMonth && i == todayDay) {
                    values.putBoolean("today", true);
                }

                days.add(values);
            }

            int nextYear;
            int nextMonth;

            if (month == 12) {
                nextYear = year+1;
                nextMonth = 1;
            } else {
                nextYear = year;
                nextMonth = month+1;
            }

            // Trailing days run to the end of the week: a last day on Saturday (6) adds one day,
            // on Monday (1) adds six, and on Sunday (0) adds a whole extra week.
            int lastWeekday = getWeekdayIndex(year, month, currentDays);
            for (int i=1; i<=7-lastWeekday; i++) {
                Bundle values = new Bundle();
                values.putInt("year", nextYear);
                values.putInt("month", nextMonth);
                values.putInt("day", i);
                if (nextYear == todayYear && nextMonth == todayMonth && i == todayDay) {
                    values.putBoolean("today", true);
                }

                days.add(values);
            }

            // At this point the count is 35 or 42; for example, a 28-day February starting on a
            // Tuesday gives 1 + 28 + 6 = 35. The extra week continues the next month's numbering
            // from 8 - lastWeekday.
            if (days.size() < 42) {
                for (int i = 8 - lastWeekday; i < 15 - lastWeekday; i++) {
                    Bundle values = new Bundle();
                    values.putInt("year", nextYear);
                    values.putInt("month", nextMonth);
                    values.putInt("day", i);
                    if (nextYear == todayYear && nextMonth == todayMonth && i == todayDay) {
                        values.putBoolean("today", true);
                    }

                    days.add(values);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Compares every day cell with every punch, parsing the punch's yyyy-MM-dd day on each
         * comparison, and stores the matching OrderPunch under the punch key. A later punch for
         * the same date overwrites an earlier one. A parse failure jumps to the catch, so later
         * cells get no punches and the adapter is not notified.
         */
        private void attachPunches() {
            Calendar calendar = Calendar.getInstance();

            try {
                for (int i=0; i<days.size(); i++) {
                    Bundle bundle = days.get(i);

                    for (int j=0; j<punches.size(); j++) {
                        OrderPunch punch = punches.get(j);

                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(punch.getDay()));

                        int punchYear = calendar.get(Calendar.YEAR);
                        int punchMonth = calendar.get(Calendar.MONTH)+1;
                        int punchDay = calendar.get(Calendar.DAY_OF_MONTH);

                        if (punchYear == bundle.getInt("year") && punchMonth == bundle.getInt("month") && punchDay == bundle.getInt("day")) {
                            bundle.putSerializable("punch", punch);
                            days.set(i, bundle);
                        }
                    }
                }

                notifyDataSetChanged();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The row and its ViewHolder are reused when convertView is given, so every visual
         * property is set on each call to clear whatever the previous date left.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                row = inflater.inflate(R.layout.item_punch_calendar, parent, false);
                holder.itemLayout = (LinearLayout) row.findViewById(R.id.item_calendar);
                holder.dateText = (TextView) row.findViewById(R.id.date);
                holder.onPunchText = (TextView) row.findViewById(R.id.on_punch);
                holder.offPunchText = (TextView) row.findViewById(R.id.off_punch);

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            Bundle data = days.get(position);
            if (data.containsKey("today")) {
                // today
                holder.itemLayout.setBackgroundResource(R.color.main);
            } else {
                // Column 6 is Sunday in this Monday-first grid and gets its own background
                // drawable; today's cell takes the main colour instead.
                if (position%7 == 6) {
                    holder.itemLayout.setBackgroundResource(R.drawable.layer_bottom);
                } else {
                    holder.itemLayout.setBackgroundResource(R.drawable.layer_bottom_right);
                }
            }

            holder.dateText.setText(String.valueOf(data.getInt("day")));

            // Today and the days of the shown month share the darker text colour; days of the
            // neighbouring months use the lighter one.
            if (data.containsKey("today")) {
                holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
            } else {
                if (data.containsKey("this")) {
                    holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                } else {
                    holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                }
            }

            // Each time label is shown only when its string is non-empty, and both are hidden for
            // days without a punch, so a recycled row never keeps stale times.
            if (data.containsKey("punch")) {
                OrderPunch punch = (OrderPunch) data.getSerializable("punch");
                if (punch != null && !TextUtils.isEmpty(punch.getOntime())) {
                    holder.onPunchText.setText(punch.getOntime());
                    holder.onPunchText.setVisibility(View.VISIBLE);
                } else {
                    holder.onPunchText.setVisibility(View.GONE);
                }
                
                if (punch != null && !TextUtils.isEmpty(punch.getOfftime())) {
                    holder.offPunchText.setText(punch.getOfftime());
                    holder.offPunchText.setVisibility(View.VISIBLE);
                } else {
                    holder.offPunchText.setVisibility(View.GONE);
                }
            } else {
                holder.onPunchText.setVisibility(View.GONE);
                holder.offPunchText.setVisibility(View.GONE);
            }

            return row;
        }

        private static class ViewHolder {
            public LinearLayout itemLayout;
            public TextView dateText;
            public TextView onPunchText;
            public TextView offPunchText;
        }
    }

    /**
     * Month is 1-based. The day is set to 1 before the maximum is read, so a current day such as
     * 31 cannot roll the date into the following month. For example, February in a leap year gives
     * 29.
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();        
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DATE, 1);
        
        return calendar.getActualMaximum(Calendar.DATE);
    }
    
    /**
     * Returns DAY_OF_WEEK shifted to 0 for Sunday through 6 for Saturday; month is 1-based.
     */
    public static int getWeekdayIndex(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();        
        calendar.set(year, month-1, day);
        
        return calendar.get(Calendar.DAY_OF_WEEK)-1;
    }
}
