/*
 * Shows one month as a seven-column, Monday-first grid of six rows, with an attendance text under
 * the day number wherever one exists. The view delegates to its adapter. setYearMonth builds the
 * day Bundles in calendarList and must run before setData, which parses each attendance's day and
 * attaches the attendance to the matching Bundle. getView then draws each Bundle: days of other
 * months keep their numbers but are grey, and today gets the main background.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.os.Bundle;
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
import com.vallelin.work.model.OrderAttendance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AttendanceCalendarView extends GridView {
    /**
     * Owns the month and attendance state; all public methods forward to it.
     */
    private AttendanceCalendarAdapter adapter;
    
    public AttendanceCalendarView(Context context){
        super(context);
        init(context);
    }
    
    public AttendanceCalendarView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    public AttendanceCalendarView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        adapter = new AttendanceCalendarAdapter(context);
        setAdapter(adapter);
        setNumColumns(7);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
    
    /**
     * month is 1-based. All cells are replaced, so attendances must be set again afterwards to
     * show.
     */
    public void setYearMonth(int year, int month) {
        adapter.setYearMonth(year, month);
    }
    
    /**
     * The list is kept by reference and matched against the current cells. A null list raises an
     * exception that is caught inside, and the grid is then not refreshed.
     */
    public void setData(List<OrderAttendance> attendances) {
        adapter.setAttendances(attendances);
    }
    
    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<Bundle> getCalendarList() {
        return adapter.getCalendarList();
    }
    
    /**
     * Returns the first cell flagged as today, which can be a padding cell of a neighbouring
     * month, or null when the list is empty or today is not in the grid.
     */
    public Bundle getTodayData() {
        ArrayList<Bundle> list = getCalendarList();
        if(list == null || list.size() == 0){
            return null;
        }
        Bundle tmpBundle = null;
        for(Bundle bundle : list){
            if(bundle != null && bundle.containsKey("today")){
                tmpBundle = bundle;
                break;
            }
        }
        return tmpBundle;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return super.onTouchEvent(event);
    }
    
    /**
     * month is 1-based. DATE is set to 1 so the lenient Calendar cannot roll a current day like
     * the 31st into the next month before the maximum is read.
     */
    public static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DATE, 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }
    
    /**
     * month is 1-based; returns 0 for Sunday through 6 for Saturday.
     */
    public static int weekday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month-1, day);
        return calendar.get(Calendar.DAY_OF_WEEK)-1;
    }
    
    /**
     * Keys per cell: year, month, day, this (in the displayed month), today and attendance.
     */
    static class AttendanceCalendarAdapter extends BaseAdapter {
        private Context context;
        
        /**
         * Read only by applyAttendances.
         */
        private List<OrderAttendance> attendances;
        private ArrayList<Bundle> calendarList;
        
        private int year;
        private int month;
        
        public AttendanceCalendarAdapter(Context context) {
            this.context = context;
            calendarList = new ArrayList<Bundle>();
        }
        
        public void setYearMonth(int year, int month) {
            this.year = year;
            this.month = month;
            rebuild();
        }
        
        public void setAttendances(List<OrderAttendance> attendances) {
            this.attendances = attendances;
            applyAttendances();
        }
        
        public ArrayList<Bundle> getCalendarList() {
            return calendarList;
        }
        
        /**
         * Always builds 42 cells: 1 to 7 leading days, the whole month, and 0 to 7 trailing days
         * reaching Sunday, plus one more week when that leaves 35.
         */
        private void rebuild() {
            calendarList.clear();

            Calendar todayCal = Calendar.getInstance();
            int todayYear = todayCal.get(Calendar.YEAR);
            int todayMonth = todayCal.get(Calendar.MONTH) + 1; // 0 based
            int todayDay = todayCal.get(Calendar.DAY_OF_MONTH);
            
            int beforeMonthYear = year;
            int beforeMonth;
            if (month == 1) {
                beforeMonth = 12;
                beforeMonthYear -= 1;
            } else {
                beforeMonth = month - 1;
            }
            int beforeMonthDays = daysInMonth(beforeMonthYear, beforeMonth);
            int monthDays = daysInMonth(year, month);
            
            // previous days (a full week if the month starts on Monday)
            int weekday = weekday(year, month, 1);
            if(weekday == 0){
                weekday = 7;
            }
            // A Monday start (1) would give no leading days, so it is raised to 7 and a whole
            // previous week is shown; a Sunday start (7) gives 6.
            int beforeCount = weekday - 1;
            if(beforeCount == 0){
                beforeCount = 7;
            }
            // Example: a 31-day previous month and a beforeCount of 3 give startDay 29, so the
            // 29th, 30th and 31st are added.
            int startDay = beforeMonthDays - beforeCount + 1;
            for (int day = startDay; day <= beforeMonthDays; day++) { // 开始
                Bundle bundle = new Bundle();
                bundle.putInt("year", beforeMonthYear);
                bundle.putInt("month", beforeMonth);
                bundle.putInt("day", day);
                if (beforeMonthYear == todayYear && beforeMonth == todayMonth && day == todayDay) {
                    bundle.putBoolean("today", true);
                }
                calendarList.add(bundle);
            }
            
            // current month days
            for (int day = 1; day <= monthDays; day++) {
                Bundle bundle = new Bundle();
                bundle.putInt("year", year);
                bundle.putInt("month", month);
                bundle.putInt("day", day);
                bundle.putBoolean("this", true);
                if (year == todayYear && month == todayMonth && day == todayDay) {
                    bundle.putBoolean("today", true);
                }
                calendarList.add(bundle);
            }
            
            // next days
            int afterMonthYear = year;
            int afterMonth;
            if (month == 12) {
                afterMonth = 1;
                afterMonthYear += 1;
            } else {
                afterMonth = month + 1;
            }
            int lastDayWeek = weekday(year, month, monthDays); // 0-based
            // Unlike the leading loop, a Sunday end (0) adds a full week, days 1 to 7 of the next
            // month; a Thursday end (4) adds days 1 to 3.
            for (int day = 1; day <= 7 - lastDayWeek; day++) {
                Bundle bundle = new Bundle();
                bundle.putInt("year", afterMonthYear);
                bundle.putInt("month", afterMonth);
                bundle.putInt("day", day);
                if (afterMonthYear == todayYear && afterMonth == todayMonth && day == todayDay) {
                    bundle.putBoolean("today", true);
                }
                calendarList.add(bundle);
            }
            
            // 补充日期使之有6排
            if (calendarList.size() < 42) {
                final int start = 8 - lastDayWeek;
                final int end = 15 - lastDayWeek;
                for (int day = start; day < end; day++) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("year", afterMonthYear);
                    bundle.putInt("month", afterMonth);
                    bundle.putInt("day", day);
                    if (afterMonthYear == todayYear && afterMonth == todayMonth && day == todayDay) {
                        bundle.putBoolean("today", true);
                    }
                    calendarList.add(bundle);
                }
            }
            
            notifyDataSetChanged();
        }
        
        /**
         * Compares every cell with every attendance and reparses each day once per cell; when
         * several attendances fall on one day, the last in the list wins. Any exception, such as a
         * day not in yyyy-MM-dd form, stops the pass where it is, skips the refresh and is only
         * printed.
         */
        private void applyAttendances() {
            Calendar c = Calendar.getInstance();
            try {
                for (int position = 0; position < calendarList.size(); position++) {
                    Bundle bundle = calendarList.get(position);
                    // Removed first so attendances from an earlier call do not stay on cells that
                    // no longer match.
                    bundle.remove("attendance");
                    for (int i = 0; i < attendances.size(); i++) {
                        OrderAttendance attendance = attendances.get(i);
                        c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(attendance.getDay()));
                        int attendYear = c.get(Calendar.YEAR);
                        int attendMonth = c.get(Calendar.MONTH) + 1; // 0 based
                        int attendDay = c.get(Calendar.DAY_OF_MONTH);
                        
                        if (attendYear == bundle.getInt("year") && attendMonth == bundle.getInt("month")
                            && attendDay == bundle.getInt("day")) {
                            bundle.putSerializable("attendance", attendance);
                            calendarList.set(position, bundle);
                        }
                    }
                }
                
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public int getCount() {
            return calendarList.size();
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
            // Recycled views get their background, text, colour and attendance visibility set
            // again below.
            AttendanceCellHolder holder;
            if (convertView == null) {
                holder = new AttendanceCellHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attendance_calendar, parent, false);
                
                holder.itemLayout = convertView.findViewById(R.id.item_calendar);
                holder.dateView = convertView.findViewById(R.id.date);
                holder.attendanceView = convertView.findViewById(R.id.attendance);
                convertView.setTag(holder);
            } else {
                holder = (AttendanceCellHolder) convertView.getTag();
            }
            
            Bundle data = calendarList.get(position);
            // Positions 6, 13, 20 and so on form the rightmost column, which gets a different
            // bottom-border drawable from the others.
            boolean lastDay = position % 7 == 6;
            
            // set item layout background
            if (data.containsKey("today")) {
                holder.itemLayout.setBackgroundResource(R.color.main);
            } else {
                holder.itemLayout.setBackgroundResource(lastDay ? R.drawable.layer_bottom : R.drawable.layer_bottom_right);
            }
            
            // set date
            holder.dateView.setText(String.valueOf(data.getInt("day")));
            // set date textColor
            if (data.containsKey("today")) {
                // Today's number uses the same colour as other days of the displayed month; only
                // days of neighbouring months are grey.
                holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
            } else if (data.containsKey("this")) {
                holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
            } else {
                holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            }
            
            // set attendance textview
            if (data.containsKey("attendance")) {
                OrderAttendance attendance = (OrderAttendance) data.getSerializable("attendance");
                // A key that is present but holds null hides the text view.
                if (attendance != null) {
                    holder.attendanceView.setText(attendance.getContent());
                    holder.attendanceView.setVisibility(View.VISIBLE);
                } else {
                    holder.attendanceView.setText(context.getString(R.string.attendance));
                    holder.attendanceView.setVisibility(View.GONE);
                }
            } else {
                holder.attendanceView.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        /**
         * Caches a cell's child views on its tag.
         */
        private static class AttendanceCellHolder {
            public LinearLayout itemLayout;
            public TextView dateView;
            public TextView attendanceView;
        }
    }
    
}
