/*
 * Groups one day's punch records, fill-in punches, withdrawals and salary transfers, together with
 * two flags about that day. Each list getter creates and stores an empty list on first use, so
 * callers can add items without checking for null.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 每天的考勤和提现转工资
 */
public class CAdvpayPunch implements Serializable {

    private String day; //日期

    private List<AdvpayPunch> punches; //打卡考勤列表
    private List<AdvpayPunch> fills; //补卡列表
    private List<OrderAdvPay> pays; //提现列表
    private List<OrderAdvPay> salarys; //转工资列表

    /**
     * Both flags are plain stored values: adding to or clearing the lists does not change valid or
     * hasData, so whoever fills the lists must set the flags to match.
     */
    private boolean valid;  //是否有效
    private boolean hasData; //是否有打卡、补卡、提现明细

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean hasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public List<AdvpayPunch> getPunches() {
        // Uses the same pattern as the other three list getters: a null field, including one reset
        // by setPunches(null), becomes a new empty ArrayList.
        if (punches == null) {
            punches = new ArrayList<AdvpayPunch>();
        }
        return punches;
    }

    public void setPunches(List<AdvpayPunch> punches) {
        this.punches = punches;
    }

    public List<AdvpayPunch> getFills() {
        if (fills == null) {
            fills = new ArrayList<AdvpayPunch>();
        }
        return fills;
    }

    public void setFills(List<AdvpayPunch> fills) {
        this.fills = fills;
    }

    public List<OrderAdvPay> getPays() {
        if (pays == null) {
            pays = new ArrayList<OrderAdvPay>();
        }
        return pays;
    }

    public void setPays(List<OrderAdvPay> pays) {
        this.pays = pays;
    }

    public List<OrderAdvPay> getSalarys() {
        if (salarys == null) {
            salarys = new ArrayList<OrderAdvPay>();
        }
        return salarys;
    }

    public void setSalarys(List<OrderAdvPay> salarys) {
        this.salarys = salarys;
    }
}
