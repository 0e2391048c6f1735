package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 订单某天的打卡
 */
public class Punch implements Serializable {

    private String ordid;
    private String day; //yyyy-MM-dd

    public void setOrdid(String ordid) {
        this.ordid = ordid;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    /**
     * One punch per order and day, so two with the same ordid and day are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Punch punch = (Punch) o;
        return TextUtils.equals(ordid, punch.ordid) &&
                TextUtils.equals(day, punch.day);
    }

    @Override
    public int hashCode() {
        return ordid != null ? ordid.hashCode() : 0;
    }
}
