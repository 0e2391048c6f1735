/*
 * A seven-column GridView month calendar. Its adapter builds one HashMap per cell holding string
 * year, month and day, plus the flags this (a day of the shown month) and today. It then attaches
 * overtime, time-off and holiday records to cells whose month and day match. setYearMonth must run
 * before setRecords, because attachRecords walks the cells that buildDays produced. A later
 * setYearMonth rebuilds the cells and drops attached records until setRecords is called again.
 * getView chooses each cell's background, text colors, worktype icon and durations from these
 * keys, with rows starting on Sunday.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.vallelin.work.model.Holiday;
import com.vallelin.work.model.Overtime;
import com.vallelin.work.model.Timeoff;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class OvertimeCalendarView extends GridView {

    private CalendarAdapter adapter;

    public OvertimeCalendarView(Context context) {
        super(context);
        initAdapter(context);
    }

    public OvertimeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
    }

    public OvertimeCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdapter(context);
    }

    private void initAdapter(Context context) {
        adapter = new CalendarAdapter(context);
        setAdapter(adapter);
        // With seven columns, position % 7 is the weekday, 0 being Sunday, matching getWeekday and
        // the weekend shading in getView.
        setNumColumns(7);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setYearMonth(int year, int month) {
        adapter.setYearMonth(year, month);
    }

    public void setRecords(List<Overtime> overtimes, List<Timeoff> timeoffs, List<Holiday> holidays) {
        adapter.setRecords(overtimes, timeoffs, holidays);
    }

    /**
     * Returns the adapter's live list, not a copy.
     */
    public ArrayList<HashMap<String, Object>> getCalendarList() {
        return adapter.getDays();
    }

    /**
     * The key must be "yyyy-MM-dd" with zero-padded month and day, the form clearRecord builds for
     * each cell.
     */
    public void clearRecord(String key) {
        adapter.clearRecord(key);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    static class CalendarAdapter extends BaseAdapter {

        private Context context;
        private int year, month;
        private List<Overtime> overtimes;
        private List<Timeoff> timeoffs;
        private List<Holiday> holidays;
        /**
         * One map per grid cell in display order. Year, month and day are stored as strings and
         * parsed wherever they are compared.
         */
        private ArrayList<HashMap<String, Object>> days;

        public CalendarAdapter(Context context) {
            super();
            this.context = context;
            days = new ArrayList<>();
        }

        public void setYearMonth(int year, int month) {
            this.year = year;
            this.month = month;
            buildDays();
        }

        public void setRecords(List<Overtime> overtimes, List<Timeoff> timeoffs, List<Holiday> holidays) {
            this.overtimes = overtimes;
            this.timeoffs = timeoffs;
            this.holidays = holidays;
            attachRecords();
        }

        public ArrayList<HashMap<String, Object>> getDays() {
            return days;
        }

        private void buildDays() {
            // Clearing the list also discards every attached record.
            days.clear();

            int todayYear, todayMonth, todayDay;
            Calendar c = Calendar.getInstance();
            todayYear = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based; adding 1 matches the one-based month used everywhere
            // else here.
            todayMonth = c.get(Calendar.MONTH) + 1;
            todayDay = c.get(Calendar.DAY_OF_MONTH);

            int lastDays, lastYear, lastMonth;
            // January's previous month wraps to December of the year before.
            if (month == 1) {
                lastYear = year - 1;
                lastMonth = 12;
            } else {
                lastYear = year;
                lastMonth = month - 1;
            }
            lastDays = getDaysInMonth(lastYear, lastMonth);

            int daysInMonth = getDaysInMonth(year, month);
            // nowWeek is the number of leading cells. A month starting on Wednesday gives 3, so
            // the previous month's last three days fill Sunday to Tuesday.
            int nowWeek = getWeekday(year, month, 1);
            // A month starting on Sunday still gets a full leading row. After a 30-day month, that
            // row holds days 24–30.
            if (nowWeek == 0) {
                for (int i = lastDays - 7 + 1; i <= lastDays; i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("year", String.valueOf(lastYear));
                    map.put("month", String.valueOf(lastMonth));
                    map.put("day", String.valueOf(i));
                    if (lastYear == todayYear && lastMonth == todayMonth && i == todayDay) {
                        map.put("today", true);
                    }
                    days.add(map);
                }
            } else {
                for (int i = lastDays - nowWeek + 1; i <= lastDays; i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("year", String.valueOf(lastYear));
                    map.put("month", String.valueOf(lastMonth));
                    map.put("day", String.valueOf(i));
                    if (lastYear == todayYear && lastMonth == todayMonth && i == todayDay) {
                        map.put("today", true);
                    }
                    days.add(map);
                }
            }

            // Only cells of the shown month get the this flag, which getView uses for the darker
            // day color.
            for (int i = 1; i <= daysInMonth; i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("year", String.valueOf(year));
                map.put("month", String.valueOf(month));
                map.put("day", String.valueOf(i));
                map.put("this", true);
                if (year == todayYear && month == todayMonth && i == todayDay) {
                    map.put("today", true);
                }
                days.add(map);
            }

            int nextYear, nextMonth;
            if (month == 12) {
                nextYear = year + 1;
                nextMonth = 1;
            } else {
                nextYear = year;
                nextMonth = month + 1;
            }
            // Weekday of the month's last day, 0 to 6. It sizes the trailing row and the padding
            // row below.
            int lastWeek = getWeekday(year, month, daysInMonth);
            // A month ending on Saturday gets a whole extra row, days 1–7. Otherwise the current
            // row is completed with 6 - lastWeek days; ending on Thursday (4) adds days 1–2.
            if (lastWeek == 6) {
                for (int i = 1; i <= 7; i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("year", String.valueOf(nextYear));
                    map.put("month", String.valueOf(nextMonth));
                    map.put("day", String.valueOf(i));
                    if (nextYear == todayYear && nextMonth == todayMonth && i == todayDay) {
                        map.put("today", true);
                    }
                    days.add(map);
                }
            } else {
                for (int i = 1; i <= 7 - (lastWeek + 1); i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("year", String.valueOf(nextYear));
                    map.put("month", String.valueOf(nextMonth));
                    map.put("day", String.valueOf(i));
                    if (nextYear == todayYear && nextMonth == todayMonth && i == todayDay) {
                        map.put("today", true);
                    }
                    days.add(map);
                }
            }

            // Adds at most one more row toward 42 cells. It continues next month's numbering from
            // 7 - lastWeek: after a Thursday end, days 1–2 exist, and 7-4 = 3 up to 14-4 = 10
            // exclusive adds days 3–9.
            if (days.size() < 42) {
                for (int i = 7 - lastWeek; i < 14 - lastWeek; i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("year", String.valueOf(nextYear));
                    map.put("month", String.valueOf(nextMonth));
                    map.put("day", String.valueOf(i));
                    if (nextYear == todayYear && nextMonth == todayMonth && i == todayDay) {
                        map.put("today", true);
                    }
                    days.add(map);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Checks every record against every cell and compares month and day only, so
         * neighbouring-month cells can match too. Any exception, such as a parse failure or a null
         * list, ends the pass early and skips notifyDataSetChanged. Maps already updated keep
         * their records.
         */
        private void attachRecords() {
            Calendar c = Calendar.getInstance();
            try {
                for (int calIndex = 0; calIndex < days.size(); calIndex++) {
                    HashMap<String, Object> map = days.get(calIndex);
                    for (int recIndex = 0; recIndex < overtimes.size(); recIndex++) {
                        Overtime overtime = overtimes.get(recIndex);
                        String workday = overtime.getWorkday();
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        java.util.Date date = format.parse(workday);
                        c.setTime(date);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        int month = c.get(Calendar.MONTH) + 1;
                        String curMonth = (String) map.get("month");
                        String curDay = (String) map.get("day");
                        assert curMonth != null;
                        assert curDay != null;
                        if (month == Integer.parseInt(curMonth) && day == Integer.parseInt(curDay)) {
                            // A later matching overtime replaces an earlier one, so each cell
                            // holds at most one, the last in list order.
                            map.put("overtime", overtime);
                            days.set(calIndex, map);
                        }
                    }

                    for (int recIndex = 0; recIndex < timeoffs.size(); recIndex++) {
                        Timeoff timeoff = timeoffs.get(recIndex);
                        String workday = timeoff.getWorkday();
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        java.util.Date date = format.parse(workday);
                        c.setTime(date);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        int month = c.get(Calendar.MONTH) + 1;
                        String curMonth = (String) map.get("month");
                        String curDay = (String) map.get("day");
                        assert curMonth != null;
                        assert curDay != null;
                        if (month == Integer.parseInt(curMonth) && day == Integer.parseInt(curDay)) {
                            // As with overtime, the last matching time-off in list order wins.
                            map.put("timeoff", timeoff);
                            days.set(calIndex, map);
                        }
                    }

                    for (int recIndex = 0; recIndex < holidays.size(); recIndex++) {
                        Holiday holiday = holidays.get(recIndex);
                        // Holiday month and day are numeric strings compared directly, with no
                        // date parsing.
                        int holidayMonth = Integer.parseInt(holiday.getMonth());
                        int holidayDay = Integer.parseInt(holiday.getDay());
                        String curMonth = (String) map.get("month");
                        String curDay = (String) map.get("day");
                        assert curMonth != null;
                        assert curDay != null;
                        if (holidayMonth == Integer.parseInt(curMonth) && holidayDay == Integer.parseInt(curDay)) {
                            map.put("holiday", holiday);
                            days.set(calIndex, map);
                        }
                    }
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike attachRecords, this matches the year as well. Zero-padding turns month "3" and
         * day "7" into "03" and "07". Holiday entries are kept; only overtime and time-off are
         * removed.
         */
        private void clearRecord(String key) {
            for (int i = 0; i < days.size(); i++) {
                HashMap<String, Object> map = days.get(i);
                String curMonth = (String) map.get("month");
                String curDay = (String) map.get("day");
                assert curMonth != null;
                assert curDay != null;
                String date = map.get("year") + "-" + String.format(Locale.CHINA, "%02d", Integer.parseInt(curMonth)) + "-" + String.format(Locale.CHINA, "%02d", Integer.parseInt(curDay));
                if (TextUtils.equals(date, key)) {
                    map.remove("overtime");
                    map.remove("timeoff");
                    days.set(i, map);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed through the adapter; cell data is read from days by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Recycled views reuse the holder's lookups. For that reason every branch below sets
            // each view's state, since a recycled cell still carries the previous cell's values.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar, parent, false);
                holder.dayLayout = (LinearLayout) view.findViewById(R.id.item_calendar);
                holder.dayNum = (TextView) view.findViewById(R.id.day_num);
                holder.type = (IconTextView) view.findViewById(R.id.type);
                holder.overtimeDuration = (TextView) view.findViewById(R.id.overtime_duration);
                holder.timeoffLayout = (LinearLayout) view.findViewById(R.id.timeoff_layout);
                holder.timeoffDuration = (TextView) view.findViewById(R.id.timeoff_duration);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> map = days.get(position);

            // Background precedence is today, then holiday, then weekend column, then plain. A
            // holiday of type 1 gets the blue variant; any other type gets the plain one.
            if (map.containsKey("today")) {
                holder.dayLayout.setBackgroundResource(R.color.main);
            } else if (map.containsKey("holiday")) {
                Holiday holiday = (Holiday) map.get("holiday");
                assert holiday != null;
                if (holiday.getType() == 1) {
                    holder.dayLayout.setBackgroundResource(R.drawable.layer_bottom_right_bgblue);
                } else {
                    holder.dayLayout.setBackgroundResource(R.drawable.layer_bottom_right);
                }
            } else if (position % 7 == 0 || position % 7 == 6) {
                holder.dayLayout.setBackgroundResource(R.drawable.layer_bottom_right_bgmain);
            } else {
                holder.dayLayout.setBackgroundResource(R.drawable.layer_bottom_right);
            }
            holder.dayNum.setText((String) map.get("day"));
            // Today and current-month days use the dark color; days from neighbouring months use
            // the lighter one.
            if (map.containsKey("today")) {
                holder.dayNum.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
            } else {
                if (map.containsKey("this")) {
                    holder.dayNum.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                } else {
                    holder.dayNum.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                }
            }

            if (map.containsKey("overtime")) {
                Overtime overtime = (Overtime) map.get("overtime");
                assert overtime != null;
                // Worktypes 1 to 3 each pick an icon string; any other value hides the icon.
                switch (overtime.getWorktype()) {
                    case 1:
                        holder.type.setText(context.getString(R.string.ico_sun));
                        holder.type.setVisibility(VISIBLE);
                        break;
                    case 2:
                        holder.type.setText(context.getString(R.string.ico_cloud));
                        holder.type.setVisibility(VISIBLE);
                        break;
                    case 3:
                        holder.type.setText(context.getString(R.string.ico_moon));
                        holder.type.setVisibility(VISIBLE);
                        break;
                    default:
                        holder.type.setVisibility(INVISIBLE);
                        break;
                }
                // The duration text is parsed as a number and divided by 60 before the "h" suffix,
                // so "90" shows 1.5h. A value of zero or less keeps the text but hides it.
                double duration = Double.parseDouble(overtime.getDuration());
                String durationStr = String.format(Locale.CHINA, "%.1f", duration / 60.0) + "h";
                holder.overtimeDuration.setText(durationStr);
                if (duration > 0) {
                    holder.overtimeDuration.setVisibility(VISIBLE);
                } else {
                    holder.overtimeDuration.setVisibility(INVISIBLE);
                }
                if (map.containsKey("today")) {
                    holder.overtimeDuration.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                } else {
                    holder.overtimeDuration.setTextColor(ContextCompat.getColor(context, R.color.gray_666));
                }
            } else {
                holder.type.setVisibility(INVISIBLE);
                holder.overtimeDuration.setVisibility(INVISIBLE);
            }
            if (map.containsKey("timeoff")) {
                Timeoff timeoff = (Timeoff) map.get("timeoff");
                assert timeoff != null;
                double duration = Double.parseDouble(timeoff.getDuration());
                String durationStr = String.format(Locale.CHINA, "%.1f", duration / 60.0) + "h";
                holder.timeoffDuration.setText(durationStr);
                // Time-off shows whenever a record is attached, including a zero duration.
                holder.timeoffLayout.setVisibility(VISIBLE);
            } else {
                holder.timeoffLayout.setVisibility(INVISIBLE);
            }
            return view;
        }

        private static class ViewHolder {
            public LinearLayout dayLayout;
            public TextView dayNum;
            public IconTextView type;
            public TextView overtimeDuration;
            public LinearLayout timeoffLayout;
            public TextView timeoffDuration;
        }
    }

    /**
     * 获取指定月份中的天数
     *
     * @param year  年
     * @param month 月
     * @return 天数
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        // Setting the day to 1 keeps the current day-of-month, such as 31, from pushing a short
        // month like February into the next one when the fields are resolved.
        cal.set(Calendar.DATE, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 根据日期获取星期，星期天为0，星期一为1...
     *
     * @param year  年
     * @param month 月（从1开始）
     * @param day   日
     * @return 星期
     */
    public static int getWeekday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0–6 with Sunday
        // as 0.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
