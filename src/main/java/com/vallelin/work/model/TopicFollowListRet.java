/*
 * Wraps an int result code, a list of TopicFollow entries and an int total. The list getter
 * returns the stored list or a newly created empty one, never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class TopicFollowListRet {
    private int ret;
    private List<TopicFollow> followList;
    private int total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<TopicFollow> getFollowList() {
        if (followList == null)
            followList = new ArrayList<>();

        return followList;
    }

    public void setFollowList(List<TopicFollow> followList) {
        this.followList = followList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
