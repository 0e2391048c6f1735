/*
 * Carries one day's punch data for an order: the on and off punch times, a position string, the
 * address and the photo link. Every field is read-only through its getter.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 订单某天的打卡
 */
public class OrderPunch implements Serializable {

    private String day; //yyyy-MM-dd
    private String ontime; //上班打卡时间
    private String offtime; //下班打卡时间
    private String pos;
    private String address;
    private String url; //打卡照片

    public String getDay() {
        return day;
    }

    public String getOntime() {
        return ontime;
    }

    public String getOfftime() {
        return offtime;
    }

    public String getPos() {
        return pos;
    }

    public String getAddress() {
        return address;
    }

    public String getUrl() {
        return url;
    }
}
