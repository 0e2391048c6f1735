/*
 * An application-list reply: a return code and the records, whose list is created empty on first
 * read and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class DeliveryListRet {

    private int ret;
    private List<Delivery> deliveryList;

    public int getRet() {
        return ret;
    }

    public List<Delivery> getDeliveryList() {
        if (deliveryList == null) {
            deliveryList = new ArrayList<>();
        }
        return deliveryList;
    }
}
