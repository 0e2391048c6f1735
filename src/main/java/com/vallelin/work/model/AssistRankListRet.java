/*
 * Carries one response for an assist ranking: a result code, a list of ranking entries with a
 * count, the current user's own entry, progress figures, and display strings such as an image
 * link, rules and an address. Callers fill it through setters and read it through getters, and no
 * field is derived from another.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class AssistRankListRet {

    private int ret;
    private List<AssistRank> rankList;
    /**
     * Set separately from rankList, and nothing here ties it to the list's size.
     */
    private int total;
    /**
     * Unlike the list, this is not created on demand and stays null until it is set.
     */
    private AssistRank userRankInfo;
    private int progress;
    private int assistnum;
    private String step;
    private String steptip;

    private String imgurl;
    private String rules;
    private String address;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<AssistRank> getRankList() {
        // Replaces a missing list with an empty ArrayList and stores it back in the field, so this
        // never returns null and items added to the result stay in the object.
        if (rankList == null) {
            rankList = new ArrayList<AssistRank>();
        }
        return rankList;
    }

    public void setRankList(List<AssistRank> rankList) {
        this.rankList = rankList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public AssistRank getUserRankInfo() {
        return userRankInfo;
    }

    public void setUserRankInfo(AssistRank userRankInfo) {
        this.userRankInfo = userRankInfo;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getAssistnum() {
        return assistnum;
    }

    public void setAssistnum(int assistnum) {
        this.assistnum = assistnum;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getSteptip() {
        return steptip;
    }

    public void setSteptip(String steptip) {
        this.steptip = steptip;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
