/*
 * A fee reply: a return code and three fee lists: plain, advance and order-taking. Each list is
 * created empty on the first call to its getter, so none is ever null, and later calls return that
 * same list.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class FeeListRet {

    private int ret;
    private List<Fee> feeList;
    private List<Fee> advFeeList; //预支费用
    private List<Fee> ooFeeList; //接单费用

    public int getRet() {
        return ret;
    }

    public List<Fee> getFeeList() {
        if (feeList == null) {
            feeList = new ArrayList<>();
        }
        return feeList;
    }

    public List<Fee> getAdvFeeList() {
        if (advFeeList == null) {
            advFeeList = new ArrayList<>();
        }
        return advFeeList;
    }

    public List<Fee> getOoFeeList() {
        if (ooFeeList == null) {
            ooFeeList = new ArrayList<>();
        }
        return ooFeeList;
    }
}
