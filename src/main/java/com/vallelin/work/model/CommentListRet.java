/*
 * A comment-list reply: a return code, the comments, and four optional objects: an answer, a
 * question, a company remark and a company. Only the comment list is created on first read; the
 * other four getters return null when unset.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class CommentListRet {

    private int ret;
    private List<CommentInfo> commentList;
    private Answer answerInfo;
    private Question questionInfo;
    private CompanyRemark remarkInfo;
    private Company companyInfo;

    public int getRet() {
        return ret;
    }

    public List<CommentInfo> getCommentList() {
        if (commentList == null) {
            commentList = new ArrayList<>();
        }
        return commentList;
    }

    public Answer getAnswerInfo() {
        return answerInfo;
    }

    public Question getQuestionInfo() {
        return questionInfo;
    }

    public CompanyRemark getRemarkInfo() {
        return remarkInfo;
    }

    public Company getCompanyInfo() {
        return companyInfo;
    }
}
