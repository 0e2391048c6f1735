/*
 * Carries an int result code, an int total and two lists, one of VideoPost and one of Topic.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class VPostListRet {
    private int ret;
    private List<VideoPost> vpostList;
    private List<Topic> topicList;
    private int total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * Both list getters share one pattern: a null field, whether never set or set to null, is
     * replaced by a new empty ArrayList that is kept and returned.
     */
    public List<VideoPost> getVideoPostList() {
        if (vpostList == null)
            vpostList = new ArrayList<>();

        return vpostList;
    }

    public void setVideoPostList(List<VideoPost> vpostList) {
        this.vpostList = vpostList;
    }

    public List<Topic> getTopicList() {
        if (topicList == null)
            topicList = new ArrayList<>();

        return topicList;
    }

    public void setTopicList(List<Topic> topicList) {
        this.topicList = topicList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
