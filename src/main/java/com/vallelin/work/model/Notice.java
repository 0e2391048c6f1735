/*
 * A comment or like notice: category, time, actor and target content.
 */
package com.vallelin.work.model;

/**
 * 评论、点赞通知
 */
public class Notice {

    private int cate; //通知类别
    private String ctime;
    private int del; //1=内容已删除
    private User userInfo;
    private NoticeContent content;

    public int getCate() {
        return cate;
    }

    public String getCtime() {
        return ctime;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public NoticeContent getContent() {
        return content;
    }

    /**
     * True only when del is exactly 1; any other value reads as present.
     */
    public boolean isDel() {
        return del == 1;
    }
}
