/*
 * Result wrapper with an int ret code, a FourmNotice list and a total stored as a string.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class ForumNoticeRet {

    private int ret;
    private List<FourmNotice> noticeList;
    private String total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<FourmNotice> getNoticeList() {
        // Never returns null: an empty list is made and kept on first read, so a result without
        // notices iterates as empty.
        if (noticeList == null) {
            noticeList = new ArrayList<>();
        }
        return noticeList;
    }

    public void setNoticeList(List<FourmNotice> noticeList) {
        this.noticeList = noticeList;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * Prints the field itself, so the list shows as null until it is set or first read through
     * getNoticeList.
     */
    @Override
    public String toString() {
        return "ForumNoticeRet{" +
                "ret=" + ret +
                ", noticeList=" + noticeList +
                ", total='" + total + '\'' +
                '}';
    }
}
