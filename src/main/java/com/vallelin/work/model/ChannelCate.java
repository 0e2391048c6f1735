/*
 * A channel category: a type code and a display name, read through getters only.
 */
package com.vallelin.work.model;

/**
 * 频道分类
 */
public class ChannelCate {

    private String type;
    private String name;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
