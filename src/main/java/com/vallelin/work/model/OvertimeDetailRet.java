/*
 * Holds a result code, the overtime and time-off lists and a period label. Unlike the calendar
 * result, it has no holiday list and no month totals.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OvertimeDetailRet {

    private int ret;
    private List<Overtime> overtimeList;
    private List<Timeoff> timeoffList;
    private String period;

    public int getRet() {
        return ret;
    }

    /**
     * A null list becomes an empty one stored in the field, so two calls return the same instance.
     */
    public List<Overtime> getOvertimeList() {
        if (overtimeList == null) {
            overtimeList = new ArrayList<>();
        }
        return overtimeList;
    }

    public List<Timeoff> getTimeoffList() {
        if (timeoffList == null) {
            timeoffList = new ArrayList<>();
        }
        return timeoffList;
    }

    public String getPeriod() {
        return period;
    }
}
