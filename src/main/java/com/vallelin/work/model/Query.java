/*
 * Records one lookup with its name, company, icon, photo id, link, state, result text, new-result
 * flag and time. Equality is defined over every one of these fields.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 查询记录
 */
public class Query {

    private String name;
    private String company;
    private String iconurl;
    private int photoid;
    private String url;
    private int state; //0=查询中
    private String result;
    private int newresult; //有新结果
    private String ctime;

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getIconurl() {
        return iconurl;
    }

    public int getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    public int getNewresult() {
        return newresult;
    }

    public String getCtime() {
        return ctime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Query query = (Query) o;
        // All nine fields take part, so a change in state or newresult alone, for example from 0
        // to 1, makes the old and new records unequal.
        return TextUtils.equals(name, query.name) &&
                TextUtils.equals(company, query.company) &&
                TextUtils.equals(iconurl, query.iconurl) &&
                photoid == query.photoid &&
                TextUtils.equals(url, query.url) &&
                state == query.state &&
                TextUtils.equals(result, query.result) &&
                newresult == query.newresult &&
                TextUtils.equals(ctime, query.ctime);
    }

    @Override
    public int hashCode() {
        // Only name is hashed. Equal records share it, so the hash agrees with equals, and records
        // with the same name but different results fall into the same hash bucket.
        return name != null ? name.hashCode() : 0;
    }
}
