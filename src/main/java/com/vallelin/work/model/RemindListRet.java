package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class RemindListRet {

    private int ret;
    private List<Remind> remindList;
    private int total;

    public int getRet() {
        return ret;
    }

    public List<Remind> getRemindList() {
        if (remindList == null) {
            remindList = new ArrayList<>();
        }
        return remindList;
    }

    public int getTotal() {
        return total;
    }
}
