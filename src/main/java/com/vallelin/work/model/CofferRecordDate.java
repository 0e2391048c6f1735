/*
 * Groups the coffer entries of one day; the list is created empty on first read and is never null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 金库一天的金豆记录
 */
public class CofferRecordDate {

    private List<CofferRecord> date;

    public List<CofferRecord> getDate() {
        if (date == null) {
            date = new ArrayList<>();
        }
        return date;
    }
}
