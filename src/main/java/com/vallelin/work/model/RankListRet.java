/*
 * Pairs a result code with a rank list, creating an empty list the first time it is read while
 * null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class RankListRet {

    private int ret;
    private List<Rank> rankList;

    public int getRet() {
        return ret;
    }

    public List<Rank> getRankList() {
        if (rankList == null) {
            rankList = new ArrayList<>();
        }
        return rankList;
    }
}
