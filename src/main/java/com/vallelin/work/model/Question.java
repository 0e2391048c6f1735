/*
 * Holds one question with its answer counts, delete flag, photos and first answer. equals checks
 * the id, the text, both counts and del, but not the photos or the answer, so two copies that
 * differ only in those still match. The two count setters let callers update a question in place,
 * which changes how it compares.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 问题
 */
public class Question implements Serializable {

    private String questionid;
    private String question; //问题
    private int answernum;
    private int newanswernum; //新回答数
    private int del; //1=已删除
    private List<Photo> photoList;
    private Answer answerInfo; //第一条回答

    public String getQuestionid() {
        return questionid;
    }

    public String getQuestion() {
        return question;
    }

    public int getAnswernum() {
        return answernum;
    }

    /**
     * Changing this count changes equals but not hashCode.
     */
    public void setAnswernum(int answernum) {
        this.answernum = answernum;
    }

    public int getNewanswernum() {
        return newanswernum;
    }

    public void setNewanswernum(int newanswernum) {
        this.newanswernum = newanswernum;
    }

    public int getDel() {
        return del;
    }

    public List<Photo> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    public Answer getAnswerInfo() {
        return answerInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Question that = (Question) o;
        return TextUtils.equals(questionid, that.questionid) &&
                TextUtils.equals(question, that.question) &&
                answernum == that.answernum &&
                newanswernum == that.newanswernum &&
                del == that.del;
    }

    @Override
    public int hashCode() {
        // Hashed by questionid alone. Changing the counts through the setters leaves the hash
        // unchanged, so an instance already stored in a hash set can still be found there.
        return questionid != null ? questionid.hashCode() : 0;
    }
}
