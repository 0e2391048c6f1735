/*
 * A friend-request reply: a return code and the requests, whose list is created empty on first
 * read and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestListRet {

    private int ret;
    private List<FriendRequest> requestList;

    public int getRet() {
        return ret;
    }

    public List<FriendRequest> getRequestList() {
        if (requestList == null) {
            requestList = new ArrayList<>();
        }
        return requestList;
    }
}
