/*
 * An invitee reply: a return code, the inviter's summary as a User that may be null, and the
 * invitees, whose list is created empty on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class InviteeListRet {

    private int ret;
    private User inviteUser; //邀请人统计
    private List<User> inviteeList;

    public int getRet() {
        return ret;
    }

    public User getInviteUser() {
        return inviteUser;
    }

    public List<User> getInviteeList() {
        if (inviteeList == null) {
            inviteeList = new ArrayList<>();
        }
        return inviteeList;
    }
}
