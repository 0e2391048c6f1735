/*
 * Carries a result code and two task lists, one for the newcomer stage and one for daily tasks.
 * Each list getter returns an empty list when none was set.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手/每日阶段
 */
public class CofferTaskRet {

    private int ret;
    private List<CofferTask> newhandTaskList;
    private List<CofferTask> dailyTaskList;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<CofferTask> getNewhandTaskList() {
        if (newhandTaskList == null) {
            newhandTaskList = new ArrayList<CofferTask>();
        }
        return newhandTaskList;
    }

    public void setNewhandTaskList(List<CofferTask> newhandTaskList) {
        this.newhandTaskList = newhandTaskList;
    }

    public List<CofferTask> getDailyTaskList() {
        if (dailyTaskList == null) {
            dailyTaskList = new ArrayList<CofferTask>();
        }
        return dailyTaskList;
    }

    public void setDailyTaskList(List<CofferTask> dailyTaskList) {
        this.dailyTaskList = dailyTaskList;
    }

    @Override
    public String toString() {
        // Prints the raw fields rather than calling the getters, so a list that was never fetched
        // or set shows as null here even though its getter would return an empty list.
        return "CofferTaskRet{" +
                "ret=" + ret +
                ", newhandTaskList=" + newhandTaskList +
                ", dailyTaskList=" + dailyTaskList +
                '}';
    }
}
