/*
 * Displays a month as a seven-column grid of day cells with Sunday first, starting with the last
 * days of the previous month and ending with the first days of the next. The inner adapter holds
 * the cell data as a list of string-keyed maps. setYearAndMonth rebuilds that list from scratch,
 * setOvertimeData then tags matching cells with overtime, time-off and holiday objects, and
 * overtimeDel strips tags from one date. Rebuilding discards the tags, so setOvertimeData has to
 * be called again after each setYearAndMonth. getCalendarList exposes the live list, so callers
 * can read a cell by its grid position.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.vallelin.work.model.Holiday;
import com.vallelin.work.model.Overtime;
import com.vallelin.work.model.Timeoff;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CalendarGridView extends GridView {
    private CalendarAdapter mAdapter;

    public CalendarGridView(Context context) {
        super(context);
        init(context);
    }

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mAdapter = new CalendarAdapter(context);
        setAdapter(mAdapter);
        // Seven columns match the seven cells per week that buildCalendarData emits, so the column
        // index equals the day of week, with 0 for Sunday.
        setNumColumns(7);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setYearAndMonth(int year, int month) {
        mAdapter.setYearAndMonth(year, month);
    }

    public void setOvertimeData(List<Overtime> overtimeList, List<Timeoff> timeoffList, List<Holiday> holidayList) {
        mAdapter.setOvertimeData(overtimeList, timeoffList, holidayList);
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by the caller show on the
     * next redraw.
     */
    public ArrayList<HashMap<String, Object>> getCalendarList() {
        return mAdapter.getCalendarList();
    }

    public void overtimeDel(String workday) {
        mAdapter.overtimeDel(workday);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Each element of mCalendarList is one cell. It holds year, month and day as decimal strings,
     * with month 1-based, plus optional keys: this (the cell belongs to the shown month), today,
     * overtime, timeoff and holiday. Rendering depends on whether a key is present, not on its
     * value.
     */
    class CalendarAdapter extends BaseAdapter {
        private Context mContext;
        private int mYear;
        private int mMonth;
        private ArrayList<HashMap<String, Object>> mCalendarList;
        private List<Overtime> mOvertimeList;
        private List<Timeoff> mTimeoffList;
        private List<Holiday> mHolidayList;

        public CalendarAdapter(Context context) {
            mContext = context;
            mCalendarList = new ArrayList<>();
        }

        /**
         * month is 1-based, 1 to 12, and the year-boundary logic in buildCalendarData relies on
         * that range.
         */
        public void setYearAndMonth(int year, int month) {
            mYear = year;
            mMonth = month;
            buildCalendarData();
        }

        public void setOvertimeData(List<Overtime> overtimeList, List<Timeoff> timeoffList, List<Holiday> holidayList) {
            mOvertimeList = overtimeList;
            mTimeoffList = timeoffList;
            mHolidayList = holidayList;
            applyOvertimeData();
        }

        public ArrayList<HashMap<String, Object>> getCalendarList() {
            return mCalendarList;
        }

        private void buildCalendarData() {
            // Clearing also drops every overtime, timeoff and holiday tag, and they return only on
            // the next setOvertimeData.
            mCalendarList.clear();

            Calendar calendar = Calendar.getInstance();
            int curYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so one is added to compare it with the 1-based mMonth.
            int curMonth = calendar.get(Calendar.MONTH) + 1;
            int curDay = calendar.get(Calendar.DATE);

            // last month
            int lastYear;
            int lastMonth;
            // The month before January is December of the previous year.
            if (mMonth == 1) {
                lastYear = mYear - 1;
                lastMonth = 12;
            } else {
                lastYear = mYear;
                lastMonth = mMonth - 1;
            }
            int daysOfLastMonth = getDaysByYearMonth(lastYear, lastMonth);
            int daysOfMonth = getDaysByYearMonth(mYear, mMonth);
            // getDayOfWeekByDate yields 0 for Sunday through 6 for Saturday. That number is also
            // how many previous-month days fit before the 1st in a row that starts on Sunday.
            int monthStartDayOfWeek = getDayOfWeekByDate(mYear, mMonth, 1);

            // When the month starts on Sunday, a whole week of the previous month is prepended
            // instead of none, so the shown month never begins in the first row.
            if (monthStartDayOfWeek == 0) {
                for (int i = daysOfLastMonth - 7 + 1; i <= daysOfLastMonth; i++) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("year", String.valueOf(lastYear));
                    item.put("month", String.valueOf(lastMonth));
                    item.put("day", String.valueOf(i));
                    if (lastYear == curYear && lastMonth == curMonth && i == curDay) {
                        item.put("today", true);
                    }
                    mCalendarList.add(item);
                }
            } else {
                // Example: a month starting on Wednesday (3) after a 30-day month gets days 28, 29
                // and 30 in front of it.
                for (int i = daysOfLastMonth - monthStartDayOfWeek + 1; i <= daysOfLastMonth; i++) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("year", String.valueOf(lastYear));
                    item.put("month", String.valueOf(lastMonth));
                    item.put("day", String.valueOf(i));
                    if (lastYear == curYear && lastMonth == curMonth && i == curDay) {
                        item.put("today", true);
                    }
                    mCalendarList.add(item);
                }
            }

            // this month
            for (int i = 1; i <= daysOfMonth; i++) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("year", String.valueOf(mYear));
                item.put("month", String.valueOf(mMonth));
                item.put("day", String.valueOf(i));
                item.put("this", true);
                if (mYear == curYear && mMonth == curMonth && i == curDay) {
                    item.put("today", true);
                }
                mCalendarList.add(item);
            }

            // next month
            int nextYear;
            int nextMonth;
            // The month after December is January of the next year.
            if (mMonth == 12) {
                nextYear = mYear + 1;
                nextMonth = 1;
            } else {
                nextYear = mYear;
                nextMonth = mMonth + 1;
            }
            int monthEndDayOfWeek = getDayOfWeekByDate(mYear, mMonth, daysOfMonth);

            // A month ending on Saturday gets a full week of next-month days, mirroring the case
            // of a month starting on Sunday.
            if (monthEndDayOfWeek == 6) {
                for (int i = 1; i <= 7; i++) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("year", String.valueOf(nextYear));
                    item.put("month", String.valueOf(nextMonth));
                    item.put("day", String.valueOf(i));
                    if (nextYear == curYear && nextMonth == curMonth && i == curDay) {
                        item.put("today", true);
                    }
                    mCalendarList.add(item);
                }
            } else {
                // Fills out the last row. A month ending on Thursday (4) gets 7 - 5 = 2 days, the
                // 1st and 2nd, which brings the list length to a multiple of seven.
                for (int i = 1; i <= 7 - (monthEndDayOfWeek + 1); i++) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("year", String.valueOf(nextYear));
                    item.put("month", String.valueOf(nextMonth));
                    item.put("day", String.valueOf(i));
                    if (nextYear == curYear && nextMonth == curMonth && i == curDay) {
                        item.put("today", true);
                    }
                    mCalendarList.add(item);
                }
            }
            // Tops the grid up to six rows with one more week of next-month days, continuing where
            // the previous loop stopped. Example: a 28-day month starting on Monday has 1 + 28
            // cells and ends on Sunday (0). The loop above adds 6 days to reach 35, and this loop
            // adds days 7 to 13 to reach 42.
            if (mCalendarList.size() < 42) {
                for (int i = 7 - monthEndDayOfWeek; i < 14 - monthEndDayOfWeek; i++) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("year", String.valueOf(nextYear));
                    item.put("month", String.valueOf(nextMonth));
                    item.put("day", String.valueOf(i));
                    if (nextYear == curYear && nextMonth == curMonth && i == curDay) {
                        item.put("today", true);
                    }
                    mCalendarList.add(item);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Any exception, such as a workday that cannot be parsed or a null list, ends the pass.
         * Tags already set stay in place and notifyDataSetChanged is skipped. When several records
         * match one cell, the last one in its list wins.
         */
        private void applyOvertimeData() {
            final Calendar calendar = Calendar.getInstance();
            try {
                for (int i = 0; i < mCalendarList.size(); i++) {
                    HashMap<String, Object> item = mCalendarList.get(i);
                    for (int j = 0; j < mOvertimeList.size(); j++) {
                        Overtime overtime = mOvertimeList.get(j);
                        String workday = overtime.getWorkday();
                        // Workday strings must follow yyyy-MM-dd HH:mm:ss. Only month and day are
                        // compared with the cell, so the record's year plays no part in the match.
                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(workday));
                        int day = calendar.get(Calendar.DATE);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        if (month == Integer.parseInt((String) item.get("month")) && day == Integer.parseInt((String) item.get("day"))) {
                            item.put("overtime", overtime);
                            mCalendarList.set(i, item);
                        }
                    }

                    for (int j = 0; j < mTimeoffList.size(); j++) {
                        Timeoff timeoff = mTimeoffList.get(j);
                        String workday = timeoff.getWorkday();
                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(workday));
                        int day = calendar.get(Calendar.DATE);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        if (month == Integer.parseInt((String) item.get("month")) && day == Integer.parseInt((String) item.get("day"))) {
                            item.put("timeoff", timeoff);
                            mCalendarList.set(i, item);
                        }
                    }

                    for (int j = 0; j < mHolidayList.size(); j++) {
                        Holiday holiday = mHolidayList.get(j);
                        // Holidays carry month and day as separate numeric strings rather than a
                        // timestamp.
                        int month = Integer.parseInt(holiday.getMonth());
                        int day = Integer.parseInt(holiday.getDay());
                        if (month == Integer.parseInt((String) item.get("month")) && day == Integer.parseInt((String) item.get("day"))) {
                            item.put("holiday", holiday);
                            mCalendarList.set(i, item);
                        }
                    }
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * workday must be yyyy-MM-dd with zero-padded month and day, because it is compared as a
         * string: a cell's month 3 and day 7 become 03 and 07. The year is part of the key, so
         * only the cell for that exact date matches. Only the overtime and timeoff tags are
         * removed, and a holiday tag stays.
         */
        private void overtimeDel(String workday) {
            for (int i = 0; i < mCalendarList.size(); i++) {
                HashMap<String, Object> item = mCalendarList.get(i);
                String date = item.get("year") + "-"
                        + String.format("%02d", Integer.parseInt((String) item.get("month"))) + "-"
                        + String.format("%02d", Integer.parseInt((String) item.get("day")));
                if (workday.equals(date)) {
                    item.remove("overtime");
                    item.remove("timeoff");
                    mCalendarList.set(i, item);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getCount() {
            return mCalendarList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and caches the child views once per new view, and later positions reuse the
            // holder stored in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar, parent, false);
                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.item_calendar);
                viewHolder.tvDay = (TextView) convertView.findViewById(R.id.day_num);
                viewHolder.itvType = (IconTextView) convertView.findViewById(R.id.type);
                viewHolder.tvOvertimeDuration = (TextView) convertView.findViewById(R.id.overtime_duration);
                viewHolder.timeoffLayout = (LinearLayout) convertView.findViewById(R.id.timeoff_layout);
                viewHolder.tvTimeoffDuration = (TextView) convertView.findViewById(R.id.timeoff_duration);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> item = mCalendarList.get(position);
            // Background precedence is today, then holiday, then the weekend columns, then the
            // default border. Columns 0 and 6 are Sunday and Saturday because every row starts on
            // Sunday.
            if (item.containsKey("today")) {
                viewHolder.layout.setBackgroundResource(R.color.main);
            } else if (item.containsKey("holiday")) {
                viewHolder.layout.setBackgroundResource(R.drawable.border_bottom_right_layer_list_bgblue);
            } else if (position % 7 == 0 || position % 7 == 6) {
                viewHolder.layout.setBackgroundResource(R.drawable.border_bottom_right_layer_list_bgmain);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.border_bottom_right_layer_list);
            }

            viewHolder.tvDay.setText((String) item.get("day"));
            // Today and the cells of the shown month use the darker color, and padding days from
            // the months on either side use the lighter one.
            if (item.containsKey("today")) {
                viewHolder.tvDay.setTextColor(ContextCompat.getColor(mContext, R.color.gray_333));
            } else if (item.containsKey("this")) {
                viewHolder.tvDay.setTextColor(ContextCompat.getColor(mContext, R.color.gray_333));
            } else {
                viewHolder.tvDay.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
            }
            if (item.containsKey("overtime")) {
                Overtime overtime = (Overtime)item.get("overtime");
                // 1, 2 and 3 select the sun, cloud and moon glyphs. 0 and any other value hide the
                // icon.
                switch (overtime.getWorktype()) {
                    case 0:
                        viewHolder.itvType.setVisibility(INVISIBLE);
                        break;
                    case 1:
                        viewHolder.itvType.setText(mContext.getString(R.string.ico_sun));
                        viewHolder.itvType.setVisibility(VISIBLE);
                        break;
                    case 2:
                        viewHolder.itvType.setText(mContext.getString(R.string.ico_cloud));
                        viewHolder.itvType.setVisibility(VISIBLE);
                        break;
                    case 3:
                        viewHolder.itvType.setText(mContext.getString(R.string.ico_moon));
                        viewHolder.itvType.setVisibility(VISIBLE);
                        break;
                    default:
                        viewHolder.itvType.setVisibility(INVISIBLE);
                        break;
                }

                // The duration string is divided by 60 and shown with one decimal and an h suffix,
                // so 90 becomes 1.5h. When the value is zero or negative the text is still set but
                // hidden.
                double duration = Double.parseDouble(overtime.getDuration());
                String durationText = String.format("%.1f", duration / 60) + "h";
                viewHolder.tvOvertimeDuration.setText(durationText);
                if (duration > 0) {
                    viewHolder.tvOvertimeDuration.setVisibility(VISIBLE);
                } else {
                    viewHolder.tvOvertimeDuration.setVisibility(INVISIBLE);
                }
                if (item.containsKey("today")) {
                    viewHolder.tvOvertimeDuration.setTextColor(ContextCompat.getColor(mContext, R.color.gray_333));
                } else {
                    viewHolder.tvOvertimeDuration.setTextColor(ContextCompat.getColor(mContext, R.color.gray_333));
                }
            } else {
                // Every branch sets visibility explicitly, because a recycled view may still show
                // another cell's overtime.
                viewHolder.itvType.setVisibility(INVISIBLE);
                viewHolder.tvOvertimeDuration.setVisibility(INVISIBLE);
            }

            if (item.containsKey("timeoff")) {
                Timeoff timeoff = (Timeoff)item.get("timeoff");
                // Uses the same hours formatting as overtime, so 30 becomes 0.5h. The whole
                // time-off layout is toggled, not just its text.
                double duration = Double.parseDouble(timeoff.getDuration());
                String durationText = String.format("%.1f", duration / 60) + "h";
                viewHolder.tvTimeoffDuration.setText(durationText);

                viewHolder.timeoffLayout.setVisibility(VISIBLE);
            } else {
                viewHolder.timeoffLayout.setVisibility(INVISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            public LinearLayout layout;
            public TextView tvDay;
            public IconTextView itvType;
            public TextView tvOvertimeDuration;
            public LinearLayout timeoffLayout;
            public TextView tvTimeoffDuration;
        }
    }

    /**
     * month is 1-based. getActualMaximum returns the real length of the month in that year, so a
     * leap-year February gives 29.
     */
    public static int getDaysByYearMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // start from the first day so a shorter month does not roll over
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }

    public static int getDayOfWeekByDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and subtracting one maps it to 0
        // through 6, the column index in the grid.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
