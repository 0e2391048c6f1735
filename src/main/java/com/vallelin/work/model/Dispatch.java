/*
 * An on-site contact: a name and the phone numbers, whose list is created empty on first read and
 * is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 驻厂联系人
 */
public class Dispatch {

    private String name;
    private List<String> mobileList;

    public String getName() {
        return name;
    }

    public List<String> getMobileList() {
        if (mobileList == null) {
            mobileList = new ArrayList<>();
        }
        return mobileList;
    }
}
