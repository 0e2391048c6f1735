/*
 * Holds a return code and a list of Topic; getTopicList creates and keeps an empty list when none
 * was filled, so it never returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class TopicListRet {

    private int ret;
    private List<Topic> topicList;

    public int getRet() {
        return ret;
    }

    public List<Topic> getTopicList() {
        if (topicList == null) {
            topicList = new ArrayList<>();
        }
        return topicList;
    }
}
