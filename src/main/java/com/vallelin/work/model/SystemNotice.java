/*
 * Holds one system notice: id, title, content, jump address and creation time, all as strings read
 * through getters.
 */
package com.vallelin.work.model;

/**
 * 系统通知
 */
public class SystemNotice implements IKey {

    private String noticeid;
    private String title;
    private String content;
    private String url; //跳转地址
    private String ctime;

    public String getNoticeid() {
        return noticeid;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getCtime() {
        return ctime;
    }

    @Override
    public String getKey() {
        // Concatenates four fields with no separator, so a null field appears as "null"; the url
        // takes no part in the key.
        return noticeid + title + content + ctime;
    }
}
