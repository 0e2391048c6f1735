/*
 * A company-list reply: a return code and the companies, whose list is created empty on first read
 * and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class CompanyListRet {

    private int ret;
    private List<Company> companyList;

    public int getRet() {
        return ret;
    }

    public List<Company> getCompanyList() {
        if (companyList == null) {
            companyList = new ArrayList<>();
        }
        return companyList;
    }
}
