/*
 * Carries a result code, a list of company remarks with a separate total, and the company the
 * remarks belong to. Only the remark list getter replaces null with an empty list.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class CompanyRemarkListRet {

    private int ret;
    private List<CompanyRemark> remarkList;
    /**
     * Not derived from remarkList, so it can differ from the number of remarks held.
     */
    private int total;
    private Company companyInfo;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<CompanyRemark> getRemarkList() {
        if (remarkList == null) {
            remarkList = new ArrayList<CompanyRemark>();
        }
        return remarkList;
    }

    public void setRemarkList(List<CompanyRemark> remarkList) {
        this.remarkList = remarkList;
    }

    public Company getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(Company companyInfo) {
        this.companyInfo = companyInfo;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
