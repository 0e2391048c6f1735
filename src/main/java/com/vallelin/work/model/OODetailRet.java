/*
 * An order-detail reply: a return code, the order info, which may be null, and store and user
 * lists, each created empty on first read and reused afterwards.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class OODetailRet {

    private int ret;
    private OO ooInfo;
    private List<Store> storeList;
    private List<User> userList;

    public int getRet() {
        return ret;
    }

    public OO getOoInfo() {
        return ooInfo;
    }

    public List<Store> getStoreList() {
        if (storeList == null) {
            storeList = new ArrayList<>();
        }
        return storeList;
    }

    public List<User> getUserList() {
        if (userList == null) {
            userList = new ArrayList<>();
        }
        return userList;
    }
}
