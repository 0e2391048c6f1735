/*
 * A holiday date given as month and day strings, plus a type code.
 */
package com.vallelin.work.model;

/**
 * 节假日
 */
public class Holiday {

    private String month;
    private String day;
    private int type; //1=法定节假日

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public int getType() {
        return type;
    }
}
