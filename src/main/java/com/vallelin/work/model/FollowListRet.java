/*
 * A follow-list reply: a return code and the follows, whose list is created empty on first read
 * and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class FollowListRet {

    private int ret;
    private List<Follow> followList;

    public int getRet() {
        return ret;
    }

    public List<Follow> getFollowList() {
        if (followList == null) {
            followList = new ArrayList<>();
        }
        return followList;
    }
}
