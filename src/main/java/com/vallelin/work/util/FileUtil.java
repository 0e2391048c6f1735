package com.vallelin.work.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The weekly-pay screens' name for CommonUtils' file Uri helpers.
 */
public class FileUtil {

    public static Uri getUriForFile(Context context, File file) {
        return CommonUtils.getFileUri(context, file);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return CommonUtils.getPathFromUri(context, uri);
    }
}
