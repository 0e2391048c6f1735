/*
 * Describes one pending payment: its id, the type and pay type codes, the amount, the reason, time
 * and tip texts, plus a linked Order and AdvpayRecord.
 */
package com.vallelin.work.model;

/**
 * 待收款项
 */
public class ReceiveOrder {

    private String id;
    private String type; //subsidy, paybalance, recommend ...
    private String paytype; //"pay"=待付款
    /**
     * The amount is a double, unlike the string amounts kept in other result classes here.
     */
    private double money;
    private String reason;
    private String timestr;
    private String tip;
    private Order order;
    private AdvpayRecord advPay;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPaytype() {
        return paytype;
    }

    public double getMoney() {
        return money;
    }

    public String getReason() {
        return reason;
    }

    public String getTimestr() {
        return timestr;
    }

    public String getTip() {
        return tip;
    }

    public Order getOrder() {
        return order;
    }

    public AdvpayRecord getAdvPay() {
        return advPay;
    }
}
