/*
 * Describes a chat group: its number, name, avatar link and the key used to join it, each exposed
 * through a getter.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * QQ 群
 */
public class QQqun implements Serializable {

    private String qunid; //群号
    private String name;
    private String url; //群头像
    private String key; //加群用的 key

    public String getQunid() {
        return qunid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }
}
