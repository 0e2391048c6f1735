/*
 * Holds one query option: a name, the query text, and two flags for selection and temporary use.
 */
package com.vallelin.work.model;

import java.io.Serializable;

public class QueryItem implements Serializable {
    /**
     * name and query have getters but no setters. The fields are package-private, so only code in
     * this package, or reflection, can assign them.
     */
    String name; //查询名称
    String query; //查询内容
    boolean selected; //是否选中
    boolean temp; //是否临时查询

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    @Override
    public String toString() {
        return "QueryItem{" +
                "name='" + name + '\'' +
                ", query='" + query + '\'' +
                ", selected=" + selected +
                ", temp=" + temp +
                '}';
    }
}
