/*
 * Carries a ret code, a total count and two lists of Query entries, kept separately. Each list
 * getter swaps a null field for an empty ArrayList and keeps it, so callers always get a list they
 * can add to.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class QueryListRet {
    private int ret;
    private List<Query> blackList;
    private List<Query> tattooList;
    private int total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * The first read after construction or after setBlackList(null) creates the list, and later
     * reads return that same list.
     */
    public List<Query> getBlackList() {
        if (blackList == null) {
            blackList = new ArrayList<>();
        }
        return blackList;
    }

    public void setBlackList(List<Query> blackList) {
        this.blackList = blackList;
    }

    public List<Query> getTattooList() {
        if (tattooList == null) {
            tattooList = new ArrayList<>();
        }
        return tattooList;
    }

    public void setTattooList(List<Query> tattooList) {
        this.tattooList = tattooList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
