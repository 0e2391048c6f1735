/*
 * Holds a return code and a list of suggested User; getSuggestList replaces a missing list with an
 * empty one that it keeps.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class UserSuggestListRet {

    private int ret;
    private List<User> suggestList;

    public int getRet() {
        return ret;
    }

    public List<User> getSuggestList() {
        if (suggestList == null) {
            suggestList = new ArrayList<>();
        }
        return suggestList;
    }
}
