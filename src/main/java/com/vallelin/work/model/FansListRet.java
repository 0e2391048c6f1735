/*
 * A fan-list reply: a return code and the fans, whose list is created empty on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class FansListRet {

    private int ret;
    private List<Fans> fansList;

    public int getRet() {
        return ret;
    }

    public List<Fans> getFansList() {
        if (fansList == null) {
            fansList = new ArrayList<>();
        }
        return fansList;
    }
}
