/*
 * Holds one user-track entry: the user's id, its content text and its creation time, all as
 * strings.
 */
package com.vallelin.work.model;

/**
 * 用户足迹
 */
public class UserTrack {

    private String uid;
    private String content;
    private String ctime;

    public String getUid() {
        return uid;
    }

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }
}
