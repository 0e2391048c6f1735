package com.vallelin.work.util;

import android.app.Activity;

/**
 * The weekly-pay screens' name for PermissionHelper.
 */
public class PermissionChecker extends PermissionHelper {

    public PermissionChecker(Activity activity) {
        super(activity);
    }
}
