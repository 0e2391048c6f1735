/*
 * Groups one month's payslips. Equality compares the month and then the whole list, element by
 * element, through Paybill.equals.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个月的工资单
 */
public class PaybillList {

    private String month;
    private List<Paybill> paybillList;

    public String getMonth() {
        return month;
    }

    public List<Paybill> getPaybillList() {
        if (paybillList == null) {
            paybillList = new ArrayList<>();
        }
        return paybillList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaybillList that = (PaybillList) o;
        // Uses getPaybillList rather than the field, so a null list on either side is first
        // replaced by an empty one. A month with a null list therefore equals the same month with
        // an empty list, and calling equals fills both fields.
        return TextUtils.equals(month, that.month) &&
                getPaybillList().equals(that.getPaybillList());
    }

    @Override
    public int hashCode() {
        return month != null ? month.hashCode() : 0;
    }
}
