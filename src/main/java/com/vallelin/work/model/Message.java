package com.vallelin.work.model;

/**
 * 私信
 */
public class Message {

    private String mid;
    private String content;
    private String ctime;

    public String getMid() {
        return mid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCtime() {
        return ctime;
    }
}
