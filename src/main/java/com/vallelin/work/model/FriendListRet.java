/*
 * A friend-list reply: a return code and the friends as User objects, whose list is created empty
 * on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class FriendListRet {

    private int ret;
    private List<User> friendList;

    public int getRet() {
        return ret;
    }

    public List<User> getFriendList() {
        if (friendList == null) {
            friendList = new ArrayList<>();
        }
        return friendList;
    }
}
