/*
 * Carries a result code, the per-day attendance and payment entries, the related order, and the
 * period's start and end days. The punch list getter never returns null, while orderInfo and the
 * two day strings stay null until they are set.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class CAdvpayPunchListRet {

    private int ret;
    private List<CAdvpayPunch> punchList;
    private Order orderInfo;

    /**
     * Both days are kept as strings, and nothing here checks them against the days held in
     * punchList.
     */
    private String periodStartDay; //开始日期
    private String periodEndDay; //结束日期



    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<CAdvpayPunch> getPunchList() {
        if (punchList == null) {
            punchList = new ArrayList<CAdvpayPunch>();
        }
        return punchList;
    }

    public void setPunchList(List<CAdvpayPunch> punchList) {
        this.punchList = punchList;
    }

    public Order getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(Order orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getPeriodStartDay() {
        return periodStartDay;
    }

    public void setPeriodStartDay(String periodStartDay) {
        this.periodStartDay = periodStartDay;
    }

    public String getPeriodEndDay() {
        return periodEndDay;
    }

    public void setPeriodEndDay(String periodEndDay) {
        this.periodEndDay = periodEndDay;
    }
}
