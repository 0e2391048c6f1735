/*
 * Describes one pickup request with its start point, destination, phone number, head count, state,
 * state text, creation time, assigned staff and store. The state, its display text and the staff
 * have setters, so callers can update a request in place. state and statestr are separate fields,
 * and nothing in this class keeps them in step.
 */
package com.vallelin.work.model;

/**
 * 接送
 */
public class Shuttle {

    private String shuttleid;
    private String location; //出发地
    private String address; //目的地
    private String mobile;
    /**
     * The head count is kept as a string, so it is not checked as a number here.
     */
    private String num; //人数
    private int state;
    private String statestr;
    private String ctime;
    private Staff staffInfo;
    private Store storeInfo;

    public String getShuttleid() {
        return shuttleid;
    }

    public String getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNum() {
        return num;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStatestr() {
        return statestr;
    }

    public void setStatestr(String statestr) {
        this.statestr = statestr;
    }

    public String getCtime() {
        return ctime;
    }

    public Staff getStaffInfo() {
        return staffInfo;
    }

    public void setStaffInfo(Staff staffInfo) {
        this.staffInfo = staffInfo;
    }

    public Store getStoreInfo() {
        return storeInfo;
    }
}
