package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 照片
 */
public class Photo implements Serializable {

    private String photoid;
    private String url; //原图
    private String url2; //缩略图

    public String getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }
}
