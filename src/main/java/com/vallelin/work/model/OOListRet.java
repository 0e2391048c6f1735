/*
 * Holds an int ret, a list of order entries and a list of stores. Each getter creates and stores
 * an empty ArrayList when its field is null. As a result the getters never return null, and items
 * added to a returned list stay in this object.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OOListRet {
    private int ret;
    private List<OO> ooList;            //接单列表
    private List<Store> storeList;      //商家列表

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<OO> getOoList() {
        if (ooList == null) {
            ooList = new ArrayList<>();
        }
        return ooList;
    }

    public void setOoList(List<OO> ooList) {
        this.ooList = ooList;
    }

    public List<Store> getStoreList() {
        if (storeList == null) {
            storeList = new ArrayList<>();
        }
        return storeList;
    }

    public void setStoreList(List<Store> storeList) {
        this.storeList = storeList;
    }
}
