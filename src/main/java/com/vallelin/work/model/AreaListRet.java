/*
 * Pairs a ret code with an area list and a type list. Each getter replaces a null list with a
 * stored empty one, so later calls return that same list instance.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class AreaListRet {

    private int ret;
    private List<Area> areaList;
    private List<String> typeList;

    public int getRet() {
        return ret;
    }

    public List<Area> getAreaList() {
        if (areaList == null) {
            areaList = new ArrayList<>();
        }
        return areaList;
    }

    public List<String> getTypeList() {
        if (typeList == null) {
            typeList = new ArrayList<>();
        }
        return typeList;
    }
}
