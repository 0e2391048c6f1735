/*
 * A headline item: a message, an icon URL, and a jump type with its query-style argument string.
 */
package com.vallelin.work.model;

/**
 * 头条
 */
public class Headline {

    private String type; //跳转类型
    private String arg; //跳转参数 a=1&b=2
    private String message;
    private String url; //图标

    public String getType() {
        return type;
    }

    public String getArg() {
        return arg;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
