package com.vallelin.work.util;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's caches for the settings screen's "clean data" entry.
 */
public class CacheCleaner {

    /**
     * Deletes everything under the internal cache folder (Volley's disk cache among it) and the
     * external one. The folders themselves stay.
     */
    public static void clearCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            file.delete();
        }
    }
}
