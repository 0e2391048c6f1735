/*
 * Counts packages under a name. Two stats are equal only when both name and num match.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 包裹统计
 */
public class PackStat {

    private String name;
    private int num;

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackStat packStat = (PackStat) o;
        return TextUtils.equals(name, packStat.name) &&
                num == packStat.num;
    }

    @Override
    public int hashCode() {
        // Only name feeds the hash, so stats that differ just in num collide, but equals still
        // tells them apart. A null name gives 0.
        return name != null ? name.hashCode() : 0;
    }
}
