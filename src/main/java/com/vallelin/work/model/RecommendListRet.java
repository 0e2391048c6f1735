/*
 * Pairs a result code with the recommendation list, which is created empty and kept when it is
 * read while null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class RecommendListRet {

    private int ret;
    private List<Recommend> recommendList;

    public int getRet() {
        return ret;
    }

    public List<Recommend> getRecommendList() {
        if (recommendList == null) {
            recommendList = new ArrayList<>();
        }
        return recommendList;
    }
}
