/*
 * Holds a return code and a list of SearchItem; getList creates and keeps an empty list when none
 * was filled, so it never returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class SuggestListRet {

    private int ret;
    private List<SearchItem> list;

    public int getRet() {
        return ret;
    }

    public List<SearchItem> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }
}
