/*
 * Holds one topic with id, name, intro, photo id and url, and is Serializable; only the follow
 * flag has a setter.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 话题
 */
public class Topic implements Serializable {

    private String topicid;
    private String name;
    private String intro;
    private int photoid;
    private String url;
    private boolean isFollow;

    public String getTopicid() {
        return topicid;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public int getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFollow() {
        return isFollow;
    }

    /**
     * The only setter, so the follow flag can be switched in place without refilling the other
     * fields.
     */
    public void setFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }
}
