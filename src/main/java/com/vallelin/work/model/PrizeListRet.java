/*
 * Carries a ret code and a list of PrizeDate entries; getPrizeList turns a null field into a kept
 * empty ArrayList.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class PrizeListRet {
    private int ret;
    private List<PrizeDate> prizeList;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<PrizeDate> getPrizeList() {
        if (prizeList == null) {
            prizeList = new ArrayList<>();
        }
        return prizeList;
    }

    public void setPrizeList(List<PrizeDate> prizeList) {
        this.prizeList = prizeList;
    }

    /**
     * Reads the field directly, not through the getter, so it prints prizeList=null when the list
     * was never set or read.
     */
    @Override
    public String toString() {
        return "PrizeListRet{" +
                "ret=" + ret +
                ", prizeList=" + prizeList +
                '}';
    }
}
