/*
 * Carries a ret code, a total count and a list of ReceiveOrder entries; getReceiveList swaps a
 * null field for an empty ArrayList and keeps it, so it never returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class ReceiveOrderListRet {
    private int ret;
    private List<ReceiveOrder> receiveList;
    private int total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<ReceiveOrder> getReceiveList() {
        if (receiveList == null) {
            receiveList = new ArrayList<>();
        }
        return receiveList;
    }

    public void setReceiveList(List<ReceiveOrder> receiveList) {
        this.receiveList = receiveList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
