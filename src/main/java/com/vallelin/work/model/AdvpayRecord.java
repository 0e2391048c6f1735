/*
 * Holds one advance-payment record as plain fields with getters and setters, and can be written
 * out through Serializable. Equality compares the ids, amount, status and text fields named in
 * equals, while hashCode uses only payid, so two records that are equal always share a hash.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

public class AdvpayRecord implements Serializable {

    private String payid;
    private String ordid;
    /**
     * The amount is a float, and equals compares it with ==, so both records must hold exactly the
     * same binary value.
     */
    private float money;
    private String ctime;
    private int state;
    private int apply;
    private String reason;
    private String memo;
    private String timestr;
    private String paytype;
    private int mtype; //魔币类型
    private String mtypestr; //魔币类型字符串

    public String getPayid() {
        return payid;
    }

    public void setPayid(String payid) {
        this.payid = payid;
    }

    public String getOrdid() {
        return ordid;
    }

    public void setOrdid(String ordid) {
        this.ordid = ordid;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getApply() {
        return apply;
    }

    public void setApply(int apply) {
        this.apply = apply;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getTimestr() {
        return timestr;
    }

    public void setTimestr(String timestr) {
        this.timestr = timestr;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public int getMtype() {
        return mtype;
    }

    public void setMtype(int mtype) {
        this.mtype = mtype;
    }

    public String getMtypestr() {
        return mtypestr;
    }

    public void setMtypestr(String mtypestr) {
        this.mtypestr = mtypestr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdvpayRecord that = (AdvpayRecord) o;

        // Compares ten fields and uses the null-safe TextUtils.equals for the strings. timestr and
        // mtypestr are not compared, so records that differ only in those two fields are still
        // equal.
        return  TextUtils.equals(payid, that.payid) && //支付id
                TextUtils.equals(ordid, that.ordid) && //订单id
                money == that.money && //付款金额
                state == that.state && //状态
                apply == that.apply && //申请类型
                mtype == that.mtype && //魔币类型
                TextUtils.equals(reason, that.reason) && //原因
                TextUtils.equals(memo, that.memo)  && //备注
                TextUtils.equals(ctime, that.ctime) && //创建时间
                TextUtils.equals(paytype, that.paytype); //支付类型
    }

    @Override
    public int hashCode() {
        // Hashes only payid and gives 0 for a null id. This stays consistent with equals because
        // equal records must have equal payid. All records with a null payid share the hash 0.
        return payid != null ? payid.hashCode() : 0;
    }
}
