/*
 * A private message holding only its text, which can be set.
 */
package com.vallelin.work.model;

/**
 * 私信
 */
public class Message {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
