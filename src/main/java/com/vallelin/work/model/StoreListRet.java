/*
 * Pairs a result code with the store list, creating and keeping an empty list on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class StoreListRet {

    private int ret;
    private List<Store> storeList;

    public int getRet() {
        return ret;
    }

    public List<Store> getStoreList() {
        if (storeList == null) {
            storeList = new ArrayList<>();
        }
        return storeList;
    }
}
