/*
 * Holds a result code and the reminder list. The getter stores an empty list when none is set.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class RemindListRet {

    private int ret;
    private List<Remind> remindList;

    public int getRet() {
        return ret;
    }

    public List<Remind> getRemindList() {
        if (remindList == null) {
            remindList = new ArrayList<>();
        }
        return remindList;
    }
}
