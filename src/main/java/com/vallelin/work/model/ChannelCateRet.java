/*
 * Holds one channel-category reply: a return code and two lists, categories and channels. Each
 * list is created empty on first read, so callers never get null and later calls return that same
 * list.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class ChannelCateRet {

    private int ret;
    private List<ChannelCate> cateList;
    private List<Channel> channelList;

    public int getRet() {
        return ret;
    }

    public List<ChannelCate> getCateList() {
        if (cateList == null) {
            cateList = new ArrayList<>();
        }
        return cateList;
    }

    public List<Channel> getChannelList() {
        if (channelList == null) {
            channelList = new ArrayList<>();
        }
        return channelList;
    }
}
