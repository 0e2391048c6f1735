/*
 * A business district: an id and a name, read through getters only.
 */
package com.vallelin.work.model;

/**
 * 商圈
 */
public class Court {

    private String courtid;
    private String name;

    public String getCourtid() {
        return courtid;
    }

    public String getName() {
        return name;
    }
}
