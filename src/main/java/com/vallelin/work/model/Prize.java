/*
 * Describes one won prize: its id, intro text, time string and claim status. All four are text
 * with getters only.
 */
package com.vallelin.work.model;

/**
 * 抽中的奖品
 */
public class Prize {

    private String prizeid;
    private String prizeIntro;
    private String ctimestr;
    private String status; //领取状态

    public String getPrizeid() {
        return prizeid;
    }

    public String getPrizeIntro() {
        return prizeIntro;
    }

    public String getCtimestr() {
        return ctimestr;
    }

    public String getStatus() {
        return status;
    }
}
