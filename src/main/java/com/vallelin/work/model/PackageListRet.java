/*
 * Carries a list reply: a ret code, a total count, a list of Pack entries, a list of PackStat
 * entries and one Pack. Both list getters return a kept empty list when the field is unset, while
 * getPackageInfo can return null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class PackageListRet {
    private int ret;
    private int total;
    private List<Pack> packageList;
    private List<PackStat> packStatList;
    private Pack packageInfo;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Replaces null with an empty ArrayList and keeps it, so callers can loop over or add to the
     * result without a null check; getPackStatList does the same.
     */
    public List<Pack> getPackageList() {
        if (packageList == null) {
            packageList = new ArrayList<>();
        }
        return packageList;
    }

    public void setPackageList(List<Pack> packageList) {
        this.packageList = packageList;
    }

    public List<PackStat> getPackStatList() {
        if (packStatList == null) {
            packStatList = new ArrayList<>();
        }
        return packStatList;
    }

    public void setPackStatList(List<PackStat> packStatList) {
        this.packStatList = packStatList;
    }

    public Pack getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(Pack packageInfo) {
        this.packageInfo = packageInfo;
    }
}
