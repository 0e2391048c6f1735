/*
 * A form-source reply: a return code and the entries, whose list is created empty on first read
 * and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class FormSourceListRet {

    private int ret;
    private List<FormSource> formSourceList;

    public int getRet() {
        return ret;
    }

    public List<FormSource> getFormSourceList() {
        if (formSourceList == null) {
            formSourceList = new ArrayList<>();
        }
        return formSourceList;
    }
}
