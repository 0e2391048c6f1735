/*
 * Holds a return code with a list of User and a list of Post; each list getter creates and keeps
 * an empty list when its field was not filled, so neither returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class UserInfoListRet {

    private int ret;
    private List<User> userInfoList;
    private List<Post> postList;

    public int getRet() {
        return ret;
    }

    public List<User> getUserInfoList() {
        if (userInfoList == null) {
            userInfoList = new ArrayList<>();
        }
        return userInfoList;
    }

    public List<Post> getPostList() {
        if (postList == null) {
            postList = new ArrayList<>();
        }
        return postList;
    }
}
