/*
 * Holds one recommendation record linking two sides: the workerid, mobile, workerInfo and userInfo
 * fields, and their r-prefixed counterparts. It also carries a name, two times, an int ordid and
 * an optional nested Order. equals uses only the id fields and, when ordid is nonzero, the nested
 * order. Mobiles, name, times and the nested Worker and User objects don't affect equality.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

public class Recommend {
    private int recommendid;
    private String mobile;
    private String rmobile;
    private String name;
    private String ctime;
    private String mtime;
    /**
     * When nonzero, equals also requires order to be set and equal to the other record's order;
     * when 0, order is ignored.
     */
    private int ordid;
    private Order order;
    private String workerid;
    private String rworkerid;
    private Worker workerInfo;
    private Worker rworkerInfo;
    private User userInfo;
    private User ruserInfo;

    public int getRecommendid() {
        return recommendid;
    }

    public void setRecommendid(int recommendid) {
        this.recommendid = recommendid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRmobile() {
        return rmobile;
    }

    public void setRmobile(String rmobile) {
        this.rmobile = rmobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getOrdid() {
        return ordid;
    }

    public void setOrdid(int ordid) {
        this.ordid = ordid;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getWorkerid() {
        return workerid;
    }

    public void setWorkerid(String workerid) {
        this.workerid = workerid;
    }

    public String getRworkerid() {
        return rworkerid;
    }

    public void setRworkerid(String rworkerid) {
        this.rworkerid = rworkerid;
    }

    public Worker getWorkerInfo() {
        return workerInfo;
    }

    public void setWorkerInfo(Worker workerInfo) {
        this.workerInfo = workerInfo;
    }

    public Worker getRworkerInfo() {
        return rworkerInfo;
    }

    public void setRworkerInfo(Worker rworkerInfo) {
        this.rworkerInfo = rworkerInfo;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public User getRuserInfo() {
        return ruserInfo;
    }

    public void setRuserInfo(User ruserInfo) {
        this.ruserInfo = ruserInfo;
    }

    /**
     * Two records are equal when recommendid and ordid match, and workerid and rworkerid match
     * under TextUtils.equals, where two nulls match. If ordid is not 0, this record's order must
     * also be non-null and pass Order.equals against the other's order. Order.equals can fill
     * empty apply slots on both nested orders.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Recommend recommend = (Recommend) o;
        // && binds tighter than ||, so the last term reads as ordid != 0 && (order == null ||
        // !order.equals(...)). With ordid 5, a null order makes the records unequal even when the
        // other order is null too; with ordid 0 that term is false and the orders are never looked
        // at.
        return !(recommendid != recommend.recommendid ||
                ordid != recommend.ordid ||
                !TextUtils.equals(workerid,recommend.workerid) ||
                !TextUtils.equals(rworkerid,recommend.rworkerid) ||
                ordid != 0 && (order == null || !order.equals(recommend.order)));
    }
}
