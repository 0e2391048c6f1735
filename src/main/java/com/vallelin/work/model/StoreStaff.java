/*
 * Groups one Store with its list of Staff and compares two such groups by value. Both getters
 * create an empty object on first use, so neither returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class StoreStaff {
    private Store storeInfo;
    private List<Staff> staffList;

    public Store getStoreInfo() {
        if (storeInfo == null)
            storeInfo = new Store();

        return storeInfo;
    }

    public void setStoreInfo(Store storeInfo) {
        this.storeInfo = storeInfo;
    }

    public List<Staff> getStaffList() {
        if (staffList == null)
            staffList = new ArrayList<>();

        return staffList;
    }

    public void setStaffList(List<Staff> staffList) {
        this.staffList = staffList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (getClass() != obj.getClass())
            return false;

        // Comparison goes through the getters, so a null field on either side is first replaced
        // with a new empty object. A list that was never set and an empty list therefore compare
        // equal.
        StoreStaff store = (StoreStaff) obj;
        if (!getStoreInfo().equals(store.getStoreInfo()) || !getStaffList().equals(store.getStaffList()))
            return false;

        return true;
    }
}
