/*
 * An inbox reply: a return code and the inbox entries, whose list is created empty on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class InboxRet {

    private int ret;
    private List<Inbox> inbox;

    public int getRet() {
        return ret;
    }

    public List<Inbox> getInbox() {
        if (inbox == null) {
            inbox = new ArrayList<>();
        }
        return inbox;
    }
}
