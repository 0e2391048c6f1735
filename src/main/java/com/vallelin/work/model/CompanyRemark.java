/*
 * A serializable company review with five scores, counters, photos and its author. The like count,
 * comment count, like flag and author have setters, so the object can be changed in place after it
 * is read. The photo list is created empty on first read. equals compares the id, text, counts,
 * like flag and total score, while hashCode uses the id alone.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 企业评价
 */
public class CompanyRemark implements Serializable {

    private String remarkid;
    private String uid;
    private String companyid;
    private String company; //企业名称
    private String content;
    private String ctime;
    private int totalscore; //总评分 1-5
    private int eatscore;
    private int roomscore;
    private int jobscore;
    private int payscore;
    private int likenum;
    private int commentnum;
    private String isLike; //"1"=已赞
    private List<Photo> photoList;
    private User userInfo;

    public String getRemarkid() {
        return remarkid;
    }

    public String getUid() {
        return uid;
    }

    public String getCompanyid() {
        return companyid;
    }

    public String getCompany() {
        return company;
    }

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }

    public int getTotalscore() {
        return totalscore;
    }

    public int getEatscore() {
        return eatscore;
    }

    public int getRoomscore() {
        return roomscore;
    }

    public int getJobscore() {
        return jobscore;
    }

    public int getPayscore() {
        return payscore;
    }

    public int getLikenum() {
        return likenum;
    }

    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }

    public int getCommentnum() {
        return commentnum;
    }

    public void setCommentnum(int commentnum) {
        this.commentnum = commentnum;
    }

    public String getIsLike() {
        return isLike;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public List<Photo> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Two remarks are equal only when id, content, like count, comment count, like flag and total
     * score all match; TextUtils.equals counts two nulls as equal. The other four scores, the
     * photos and the author are ignored, so a changed like count makes an otherwise identical
     * remark unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompanyRemark companyRemark = (CompanyRemark) o;
        return TextUtils.equals(remarkid, companyRemark.remarkid) &&
                TextUtils.equals(content, companyRemark.content) &&
                likenum == companyRemark.likenum &&
                commentnum == companyRemark.commentnum &&
                TextUtils.equals(isLike, companyRemark.isLike) &&
                totalscore == companyRemark.totalscore;
    }

    /**
     * Hashes only the id, 0 when null, which keeps hashCode consistent with equals: equal remarks
     * share an id and so a hash, while remarks differing only in likenum share a hash but stay
     * unequal.
     */
    @Override
    public int hashCode() {
        return remarkid != null ? remarkid.hashCode() : 0;
    }
}
