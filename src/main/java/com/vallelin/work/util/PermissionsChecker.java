package com.vallelin.work.util;

import android.app.Activity;

/**
 * The forum screens' name for PermissionHelper.
 */
public class PermissionsChecker extends PermissionHelper {

    public PermissionsChecker(Activity activity) {
        super(activity);
    }

    /**
     * True when the permission is granted, as hasPermission.
     */
    public boolean checkSelfPermission(String permission) {
        return hasPermission(permission);
    }
}
