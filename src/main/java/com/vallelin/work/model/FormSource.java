/*
 * One form-source entry: a name, a second content text and the keyword it matched.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 表单资料
 */
public class FormSource {

    private String name;
    private String content2;
    private String keyword; //匹配的关键词

    public String getName() {
        return name;
    }

    public String getContent2() {
        return content2;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Equal when name, content2 and keyword all match, with nulls equal to nulls; hashCode takes
     * only the name, 0 if null, which stays consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormSource formSource = (FormSource) o;
        return TextUtils.equals(name, formSource.name) &&
                TextUtils.equals(content2, formSource.content2) &&
                TextUtils.equals(keyword, formSource.keyword);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
