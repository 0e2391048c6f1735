/*
 * Carries one day's attendance record for an order: the day string and its content text, both
 * exposed only through getters.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 订单某天的考勤记录
 */
public class OrderAttendance implements Serializable {

    private String day; //yyyy-MM-dd
    private String content;

    public String getDay() {
        return day;
    }

    public String getContent() {
        return content;
    }
}
