/*
 * An order-taking list reply: a return code and the orders, whose list is created empty on first
 * read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OOOrderListRet {

    private int ret;
    private List<OOOrder> orderList;

    public int getRet() {
        return ret;
    }

    public List<OOOrder> getOrderList() {
        if (orderList == null) {
            orderList = new ArrayList<>();
        }
        return orderList;
    }
}
