/*
 * One filter group with a title, a multi flag and its SearchItem options; it has no setters, so
 * its fields are filled only by direct field writes.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterItem implements Serializable {

    String title;
    boolean multi;
    List<SearchItem> list;

    public String getTitle() {
        return title;
    }

    public boolean isMulti() {
        return multi;
    }

    public List<SearchItem> getList() {
        // Creates and stores an empty list on first read, so callers never get null and can add to
        // the returned list.
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public String toString() {
        return "FilterItem{" +
                "title='" + title + '\'' +
                ", multi=" + multi +
                ", list=" + list +
                '}';
    }
}
