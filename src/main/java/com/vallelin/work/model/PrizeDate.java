/*
 * Wraps one day's prizes in a list that is created empty and kept on the first read.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一天抽中的奖品
 */
public class PrizeDate {

    private List<Prize> date;

    public List<Prize> getDate() {
        if (date == null) {
            date = new ArrayList<>();
        }
        return date;
    }
}
