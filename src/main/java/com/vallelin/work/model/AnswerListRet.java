/*
 * Pairs a ret code with a list of answers; getAnswerList never returns null, creating and keeping
 * an empty list on first call.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class AnswerListRet {

    private int ret;
    private List<Answer> answerList;

    public int getRet() {
        return ret;
    }

    public List<Answer> getAnswerList() {
        if (answerList == null) {
            answerList = new ArrayList<>();
        }
        return answerList;
    }
}
