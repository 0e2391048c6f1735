/*
 * Holds a result code and a list of OrderAdvPay entries; the list getter never returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OrderAdvPayListRet {

    private int ret;
    private List<OrderAdvPay> payList;

    public int getRet() {
        return ret;
    }

    public List<OrderAdvPay> getPayList() {
        if (payList == null) {
            payList = new ArrayList<>();
        }
        return payList;
    }
}
