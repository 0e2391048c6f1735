/*
 * Gathers one calendar response: the overtime, time-off and holiday lists, a period label, and the
 * month's overtime pay and overtime time, both kept as strings.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OvertimeCalendarRet {

    private int ret;
    private List<Overtime> overtimeList;
    private List<Timeoff> timeoffList;
    private List<Holiday> holidayList;
    private String period; //统计周期
    /**
     * Kept as text, so no rounding or number formatting happens in this class.
     */
    private String monthOvertimePay;
    private String monthOvertimeTime;

    public int getRet() {
        return ret;
    }

    /**
     * Each list getter stores a new empty list on the first read when the field is null. The
     * returned list is the one held here, so anything added to it is still there on later calls.
     */
    public List<Overtime> getOvertimeList() {
        if (overtimeList == null) {
            overtimeList = new ArrayList<>();
        }
        return overtimeList;
    }

    public List<Timeoff> getTimeoffList() {
        if (timeoffList == null) {
            timeoffList = new ArrayList<>();
        }
        return timeoffList;
    }

    public List<Holiday> getHolidayList() {
        if (holidayList == null) {
            holidayList = new ArrayList<>();
        }
        return holidayList;
    }

    public String getPeriod() {
        return period;
    }

    public String getMonthOvertimePay() {
        return monthOvertimePay;
    }

    public String getMonthOvertimeTime() {
        return monthOvertimeTime;
    }
}
