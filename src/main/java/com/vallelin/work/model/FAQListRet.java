/*
 * Carries a result code, a list of FAQ entries and a total count that is set apart from the list.
 * getFaqList returns an empty list instead of null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题
 */
public class FAQListRet {

    private int ret;
    private List<FAQ> faqList;
    private int total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<FAQ> getFaqList() {
        if (faqList == null) {
            faqList = new ArrayList<FAQ>();
        }
        return faqList;
    }

    public void setFaqList(List<FAQ> faqList) {
        this.faqList = faqList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
