/*
 * One serializable company photo, reduced to its URL.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 企业照片
 */
public class CompanyPhoto implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }
}
