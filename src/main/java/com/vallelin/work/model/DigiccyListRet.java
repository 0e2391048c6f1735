/*
 * A digital-currency reply: a return code and the records, whose list is created empty on first
 * read and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class DigiccyListRet {

    private int ret;
    private List<Digiccy> digiccyList;

    public int getRet() {
        return ret;
    }

    public List<Digiccy> getDigiccyList() {
        if (digiccyList == null) {
            digiccyList = new ArrayList<>();
        }
        return digiccyList;
    }
}
