/*
 * One day's fee text for a job, with a yyyy-MM-dd day and a stop flag where 1 means hiring is
 * paused.
 */
package com.vallelin.work.model;

/**
 * 职位某天的费用
 */
public class JobFee {

    private String day; //yyyy-MM-dd
    private String content;
    private int stop; //1=停招

    public String getDay() {
        return day;
    }

    public String getContent() {
        return content;
    }

    public int getStop() {
        return stop;
    }
}
