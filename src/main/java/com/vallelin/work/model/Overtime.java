/*
 * Holds one overtime entry: an int worktype and nine string fields covering ids, the day, the
 * type, pay figures, a memo and two times. Getters and setters pass values through unchanged, and
 * toString prints every field.
 */
package com.vallelin.work.model;

public class Overtime {
    private String uid;
    private String workday;
    private int worktype;
    private String overtimetype;
    /**
     * hourpay, multiple and duration are kept as text; nothing here parses or multiplies them. Any
     * pay arithmetic must parse them first and handle null or non-numeric values.
     */
    private String hourpay;
    private String multiple;
    private String duration;
    private String memo;
    private String ctime;
    private String mtime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getWorkday() {
        return workday;
    }

    public void setWorkday(String workday) {
        this.workday = workday;
    }

    public int getWorktype() {
        return worktype;
    }

    public void setWorktype(int worktype) {
        this.worktype = worktype;
    }

    public String getOvertimetype() {
        return overtimetype;
    }

    public void setOvertimetype(String overtimetype) {
        this.overtimetype = overtimetype;
    }

    public String getHourpay() {
        return hourpay;
    }

    public void setHourpay(String hourpay) {
        this.hourpay = hourpay;
    }

    public String getMultiple() {
        return multiple;
    }

    public void setMultiple(String multiple) {
        this.multiple = multiple;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getMtime() {
        return mtime;
    }

    public void setMtime(String mtime) {
        this.mtime = mtime;
    }

    /**
     * Wraps every field in single quotes, including the int worktype, so worktype 1 prints as
     * worktype='1'. A null string field prints as 'null', so it can't be told apart from the text
     * "null".
     */
    @Override
    public String toString() {
        return "Overtime{" +
                "uid='" + uid + '\'' +
                ", workday='" + workday + '\'' +
                ", worktype='" + worktype + '\'' +
                ", overtimetype='" + overtimetype + '\'' +
                ", hourpay='" + hourpay + '\'' +
                ", multiple='" + multiple + '\'' +
                ", duration='" + duration + '\'' +
                ", memo='" + memo + '\'' +
                ", ctime='" + ctime + '\'' +
                ", mtime='" + mtime + '\'' +
                '}';
    }
}
