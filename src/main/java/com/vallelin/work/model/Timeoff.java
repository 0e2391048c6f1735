/*
 * Stores eight String fields of one time-off record for a uid, each with a plain getter and
 * setter. Nothing is parsed, validated or defaulted, so every getter returns null until its setter
 * runs.
 */
package com.vallelin.work.model;

public class Timeoff {
    private String uid;
    private String workday;
    private String timeofftype;
    private String memo;
    /**
     * hourpay and duration are kept as text like every other field, so any number a caller needs
     * must be parsed from them there, with null and malformed input handled by that caller.
     */
    private String hourpay;
    private String duration;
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

    public String getTimeofftype() {
        return timeofftype;
    }

    public void setTimeofftype(String timeofftype) {
        this.timeofftype = timeofftype;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getHourpay() {
        return hourpay;
    }

    public void setHourpay(String hourpay) {
        this.hourpay = hourpay;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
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
}
