package com.vallelin.work.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 频道
 */
public class Channel implements IKey, Serializable {

    private String channelid;
    private String name;
    private String num; //帖子数
    private String photoid; //"0"=无图
    private String url;
    private boolean isFollow; //是否已关注

    public String getChannelid() {
        return channelid;
    }

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }

    public String getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setIsFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        channelid = json.optString("channelid");
        name = json.optString("name");
        num = json.optString("num");
        photoid = json.optString("photoid");
        url = json.optString("url");
        isFollow = json.optBoolean("isFollow");
    }

    @Override
    public String getKey() {
        return channelid + name + num + photoid + url + isFollow;
    }
}
