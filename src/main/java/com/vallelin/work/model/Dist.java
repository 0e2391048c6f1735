/*
 * The serializable district a company is in, holding only its name.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 企业所在区域
 */
public class Dist implements Serializable {

    private String name;

    public String getName() {
        return name;
    }
}
