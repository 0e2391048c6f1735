/*
 * Pairs a result code with a list of orders. An empty list is created and kept on the first read
 * when none is set.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OrderListRet {

    private int ret;
    private List<Order> orderList;

    public int getRet() {
        return ret;
    }

    public List<Order> getOrderList() {
        if (orderList == null) {
            orderList = new ArrayList<>();
        }
        return orderList;
    }
}
