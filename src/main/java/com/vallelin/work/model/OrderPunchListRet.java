/*
 * Holds a result code, the punch records and the punch area text. The punch list getter creates an
 * empty list on first read, so callers never receive null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OrderPunchListRet {

    private int ret;
    private List<OrderPunch> punchList;
    private String area; //打卡范围

    public int getRet() {
        return ret;
    }

    public List<OrderPunch> getPunchList() {
        if (punchList == null) {
            punchList = new ArrayList<>();
        }
        return punchList;
    }

    public String getArea() {
        return area;
    }
}
