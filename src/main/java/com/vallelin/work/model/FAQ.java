/*
 * One FAQ entry: id, title, body and share text.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 常见问题
 */
public class FAQ {

    private String faqid;
    private String title;
    private String body;
    private String share; //分享描述

    public String getFaqid() {
        return faqid;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getShare() {
        return share;
    }

    /**
     * Equal only when all four strings match, with TextUtils.equals treating two nulls as equal;
     * hashCode uses the id alone, 0 if null. Equal entries therefore share a hash, and entries
     * with one id but new text hash alike yet differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FAQ fAQ = (FAQ) o;
        return TextUtils.equals(faqid, fAQ.faqid) &&
                TextUtils.equals(title, fAQ.title) &&
                TextUtils.equals(body, fAQ.body) &&
                TextUtils.equals(share, fAQ.share);
    }

    @Override
    public int hashCode() {
        return faqid != null ? faqid.hashCode() : 0;
    }
}
