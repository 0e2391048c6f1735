/*
 * Pairs a uid with a fuid, a creation time and a User object for the fuid, and compares two
 * follows by the two ids and that User.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

public class Follow {

    private String uid;
    private String fuid;
    private String ctime;
    private User fuserInfo;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public User getFuserInfo() {
        // Stores an empty User when none was set, so reads and equals never meet null here.
        if (fuserInfo == null) {
            fuserInfo = new User();
        }
        return fuserInfo;
    }

    public void setFuserInfo(User fuserInfo) {
        this.fuserInfo = fuserInfo;
    }

    /**
     * ctime is ignored; both getFuserInfo calls may create empty User objects as a side effect,
     * and the last test relies on User.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Follow follow = (Follow) o;

        if (!TextUtils.equals(uid, follow.uid)) return false;
        if (!TextUtils.equals(fuid, follow.fuid)) return false;
        return getFuserInfo().equals(follow.getFuserInfo());
    }
}
