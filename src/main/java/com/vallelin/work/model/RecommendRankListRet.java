/*
 * Carries a ret code, a total count, a list of RecommendRank rows and one separate RecommendRank
 * in userRankInfo. The list getter never returns null, while getUserRankInfo returns null when
 * that entry is unset.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class RecommendRankListRet {
    private int ret;
    private List<RecommendRank> rankList;
    private int total;
    private RecommendRank userRankInfo;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * Creates and keeps an empty ArrayList when rankList is null, so later reads and caller
     * additions share that same list.
     */
    public List<RecommendRank> getRankList() {
        if (rankList == null) {
            rankList = new ArrayList<>();
        }
        return rankList;
    }

    public void setRankList(List<RecommendRank> rankList) {
        this.rankList = rankList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public RecommendRank getUserRankInfo() {
        return userRankInfo;
    }

    public void setUserRankInfo(RecommendRank userRankInfo) {
        this.userRankInfo = userRankInfo;
    }
}
