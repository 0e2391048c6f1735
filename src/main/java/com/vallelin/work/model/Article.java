/*
 * Read-only holder of an article's title, body and share text; any of the three is null if never
 * filled.
 */
package com.vallelin.work.model;

/**
 * 文章
 */
public class Article {

    private String title;
    private String body;
    private String share; //分享描述

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getShare() {
        return share;
    }
}
