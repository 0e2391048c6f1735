/*
 * Holds a single post or reply: its ids, the author and target user ids, a time, the text, a like
 * count, a delete marker, and User objects for the author and the target. Every value is a string
 * or a User reference set through a setter. Because the class is Serializable, a non-null User
 * held here must also be serializable for the object to be written out.
 */
package com.vallelin.work.model;

import java.io.Serializable;

public class CommentInfo implements Serializable {

    private String cid;
    private String thread_cid;
    private String uid; //用户id
    private String ctime; //创建时间
    private String content; //评论内容
    private String touid; //目标用户id

    /**
     * The like count is kept as a string, so callers must parse it before doing any arithmetic.
     */
    private String likeNum;

    /**
     * Neither user object is created on demand, and both stay null until they are set.
     */
    private User userInfo;

    private User toUserInfo;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getThread_cid() {
        return thread_cid;
    }

    public void setThread_cid(String thread_cid) {
        this.thread_cid = thread_cid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDel() {
        return del;
    }

    public void setDel(String del) {
        this.del = del;
    }

    /**
     * Declared among the accessors but still an ordinary instance field. It is the one field that
     * toString leaves out.
     */
    private String del; //是否删除

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTouid() {
        return touid;
    }

    public void setTouid(String touid) {
        this.touid = touid;
    }

    public String getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(String likeNum) {
        this.likeNum = likeNum;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public User getToUserInfo() {
        return toUserInfo;
    }

    public void setToUserInfo(User toUserInfo) {
        this.toUserInfo = toUserInfo;
    }

    @Override
    public String toString() {
        return "CommentInfo{" +
                "cid='" + cid + '\'' +
                ", thread_cid='" + thread_cid + '\'' +
                ", uid='" + uid + '\'' +
                ", ctime='" + ctime + '\'' +
                ", content='" + content + '\'' +
                ", touid='" + touid + '\'' +
                ", likeNum='" + likeNum + '\'' +
                ", userInfo=" + userInfo +
                ", toUserInfo=" + toUserInfo +
                '}';
    }
}
