/*
 * Identifies a photo by its id, with links to the full image and to the thumbnail.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 照片
 */
public class Photo implements Serializable {

    private String photoid;
    private String url; //原图
    private String url2; //缩略图

    public String getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;
        // All three fields must match, so the same id with a different thumbnail link counts as
        // unequal.
        return TextUtils.equals(photoid, photo.photoid) &&
                TextUtils.equals(url, photo.url) &&
                TextUtils.equals(url2, photo.url2);
    }

    @Override
    public int hashCode() {
        // The hash uses photoid only, which equal photos always share. A null id gives 0.
        return photoid != null ? photoid.hashCode() : 0;
    }
}
