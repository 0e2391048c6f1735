/*
 * Shows one month as a seven-column grid of day cells, Monday first, where each cell can carry
 * punch records, an order, period markers and a selection. The view forwards every call to its
 * adapter, whose calendarList of Bundles is the shared state. setYearMonth must run first because
 * it creates the cells; setData, markPeriod and selectDay then write keys into those Bundles. Days
 * from the neighbouring months only pad the first and last week and are drawn with a blank date.
 * getView reads each Bundle's keys to choose the background, date colour, markers and the small
 * punch rows.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.AdvpayPunch;
import com.vallelin.work.model.CAdvpayPunch;
import com.vallelin.work.model.Order;
import com.vallelin.work.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AadvpayPunchCalendarView extends GridViewForScrollView {
    /**
     * Created once in init and holds all calendar state; every public method below delegates to
     * it.
     */
    private PunchCalendarAdapter adapter;
    
    public AadvpayPunchCalendarView(Context context){
        super(context);
        init(context);
    }
    
    public AadvpayPunchCalendarView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    public AadvpayPunchCalendarView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Shared by all three constructors, so the grid is always seven columns wide and already has
     * its adapter before any setter can run.
     */
    private void init(Context context) {
        adapter = new PunchCalendarAdapter(context);
        setAdapter(adapter);
        setNumColumns(7);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
    
    /**
     * month is 1-based (1 = January). All cells are rebuilt, which drops the punches, order,
     * period marks and selection attached before, so setData and markPeriod must be called again
     * afterwards.
     */
    public void setYearMonth(int year, int month) {
        adapter.setYearMonth(year, month);
    }
    
    /**
     * Adds the punches to the adapter's day-keyed map, then re-attaches the map to the current
     * cells and refreshes the grid.
     */
    public void setData(List<CAdvpayPunch> punches) {
        adapter.setPunches(punches);
    }
    
    /**
     * Attaches the order to the cell whose formatted date equals the first ten characters of its
     * ctime and removes it from every other cell; a null order only clears them. No redraw is
     * requested here.
     */
    public void setData(Order order) {
        adapter.setOrder(order);
    }
    
    /**
     * Flags the cells whose formatted date equals startDay or endDay; a null or empty bound is
     * ignored. Earlier flags stay until setYearMonth rebuilds the cells, and no redraw is
     * requested here.
     */
    public void markPeriod(String startDay, String endDay) {
        adapter.markPeriod(startDay, endDay);
    }
    
    /**
     * Returns the adapter's live list rather than a copy, so changes to its Bundles appear on the
     * next redraw.
     */
    public ArrayList<Bundle> getCalendarList() {
        return adapter.getCalendarList();
    }
    
    /**
     * Returns the first cell flagged as today, which may be a padding cell of a neighbouring
     * month, or null when the list is empty or today is outside the grid.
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
    
    /**
     * position indexes calendarList, which starts with the leading previous-month cells. Clearing
     * every flag first keeps at most one cell selected, and a position outside the list throws
     * from get.
     */
    public void selectDay(int position) {
        for (Bundle bundle : adapter.getCalendarList()) {
            bundle.putBoolean("selected", false);
        }
        adapter.getCalendarList().get(position).putBoolean("selected", true);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return super.onTouchEvent(event);
    }
    
    /**
     * month is 1-based. DATE is set to 1 so that a current day such as the 31st cannot roll the
     * lenient Calendar into the next month before the maximum is read; February of a leap year
     * gives 29.
     */
    public static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DATE, 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }
    
    /**
     * month is 1-based; DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the result is 0 for
     * Sunday up to 6 for Saturday.
     */
    public static int weekday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month-1, day);
        return calendar.get(Calendar.DAY_OF_WEEK)-1;
    }
    
    /**
     * Builds and renders the cell Bundles. Keys used: year, month and day (month 1-based), this
     * (in the displayed month), today, selected, advpay_punch, orderInfo, periodStart and
     * periodEnd.
     */
    static class PunchCalendarAdapter extends BaseAdapter {
        private Context context;
        
        /**
         * Entries from every setPunches call are kept and only overwritten per day, so punches
         * loaded for an earlier month remain in the map.
         */
        private HashMap<String, CAdvpayPunch> punchMap = new HashMap<String, CAdvpayPunch>(); // key为天
        /**
         * Replaced wholesale only by rebuild; the other setters only add or remove keys in the
         * Bundles already there.
         */
        private ArrayList<Bundle> calendarList;
        
        // 通过setYearMonth，将当前显示的年月保存在实例变量中
        private int year;
        /**
         * month is 1-based, matching the static helpers of the outer view.
         */
        private int month;
        
        public PunchCalendarAdapter(Context context) {
            this.context = context;
            calendarList = new ArrayList<Bundle>();
        }
        
        public void setYearMonth(int year, int month) {
            this.year = year;
            this.month = month;
            rebuild();
        }
        
        /**
         * punches must not be null. Each punch's getDay() has to equal the string
         * DateTimeUtils.formatDate produces for a cell, or the punch is stored but never shown.
         */
        public void setPunches(List<CAdvpayPunch> punches) {
            for(int i = 0; i < punches.size(); i++){
                CAdvpayPunch punch = punches.get(i);
                punchMap.put(punch.getDay(), punch);
            }
            applyPunches();
        }
        
        public void setOrder(Order order) {
            for (int i = 0; i < calendarList.size(); i++) {
                Bundle bundle = calendarList.get(i);
                // Removed first so an order set earlier disappears from cells that no longer
                // match.
                bundle.remove("orderInfo");
                String day = DateTimeUtils.formatDate(bundle.getInt("year"), bundle.getInt("month"), bundle.getInt("day"));
                // getCtime needs at least ten characters or substring throws; only those first ten
                // are compared with the cell's formatted date.
                if (order != null && TextUtils.equals(day, order.getCtime().substring(0, 10))) {
                    bundle.putSerializable("orderInfo", order);
                    calendarList.set(i, bundle);
                }
            }
        }
        
        public void markPeriod(String startDay, String endDay) {
            for (int i = 0; i < calendarList.size(); i++) {
                Bundle bundle = calendarList.get(i);
                String day = DateTimeUtils.formatDate(bundle.getInt("year"), bundle.getInt("month"), bundle.getInt("day"));

                if (!TextUtils.isEmpty(startDay) && TextUtils.equals(day, startDay)) {
                    // Stored as a Serializable Boolean; getView reads it back with getBoolean,
                    // which gives false when the key is absent.
                    bundle.putSerializable("periodStart", true);
                    calendarList.set(i, bundle);
                }
                
                if (!TextUtils.isEmpty(endDay) && TextUtils.equals(day, endDay)) {
                    bundle.putSerializable("periodEnd", true);
                    calendarList.set(i, bundle);
                }
            }
        }
        
        public ArrayList<Bundle> getCalendarList() {
            return calendarList;
        }
        
        /**
         * Fills whole weeks from Monday: leading days of the previous month, every day of this
         * month, then trailing days of the next month up to Sunday, and finally notifies the grid.
         */
        private void rebuild() {
            calendarList.clear();
            Calendar todayCal = Calendar.getInstance();
            int todayYear = todayCal.get(Calendar.YEAR);
            int todayMonth = todayCal.get(Calendar.MONTH) + 1; // 0 based
            int todayDay = todayCal.get(Calendar.DAY_OF_MONTH);
            
            // previous days (blank if 1st day of week)
            int prevMonthYear = year;
            int prevMonth;
            // January's previous month is December of the year before.
            if (month == 1) {
                prevMonth = 12;
                prevMonthYear -= 1;
            } else prevMonth = month - 1;
            int prevMonthDays = daysInMonth(prevMonthYear, prevMonth);
            int firstDayWeek = weekday(year, month, 1); // 0 based
            if (firstDayWeek == 0) firstDayWeek = 7;
            // Counts back firstDayWeek-1 days ending at prevMonthDays. Example: a month starting
            // on Wednesday gives 3, so firstDay = prevMonthDays-1 and two cells (Monday, Tuesday)
            // are added. A Sunday start becomes 7 and adds six; a Monday start gives
            // prevMonthDays+1, so the loop adds none.
            int firstDay = prevMonthDays - (firstDayWeek-1 - 1);
            
            for (int day = firstDay; day <= prevMonthDays; day++) {
                Bundle bundle = new Bundle();
                bundle.putInt("year", prevMonthYear);
                bundle.putInt("month", prevMonth);
                bundle.putInt("day", day);
                if (prevMonthYear == todayYear && prevMonth == todayMonth && day == todayDay) {
                    bundle.putBoolean("today", true);
                }
                calendarList.add(bundle);
            }
            
            // current month days
            int monthDays = daysInMonth(year, month);
            for (int day = 1; day <= monthDays; day++) {
                Bundle bundle = new Bundle();
                bundle.putInt("year", year);
                bundle.putInt("month", month);
                bundle.putInt("day", day);
                // Only current-month cells carry this; getView needs it to show the day number and
                // the coloured backgrounds.
                bundle.putBoolean("this", true);
                if (year == todayYear && month == todayMonth && day == todayDay) {
                    bundle.putBoolean("today", true);
                }
                calendarList.add(bundle);
            }
            
            // next days (blank if integeral last day of week)
            int nextMonthYear = year;
            int nextMonth;
            // December's next month is January of the following year.
            if (month == 12) {
                nextMonth = 1;
                nextMonthYear += 1;
            } else nextMonth = month + 1;
            int lastDayWeek = weekday(year, month, monthDays); // 0-based
            // A month ending on Sunday (0) already fills its last row. Otherwise 7-lastDayWeek
            // days are added; for example, a Friday end (5) adds the 1st and 2nd.
            if (lastDayWeek > 0) {
                for (int day = 1; day <= 7 - lastDayWeek; day++) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("year", nextMonthYear);
                    bundle.putInt("month", nextMonth);
                    bundle.putInt("day", day);
                    if (nextMonthYear == todayYear && nextMonth == todayMonth && day == todayDay) {
                        bundle.putBoolean("today", true);
                    }
                    calendarList.add(bundle);
                }
            }
            
            notifyDataSetChanged();
        }
        
        /**
         * Clears the punch key on every cell and re-attaches the map entry whose key equals the
         * cell's formatted date, so padding cells of neighbouring months also get punches when the
         * map holds them.
         */
        private void applyPunches() {
            Calendar c = Calendar.getInstance();
            for (int position = 0; position < calendarList.size(); position++) {
                Bundle bundle = calendarList.get(position);
                bundle.remove("advpay_punch");
                String day = DateTimeUtils.formatDate(bundle.getInt("year"), bundle.getInt("month"), bundle.getInt("day"));
                CAdvpayPunch p = punchMap.get(day);
                if(p != null){
                    bundle.putSerializable("advpay_punch", p);
                    calendarList.set(position, bundle);
                }
            }
            
            notifyDataSetChanged();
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
        
        /**
         * Recycled views keep whatever the previous cell set, so every background, text, colour,
         * visibility and child row is set or reset below for each position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PunchCellHolder holder;
            if (convertView == null) {
                holder = new PunchCellHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advpay_punch_calendar, parent, false);
                
                holder.itemLayout = convertView.findViewById(R.id.item_calendar);
                holder.payView = convertView.findViewById(R.id.pay);
                holder.salaryView = convertView.findViewById(R.id.salary);
                holder.fillView = convertView.findViewById(R.id.fill);
                holder.chooseView = convertView.findViewById(R.id.choose);
                holder.dateView = convertView.findViewById(R.id.date);
                holder.punchListLayout = convertView.findViewById(R.id.layout_punch_list);
                holder.periodStartView = convertView.findViewById(R.id.period_start);
                holder.periodEndView = convertView.findViewById(R.id.period_end);
                convertView.setTag(holder);
            } else {
                holder = (PunchCellHolder) convertView.getTag();
            }
            
            Bundle data = calendarList.get(position);
            CAdvpayPunch punch = (CAdvpayPunch) data.getSerializable("advpay_punch");
            Order order = (Order) data.getSerializable("orderInfo");
            // Missing keys give null or false, so a cell without punch, order or selection falls
            // through to the plain branch below.
            boolean selected = data.getBoolean("selected");
            
            // set item layout background
            if (data.containsKey("this") && data.containsKey("today")) {
                // Priority is today in the displayed month, then a punch with data, then an order,
                // else plain; selected swaps each choice for its bold variant.
                holder.itemLayout.setBackgroundResource(selected ? R.drawable.layer_blue_bgmain_bold : R.drawable.shape_main_radius);
            } else if (data.containsKey("this") && punch != null && punch.hasData()) {
                holder.itemLayout.setBackgroundResource(selected ? R.drawable.layer_blue_bgtiny_bold : R.drawable.shape_tiny_blue_radius);
            } else if (data.containsKey("this") && order != null) {
                holder.itemLayout.setBackgroundResource(selected ? R.drawable.layer_blue_bgtiny_bold : R.drawable.shape_tiny_blue_radius);
            } else {
                holder.itemLayout.setBackgroundResource(selected ? R.drawable.layer_blue_bold : R.color.white);
            }
            
            // set date
            if (data.containsKey("this")) {
                holder.dateView.setText(String.valueOf(data.getInt("day")));
            } else {
                // Cells outside the displayed month show no number, although their Bundles still
                // hold their own day.
                holder.dateView.setText("");
            }
            // set date textColor
            if (data.containsKey("today")) {
                holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.main2));
            }
            
            // set period
            holder.periodStartView.setVisibility(View.GONE);
            holder.periodEndView.setVisibility(View.GONE);
            // Both markers were hidden just above, so only flags set by markPeriod on this Bundle
            // make them visible.
            if (data.getBoolean("periodStart")) {
                holder.periodStartView.setVisibility(View.VISIBLE);
            }
            if (data.getBoolean("periodEnd")) {
                holder.periodEndView.setVisibility(View.VISIBLE);
            }
            
            // set punch type layout
            holder.payView.setVisibility(View.GONE);
            holder.salaryView.setVisibility(View.GONE);
            holder.fillView.setVisibility(View.GONE);
            holder.chooseView.setVisibility(View.GONE);
            // Removes rows added for whatever cell this view showed before; the order row is then
            // added ahead of any punch rows.
            holder.punchListLayout.removeAllViews();
            if (order != null) {
                addOrderView(holder.punchListLayout, order);
            }
            // getPays, getSalarys, getFills and getPunches must return non-null lists; each
            // indicator shows only when its list is not empty, and isValid controls the choose
            // icon.
            if (punch != null) {
                if (punch.getPays().size() > 0) {
                    holder.payView.setVisibility(View.VISIBLE);
                }
                if (punch.getSalarys().size() > 0) {
                    holder.salaryView.setVisibility(View.VISIBLE);
                }
                if (punch.getFills().size() > 0) {
                    holder.fillView.setVisibility(View.VISIBLE);
                }
                if (punch.isValid()) {
                    holder.chooseView.setVisibility(View.VISIBLE);
                }
                if (punch.getPunches().size() > 0) {
                    addPunchViews(holder.punchListLayout, punch.getPunches());
                }
            }
            
            return convertView;
        }
        
        /**
         * Inflated with a null root, so the row's own root layout params are dropped and the
         * LinearLayout's defaults apply. Characters 11 to 15 of ctime are shown as the time, so
         * ctime needs at least 16 characters.
         */
        @SuppressLint("InflateParams")
        private void addOrderView(LinearLayout layout, Order order) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_calendar_punch, null);
            TextView typeView = view.findViewById(R.id.type);
            TextView timeView = view.findViewById(R.id.time);
            typeView.setText(context.getString(R.string.punch_order));
            typeView.setBackgroundResource(R.drawable.shape_main_little);
            timeView.setText(order.getCtime().substring(11, 16));
            layout.addView(view);
        }
        
        /**
         * Adds a row for each of at most the first two punches. Type 1 gets the on_punch2 label on
         * green, type 2 the off_punch2 label on blue, and any other type keeps the row's inflated
         * default label.
         */
        @SuppressLint("InflateParams")
        private void addPunchViews(LinearLayout layout, List<AdvpayPunch> punches) {
            // 每个格子最多显示两条打卡记录
            int punchListSize = Math.min(2, punches.size());
            for (int i = 0; i < punchListSize; i++) {
                AdvpayPunch punch = punches.get(i);
                View view = LayoutInflater.from(context).inflate(R.layout.item_calendar_punch, null);
                TextView typeView = view.findViewById(R.id.type);
                TextView timeView = view.findViewById(R.id.time);
                if (punch.getType() == 1) {
                    typeView.setText(context.getString(R.string.on_punch2));
                    typeView.setBackgroundResource(R.drawable.shape_green_little);
                } else if (punch.getType() == 2) {
                    typeView.setText(context.getString(R.string.off_punch2));
                    typeView.setBackgroundResource(R.drawable.shape_blue_little);
                }
                // Shows characters 11 to 15 of the punch's ctime; a shorter ctime throws.
                timeView.setText(punch.getCtime().substring(11, 16));
                layout.addView(view);
            }
        }
        
        /**
         * Caches a cell's child views on its tag so recycled views skip findViewById.
         */
        private static class PunchCellHolder {
            public RelativeLayout itemLayout;
            public TextView payView;
            public TextView salaryView;
            public TextView fillView;
            public IconTextView chooseView;
            public TextView dateView;
            public LinearLayout punchListLayout;
            public View periodStartView;
            public View periodEndView;
        }
    }
    
}
