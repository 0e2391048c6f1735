/*
 * A friend request: the sender id, a state, the time and the sender's profile.
 */
package com.vallelin.work.model;

/**
 * 好友请求
 */
public class FriendRequest implements IKey {

    private String uid;
    private String state; //1=已同意 2=已拒绝
    private String ctime;
    private User userInfo;

    public String getState() {
        return state;
    }

    public String getCtime() {
        return ctime;
    }

    public User getUserInfo() {
        return userInfo;
    }

    /**
     * Joins uid, state and time, so accepting or refusing the request yields a new key.
     */
    @Override
    public String getKey() {
        return uid + state + ctime;
    }
}
