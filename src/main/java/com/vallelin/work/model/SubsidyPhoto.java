/*
 * Groups one day's subsidy photos. Equality compares the day and then the photo list, element by
 * element, through Photo.equals.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 某天的补贴照片
 */
public class SubsidyPhoto {

    private String day;
    private List<Photo> photoList;

    public String getDay() {
        return day;
    }

    public List<Photo> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubsidyPhoto subsidyPhoto = (SubsidyPhoto) o;
        // Both sides go through getPhotoList, which turns a null list into a stored empty one. So
        // a null list equals an empty list, and calling equals writes to both objects.
        return TextUtils.equals(day, subsidyPhoto.day) &&
                getPhotoList().equals(subsidyPhoto.getPhotoList());
    }

    @Override
    public int hashCode() {
        // Hashed by day only, which equal objects always share. A null day gives 0.
        return day != null ? day.hashCode() : 0;
    }
}
