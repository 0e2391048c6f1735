package com.vallelin.work.model;

/**
 * 工资单
 */
public class Paybill {

    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
