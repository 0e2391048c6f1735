/*
 * Links a uid to a fansuid, with a creation time and a User profile that the getter creates empty
 * when it is missing.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

public class Fans {

    private String uid;
    private String fansuid;
    private String ctime;

    private User fuserInfo;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFansuid() {
        return fansuid;
    }

    public void setFansuid(String fansuid) {
        this.fansuid = fansuid;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public User getFuserInfo() {
        if (fuserInfo == null) {
            // Creates and stores an empty User on the first call, which also changes what equals
            // sees for this object.
            fuserInfo = new User();
        }
        return fuserInfo;
    }

    public void setFuserInfo(User fuserInfo) {
        this.fuserInfo = fuserInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Fans fans = (Fans) o;

        // Compares uid, fansuid and the fuserInfo field itself rather than the getter, and ignores
        // ctime. A record whose profile was created by getFuserInfo no longer equals an otherwise
        // identical record whose profile is still null.
        return TextUtils.equals(uid, fans.uid) && TextUtils.equals(fansuid, fans.fansuid)
                && (fuserInfo == null ? fans.fuserInfo == null : fuserInfo.equals(fans.fuserInfo));
    }


}
