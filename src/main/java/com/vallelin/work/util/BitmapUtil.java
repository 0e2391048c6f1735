/*
 * Two static names for BitmapUtils.loadSampledBitmap that pass the path and bounds through
 * unchanged. Both decode identically and throw the same IOException when the file cannot be
 * decoded.
 */
package com.vallelin.work.util;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The weekly-pay screens' name for BitmapUtils' sampled decoding.
 */
public class BitmapUtil {

    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) throws IOException {
        return BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight);
    }

    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) throws IOException {
        return BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight);
    }
}
