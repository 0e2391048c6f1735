/*
 * Carries a result code and the payslips grouped by month, with a month list that is created
 * lazily and never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class PaybillDetailRet {

    private int ret;
    private List<PaybillList> paybillLists;

    public int getRet() {
        return ret;
    }

    public List<PaybillList> getPaybillLists() {
        if (paybillLists == null) {
            paybillLists = new ArrayList<>();
        }
        return paybillLists;
    }
}
