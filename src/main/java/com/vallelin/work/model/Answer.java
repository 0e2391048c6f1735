/*
 * Holds one answer with its author and question. Only likenum, commentnum and isLike can be
 * changed after the object is filled. Equality and hashing both rest on answerid, so equal answers
 * always share a hash.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 回答
 */
public class Answer implements Serializable {

    private String answerid;
    private String uid;
    private String body; //答案，可含 <img src='...'>
    private int likenum;
    private int commentnum;
    private String isLike; //"1"=已赞
    private String mtime;
    private User userInfo;
    private Question questionInfo;

    public String getAnswerid() {
        return answerid;
    }

    public String getUid() {
        return uid;
    }

    public String getBody() {
        return body;
    }

    public int getLikenum() {
        return likenum;
    }

    /**
     * Together with setCommentnum and setIsLike, this lets a shown answer update its counts in
     * place without a new object.
     */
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

    public String getMtime() {
        return mtime;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public Question getQuestionInfo() {
        return questionInfo;
    }

    /**
     * Compares the id, body, both counts, the like flag and mtime, but not userInfo or
     * questionInfo. So the same answer with a changed likenum is not equal to its old copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Answer answer = (Answer) o;
        return TextUtils.equals(answerid, answer.answerid) &&
                TextUtils.equals(body, answer.body) &&
                likenum == answer.likenum &&
                commentnum == answer.commentnum &&
                TextUtils.equals(isLike, answer.isLike) &&
                TextUtils.equals(mtime, answer.mtime);
    }

    /**
     * Uses answerid alone, so a null id hashes to 0. The result stays valid for equals because any
     * two equal answers have equal ids.
     */
    @Override
    public int hashCode() {
        return answerid != null ? answerid.hashCode() : 0;
    }
}
