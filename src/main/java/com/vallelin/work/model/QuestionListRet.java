/*
 * Holds a result code, a page of questions, an AskTag and a total count. The question list getter
 * stores an empty list on first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class QuestionListRet {

    private int ret;
    private List<Question> questionList;
    private AskTag questionTagInfo;
    private int total;

    public int getRet() {
        return ret;
    }

    public List<Question> getQuestionList() {
        if (questionList == null) {
            questionList = new ArrayList<>();
        }
        return questionList;
    }

    public AskTag getQuestionTagInfo() {
        return questionTagInfo;
    }

    public int getTotal() {
        return total;
    }
}
