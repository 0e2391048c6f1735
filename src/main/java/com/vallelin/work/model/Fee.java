/*
 * Serializable record for one fee: an int id plus company, amount, type text and creation time,
 * all held as strings, compared field by field.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

public class Fee implements Serializable {

    private int feeid;
    private String company;
    private String money;
    private String typestr;
    private String ctime;

    public int getFeeid() {
        return feeid;
    }

    public void setFeeid(int feeid) {
        this.feeid = feeid;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTypestr() {
        return typestr;
    }

    public void setTypestr(String typestr) {
        this.typestr = typestr;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    /**
     * Two fees are equal only when feeid, company, money, ctime and typestr all match;
     * TextUtils.equals treats two nulls as equal, so fields left unset on both sides still match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means a subclass instance never equals a plain Fee.
        if (o == null || getClass() != o.getClass()) return false;

        Fee fee = (Fee) o;

        if (feeid != fee.feeid) return false;
        if (!TextUtils.equals(company, fee.company)) return false;
        if (!TextUtils.equals(money, fee.money)) return false;
        if (!TextUtils.equals(ctime, fee.ctime)) return false;
        return TextUtils.equals(typestr, fee.typestr);
    }


}
