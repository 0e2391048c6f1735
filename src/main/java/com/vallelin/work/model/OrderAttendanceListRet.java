/*
 * Wraps a result code with the attendance records. getAttendanceList swaps a null list for an
 * empty one and keeps it in the field, so later calls return that same list.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OrderAttendanceListRet {

    private int ret;
    private List<OrderAttendance> attendanceList;

    public int getRet() {
        return ret;
    }

    public List<OrderAttendance> getAttendanceList() {
        if (attendanceList == null) {
            attendanceList = new ArrayList<>();
        }
        return attendanceList;
    }
}
