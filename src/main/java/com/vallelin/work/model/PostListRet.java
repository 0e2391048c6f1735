/*
 * Holds a result code, a page of posts, the current channel, the channel list and a friend flag.
 * Both list getters create empty lists on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class PostListRet {

    private int ret;
    private List<Post> postList;
    private Channel channelInfo;
    private List<Channel> channelList;
    private boolean isFriend; //是否好友

    public int getRet() {
        return ret;
    }

    public List<Post> getPostList() {
        if (postList == null) {
            postList = new ArrayList<>();
        }
        return postList;
    }

    public Channel getChannelInfo() {
        return channelInfo;
    }

    public List<Channel> getChannelList() {
        if (channelList == null) {
            channelList = new ArrayList<>();
        }
        return channelList;
    }

    /**
     * Returns the isFriend field, which is false when it was never set.
     */
    public boolean isFriend() {
        return isFriend;
    }
}
