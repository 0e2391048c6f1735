/*
 * A forum notice: who acted, two texts, the time and the target content.
 */
package com.vallelin.work.model;

/**
 * 论坛通知
 */
public class FourmNotice implements IKey {

    private String noticeid;
    private String ctime;
    private String content1;
    private String content2;
    private int del; //1=帖子已删除
    private User userInfo;
    private NoticeContent content;

    public String getCtime() {
        return ctime;
    }

    public String getContent1() {
        return content1;
    }

    public String getContent2() {
        return content2;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public NoticeContent getContent() {
        return content;
    }

    /**
     * Joins id, both texts, time and del, so deleting the post changes the key; userInfo and
     * content are left out.
     */
    @Override
    public String getKey() {
        return noticeid + content1 + content2 + ctime + del;
    }

    /**
     * Only a del of exactly 1 counts as deleted.
     */
    public boolean isDel() {
        return del == 1;
    }
}
