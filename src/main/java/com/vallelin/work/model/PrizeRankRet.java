/*
 * Pairs a result code with the winner list, returning a stored empty list instead of null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class PrizeRankRet {

    private int ret;
    private List<PrizeRank> prizeRankList;

    public int getRet() {
        return ret;
    }

    public List<PrizeRank> getPrizeRankList() {
        if (prizeRankList == null) {
            prizeRankList = new ArrayList<>();
        }
        return prizeRankList;
    }
}
