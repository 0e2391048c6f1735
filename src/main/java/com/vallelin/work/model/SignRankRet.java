/*
 * Pairs a result code with the sign-in ranking, returning a stored empty list when none is set.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class SignRankRet {

    private int ret;
    private List<SignRank> signRankList;

    public int getRet() {
        return ret;
    }

    public List<SignRank> getSignRankList() {
        if (signRankList == null) {
            signRankList = new ArrayList<>();
        }
        return signRankList;
    }
}
