/*
 * Holds a worker's name, ID card number and mobile number as strings, read through getters only,
 * and is Serializable.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 工人信息
 */
public class Worker implements Serializable {

    private String name;
    private String idcard;
    private String mobile;

    public String getName() {
        return name;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getMobile() {
        return mobile;
    }
}
