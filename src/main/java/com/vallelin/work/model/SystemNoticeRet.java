/*
 * Carries an int result code, a list of SystemNotice and a total held as a String rather than an
 * int.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class SystemNoticeRet {
    private int ret;
    private List<SystemNotice> noticeList;
    private String total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * Never returns null: a missing list, including one set to null, is replaced by an empty
     * ArrayList on the next call.
     */
    public List<SystemNotice> getNoticeList() {
        if (noticeList == null)
            noticeList = new ArrayList<>();

        return noticeList;
    }

    public void setNoticeList(List<SystemNotice> noticeList) {
        this.noticeList = noticeList;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
