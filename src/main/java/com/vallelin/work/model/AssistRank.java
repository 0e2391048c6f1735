/*
 * One line of an assist ranking: a name, an icon, a point value and a rank.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 助力排行
 */
public class AssistRank {

    private String name;
    private String iconurl;
    private int point; //助力值
    private int rank;

    public String getName() {
        return name;
    }

    public String getIconurl() {
        return iconurl;
    }

    public int getPoint() {
        return point;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Equal only when name, iconurl, point and rank all match. So the same person with a new point
     * value counts as a different entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AssistRank assistRank = (AssistRank) o;
        return TextUtils.equals(name, assistRank.name) &&
                TextUtils.equals(iconurl, assistRank.iconurl) &&
                point == assistRank.point &&
                rank == assistRank.rank;
    }

    /**
     * Hashes name alone, so every entry for one name lands in one bucket, and a null name gives 0.
     */
    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
