/*
 * One serializable advance or wage payment: a date range, payout time, amount text, a type where 1
 * means wage and any other value an advance, and a memo.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 一次预支或发放工资
 */
public class OrderAdvPay implements Serializable {

    private String startdate;
    private String enddate;
    private String settime; //发放时间
    private String money;
    private int mtype; //1=发工资 其他=预支
    private String memo;

    public String getStartdate() {
        return startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getSettime() {
        return settime;
    }

    public String getMoney() {
        return money;
    }

    public int getMtype() {
        return mtype;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Equal when all six fields match, with strings compared by TextUtils.equals so nulls equal
     * nulls.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderAdvPay orderAdvPay = (OrderAdvPay) o;
        return TextUtils.equals(startdate, orderAdvPay.startdate) &&
                TextUtils.equals(enddate, orderAdvPay.enddate) &&
                TextUtils.equals(settime, orderAdvPay.settime) &&
                TextUtils.equals(money, orderAdvPay.money) &&
                mtype == orderAdvPay.mtype &&
                TextUtils.equals(memo, orderAdvPay.memo);
    }

    /**
     * Hashes only startdate, 0 if null; equal payments share a start date, so equal objects hash
     * alike, while different payments in one period share a hash.
     */
    @Override
    public int hashCode() {
        return startdate != null ? startdate.hashCode() : 0;
    }
}
