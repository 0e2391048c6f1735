package com.vallelin.work.util;

import android.app.Activity;

/**
 * The work-card screen's name for PermissionHelper.
 */
public class PermissionUtil extends PermissionHelper {

    public PermissionUtil(Activity activity) {
        super(activity);
    }
}
