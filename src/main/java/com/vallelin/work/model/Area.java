/*
 * One area with its courts; getCourtList never returns null, storing an empty list when none was
 * set, so callers can iterate at once.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域，含其下的商圈
 */
public class Area {

    private String areaid;
    private String name;
    private List<Court> courtList;

    public String getAreaid() {
        return areaid;
    }

    public String getName() {
        return name;
    }

    public List<Court> getCourtList() {
        if (courtList == null) {
            courtList = new ArrayList<>();
        }
        return courtList;
    }
}
