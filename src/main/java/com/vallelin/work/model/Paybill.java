/*
 * Names one payslip by its title and link. Equality needs both to match and is null-safe through
 * TextUtils.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 工资单
 */
public class Paybill {

    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Paybill paybill = (Paybill) o;
        return TextUtils.equals(title, paybill.title) &&
                TextUtils.equals(url, paybill.url);
    }

    @Override
    public int hashCode() {
        // The hash comes from title alone, which equal bills always share. A null title hashes to
        // 0, which agrees with equals because two null titles compare equal.
        return title != null ? title.hashCode() : 0;
    }
}
