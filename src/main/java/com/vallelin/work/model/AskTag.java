/*
 * One Q&A tag with its id, name and picture.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 问答标签
 */
public class AskTag {

    private String tagid;
    private String name;
    private String photoid; //"0"=无图
    private String url;

    public String getTagid() {
        return tagid;
    }

    public String getName() {
        return name;
    }

    public String getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Two tags are equal only when tagid, name, photoid and url all match, with two nulls counting
     * as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AskTag askTag = (AskTag) o;
        return TextUtils.equals(tagid, askTag.tagid) &&
                TextUtils.equals(name, askTag.name) &&
                TextUtils.equals(photoid, askTag.photoid) &&
                TextUtils.equals(url, askTag.url);
    }

    /**
     * Hashes tagid alone, so tags with a null id all hash to 0. Equal tags still share a hash
     * because equals also compares tagid.
     */
    @Override
    public int hashCode() {
        return tagid != null ? tagid.hashCode() : 0;
    }
}
