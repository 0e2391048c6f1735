/*
 * Holds one clock-in or clock-out of a weekly-pay order: day, type, punch time, address, state and
 * reason. equals compares all six fields, and TextUtils.equals treats two null strings as equal.
 * hashCode uses day only.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 周薪订单的一次打卡
 */
public class WeekpayPunch {

    private String day;
    private int type; //1=上班 2=下班
    private String punchTime;
    private String address;
    private int state;
    private String reason;

    public String getDay() {
        return day;
    }

    public int getType() {
        return type;
    }

    public String getPunchTime() {
        return punchTime;
    }

    public String getAddress() {
        return address;
    }

    public int getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WeekpayPunch weekpayPunch = (WeekpayPunch) o;
        return TextUtils.equals(day, weekpayPunch.day) &&
                type == weekpayPunch.type &&
                TextUtils.equals(punchTime, weekpayPunch.punchTime) &&
                TextUtils.equals(address, weekpayPunch.address) &&
                state == weekpayPunch.state &&
                TextUtils.equals(reason, weekpayPunch.reason);
    }

    @Override
    public int hashCode() {
        // Equal punches share a day, so their hashes match; the clock-in and clock-out of one day
        // fall in the same bucket but differ under equals.
        return day != null ? day.hashCode() : 0;
    }
}
