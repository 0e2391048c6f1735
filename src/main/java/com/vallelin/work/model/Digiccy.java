/*
 * One digital-currency record: type text, amount text and time.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 数字币记录
 */
public class Digiccy {

    private String typestr;
    private String moneystr;
    private String ctime;

    public String getTypestr() {
        return typestr;
    }

    public String getMoneystr() {
        return moneystr;
    }

    public String getCtime() {
        return ctime;
    }

    /**
     * Equal when time, type and amount all match, with nulls matching nulls; hashCode uses only
     * the time, 0 if null, so equal records always share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Digiccy digiccy = (Digiccy) o;
        return TextUtils.equals(ctime, digiccy.ctime) &&
                TextUtils.equals(typestr, digiccy.typestr) &&
                TextUtils.equals(moneystr, digiccy.moneystr);
    }

    @Override
    public int hashCode() {
        return ctime != null ? ctime.hashCode() : 0;
    }
}
