/*
 * An order-taking record: id, company, day, duty, price text, an exclusive flag, money and extra
 * money as ints, and two payment states.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 接单订单
 */
public class OOOrder {

    private String orderid;
    private String company;
    private String day;
    private String duty;
    private String price;
    private int sole; //独家
    private int money;
    private int exmoney; //额外费用
    private int mstate; //0=未付
    private int exstate; //0=额外费用未付

    public String getOrderid() {
        return orderid;
    }

    public String getCompany() {
        return company;
    }

    public String getDay() {
        return day;
    }

    public String getDuty() {
        return duty;
    }

    public String getPrice() {
        return price;
    }

    public int getSole() {
        return sole;
    }

    public int getMoney() {
        return money;
    }

    public int getExmoney() {
        return exmoney;
    }

    public int getMstate() {
        return mstate;
    }

    public int getExstate() {
        return exstate;
    }

    /**
     * Equal only when all ten fields match, strings via TextUtils.equals so nulls match nulls; a
     * change in mstate from 0 to 1 alone makes two copies unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OOOrder oOOrder = (OOOrder) o;
        return TextUtils.equals(orderid, oOOrder.orderid) &&
                TextUtils.equals(company, oOOrder.company) &&
                TextUtils.equals(day, oOOrder.day) &&
                TextUtils.equals(duty, oOOrder.duty) &&
                TextUtils.equals(price, oOOrder.price) &&
                sole == oOOrder.sole &&
                money == oOOrder.money &&
                exmoney == oOOrder.exmoney &&
                mstate == oOOrder.mstate &&
                exstate == oOOrder.exstate;
    }

    /**
     * Hashes the id alone, 0 when null, which is consistent with equals since equal orders share
     * an id.
     */
    @Override
    public int hashCode() {
        return orderid != null ? orderid.hashCode() : 0;
    }
}
