/*
 * One referral leaderboard row: user id, nickname, avatar link, referral count and position, all
 * read-only.
 */
package com.vallelin.work.model;

/**
 * 推荐排行
 */
public class RecommendRank {

    private String uid;
    private String nick;
    private String iconurl;
    private int num; //推荐人数
    private int rank;

    public String getUid() {
        return uid;
    }

    public String getNick() {
        return nick;
    }

    public String getIconurl() {
        return iconurl;
    }

    public int getNum() {
        return num;
    }

    public int getRank() {
        return rank;
    }
}
