/*
 * Carries an int result code, a list of SubsidyPhoto and a date string.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class SubsidyPhotoListRet {
    private int ret;
    private List<SubsidyPhoto> subsidyPhotoList;
    private String date;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * Returns the stored list itself, creating an empty one if none is set, so changes the caller
     * makes stay in this object.
     */
    public List<SubsidyPhoto> getSubsidyPhotoList() {
        if (subsidyPhotoList == null)
            subsidyPhotoList = new ArrayList<>();

        return subsidyPhotoList;
    }

    public void setSubsidyPhotoList(List<SubsidyPhoto> subsidyPhotoList) {
        this.subsidyPhotoList = subsidyPhotoList;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
