/*
 * Holds a mutable year and month pair. The no-argument constructor leaves both at 0 until the
 * setters run, and both the constructor and the setters store their values as given.
 */
package com.vallelin.work.model;

/**
 * 年月，month 为 1 到 12。
 */
public class YearMonth {

    private int year;
    private int month;

    public YearMonth() {
    }

    public YearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }
}
