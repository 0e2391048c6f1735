package com.vallelin.work.util;

/**
 * The weekly-pay screens' name for AppUpdater's storage check.
 */
public class StorageUtil {

    /**
     * True when external storage is mounted and this process can write to it.
     */
    public static boolean isSdCardAvailable() {
        return AppUpdater.isSdCardAvailable();
    }

    public static boolean hasSdCard() {
        return AppUpdater.isSdCardAvailable();
    }
}
