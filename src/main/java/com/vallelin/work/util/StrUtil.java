package com.vallelin.work.util;

import android.text.TextUtils;

/**
 * String helpers for the profile and suggestion screens.
 */
public class StrUtil {

    /**
     * A stored place "province_type_cityid_city_districtid_district" (for example
     * "江苏_1_42_苏州_0") shown as its names, "江苏 苏州"; a name equal to the one before it, as
     * for a municipality, is shown once. Null or empty input gives defaultStr.
     */
    public static String getPlaceStr(String placeStr, String defaultStr) {
        if (TextUtils.isEmpty(placeStr)) {
            return defaultStr;
        }
        String[] parts = placeStr.split("_");
        // Names sit at 0 (province), 3 (city) and 5 (district); 1, 2 and 4 are a type and ids.
        int[] nameIndexes = {0, 3, 5};
        StringBuilder sb = new StringBuilder();
        String last = null;
        for (int i : nameIndexes) {
            if (i >= parts.length) {
                break;
            }
            String name = parts[i].trim();
            if (name.length() == 0 || name.equals(last)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(name);
            last = name;
        }
        return sb.length() > 0 ? sb.toString() : defaultStr;
    }

    public static boolean isMobile(String mobile) {
        return CommonUtils.isValidPhone(mobile);
    }
}
