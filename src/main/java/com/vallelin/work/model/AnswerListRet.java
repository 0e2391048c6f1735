package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class AnswerListRet {

    private int ret;
    private List<Answer> answerList;
    private int total;

    public int getRet() {
        return ret;
    }

    public List<Answer> getAnswerList() {
        if (answerList == null) {
            answerList = new ArrayList<>();
        }
        return answerList;
    }

    public int getTotal() {
        return total;
    }
}
