/*
 * Pairs a ret code with a list of bank cards; getBankList never returns null and keeps the empty
 * list it creates.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class BankListRet {

    private int ret;
    private List<Bank> bankList;

    public int getRet() {
        return ret;
    }

    public List<Bank> getBankList() {
        if (bankList == null) {
            bankList = new ArrayList<>();
        }
        return bankList;
    }
}
