/*
 * Describes one stored package by its id, state, photo id, image link and storage time, and
 * defines value equality over all five fields.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 寄存的包裹
 */
public class Pack {

    private String packageid;
    private int state; //1=寄存中
    private int photoid;
    private String url;
    private String ctime; //寄存时间

    public String getPackageid() {
        return packageid;
    }

    public int getState() {
        return state;
    }

    public int getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public String getCtime() {
        return ctime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pack pack = (Pack) o;
        // TextUtils.equals counts two null strings as equal, so two packs whose strings are all
        // null still match when their ints agree.
        return TextUtils.equals(packageid, pack.packageid) &&
                state == pack.state &&
                photoid == pack.photoid &&
                TextUtils.equals(url, pack.url) &&
                TextUtils.equals(ctime, pack.ctime);
    }

    @Override
    public int hashCode() {
        // Hashes only packageid. Equal packs always share that id, so the hash stays consistent
        // with equals, and a null id hashes to 0.
        return packageid != null ? packageid.hashCode() : 0;
    }
}
