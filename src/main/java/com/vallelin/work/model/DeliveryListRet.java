package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class DeliveryListRet {

    private int ret;
    private List<Delivery> deliveryList;
    private int total;

    public int getRet() {
        return ret;
    }

    public List<Delivery> getDeliveryList() {
        if (deliveryList == null) {
            deliveryList = new ArrayList<>();
        }
        return deliveryList;
    }

    public int getTotal() {
        return total;
    }
}
