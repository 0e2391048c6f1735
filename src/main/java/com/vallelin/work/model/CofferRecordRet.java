/*
 * A coffer-record reply: a return code and the days of entries, each day a CofferRecordDate with
 * its own list, created empty on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class CofferRecordRet {

    private int ret;
    private List<CofferRecordDate> recordList;

    public int getRet() {
        return ret;
    }

    public List<CofferRecordDate> getRecordList() {
        if (recordList == null) {
            recordList = new ArrayList<>();
        }
        return recordList;
    }
}
