package com.vallelin.work.util;

import android.content.Context;

/**
 * Another name for DensityUtil's dp to pixel conversion.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dp) {
        return DensityUtil.dip2px(context, dp);
    }
}
