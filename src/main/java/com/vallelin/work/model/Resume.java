/*
 * Holds real-name details: the name, the ID card number and a photo id, all strings with getters
 * only.
 */
package com.vallelin.work.model;

/**
 * 实名信息
 */
public class Resume {

    private String name;
    private String idcard;
    private String photoid;

    public String getName() {
        return name;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getPhotoid() {
        return photoid;
    }
}
