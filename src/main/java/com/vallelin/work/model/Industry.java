/*
 * The serializable industry a company belongs to, holding only its name.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 企业所属行业
 */
public class Industry implements Serializable {

    private String name;

    public String getName() {
        return name;
    }
}
