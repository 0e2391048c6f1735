/*
 * Holds a return code and a list of WxRecommend; getRecommendList creates and keeps an empty list
 * when none was filled, so it never returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class WxRecommendListRet {

    private int ret;
    private List<WxRecommend> recommendList;

    public int getRet() {
        return ret;
    }

    public List<WxRecommend> getRecommendList() {
        if (recommendList == null) {
            recommendList = new ArrayList<>();
        }
        return recommendList;
    }
}
