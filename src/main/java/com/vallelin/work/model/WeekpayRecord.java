/*
 * Holds one weekly-pay payout record with amount, time, state code, state text and memo. equals
 * compares all five fields, and two null strings count as equal.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 周薪发放记录
 */
public class WeekpayRecord {

    private String money;
    private String ctime;
    private int state;
    private String statestr;
    private String memo;

    public String getMoney() {
        return money;
    }

    public String getCtime() {
        return ctime;
    }

    public int getState() {
        return state;
    }

    public String getStatestr() {
        return statestr;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WeekpayRecord weekpayRecord = (WeekpayRecord) o;
        return TextUtils.equals(money, weekpayRecord.money) &&
                TextUtils.equals(ctime, weekpayRecord.ctime) &&
                state == weekpayRecord.state &&
                TextUtils.equals(statestr, weekpayRecord.statestr) &&
                TextUtils.equals(memo, weekpayRecord.memo);
    }

    @Override
    public int hashCode() {
        // Only money feeds the hash, which agrees with equals because equal records share an
        // amount; records with the same amount collide but still differ.
        return money != null ? money.hashCode() : 0;
    }
}
