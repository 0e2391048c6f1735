/*
 * Holds one ranking row: a uid, an accgold amount kept as text, two time strings, the nested User
 * and an int rank. Through IKey it exposes a key built from the uid and the rank, and toString
 * prints every field.
 */
package com.vallelin.work.model;

public class Rank implements IKey {
    private String uid;
    private String accgold; //总金豆
    private String ctime; //时间
    private String mtime;
    private User userInfo;
    private int rank;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccgold() {
        return accgold;
    }

    public void setAccgold(String accgold) {
        this.accgold = accgold;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getMtime() {
        return mtime;
    }

    public void setMtime(String mtime) {
        this.mtime = mtime;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Joins the uid text and the rank number with no separator. For example, uid "12" with rank 3
     * gives "123", and a null uid with rank 3 gives "null3".
     */
    @Override
    public String getKey() {
        return uid + rank;
    }

    @Override
    public String toString() {
        return "Rank{" +
                "uid='" + uid + '\'' +
                ", accgold='" + accgold + '\'' +
                ", ctime='" + ctime + '\'' +
                ", mtime='" + mtime + '\'' +
                ", userInfo=" + userInfo +
                ", rank=" + rank +
                '}';
    }
}
