/*
 * Holds a return code and one User, which stays null when not filled.
 */
package com.vallelin.work.model;

public class UserInfoRet {

    private int ret;
    private User userInfo;

    public int getRet() {
        return ret;
    }

    public User getUserInfo() {
        return userInfo;
    }
}
