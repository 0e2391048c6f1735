/*
 * Holds one application on an order with its state code. ordid and state can be read and set. type
 * and paytype can only be set, while money and reason can only be read.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 订单的一次申请（补贴、返点、中介费、结余）
 */
public class Apply implements Serializable {

    private String ordid;
    private int type; //申请类型
    private int paytype; //收款方式
    /**
     * The meaning of each state value is given by the codes listed beside it; other values have no
     * meaning in this class.
     */
    private int state; //0=未申请 1=待审核 2=不通过 3=通过
    private double money;
    private String reason; //驳回原因

    public String getOrdid() {
        return ordid;
    }

    public void setOrdid(String ordid) {
        this.ordid = ordid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getMoney() {
        return money;
    }

    public String getReason() {
        return reason;
    }
}
