/*
 * One sign-in leaderboard row: the user id, the streak count as text, the rank and the user's
 * profile.
 */
package com.vallelin.work.model;

/**
 * 签到排行
 */
public class SignRank implements IKey {

    private String uid;
    private String num; //连续签到天数
    private int rank;
    private User userInfo;

    public String getNum() {
        return num;
    }

    public int getRank() {
        return rank;
    }

    public User getUserInfo() {
        return userInfo;
    }

    @Override
    public String getKey() {
        // The key is built from uid, num and rank only, so a change in the user's profile does not
        // change it.
        return uid + num + rank;
    }
}
