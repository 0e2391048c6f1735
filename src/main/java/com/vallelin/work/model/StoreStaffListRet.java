/*
 * Holds an int result code and a list of StoreStaff. The list getter creates an empty ArrayList on
 * first access, so callers can add to it without a null check.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class StoreStaffListRet {
    private int ret;
    private List<StoreStaff> storeStaffList;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<StoreStaff> getStoreStaffList() {
        if (storeStaffList == null)
            storeStaffList = new ArrayList<>();

        return storeStaffList;
    }

    public void setStoreStaffList(List<StoreStaff> storeStaffList) {
        this.storeStaffList = storeStaffList;
    }
}
