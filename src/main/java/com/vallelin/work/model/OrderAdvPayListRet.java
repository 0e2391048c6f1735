package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OrderAdvPayListRet {

    private int ret;
    private List<OrderAdvPay> payList;
    private int total;

    public int getRet() {
        return ret;
    }

    public List<OrderAdvPay> getPayList() {
        if (payList == null) {
            payList = new ArrayList<>();
        }
        return payList;
    }

    public int getTotal() {
        return total;
    }
}
