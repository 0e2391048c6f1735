package com.vallelin.work.util;

import android.content.Context;

/**
 * The forum screens' name for AppUpdater's storage and network checks.
 */
public class VersionManager {

    public static boolean isSDCardAvailable() {
        return AppUpdater.isSdCardAvailable();
    }

    public static void showSDCardErrorDialog(Context context) {
        AppUpdater.showStorageError(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUpdater.isNetworkAvailable(context);
    }
}
