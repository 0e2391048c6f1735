package com.vallelin.work.util;

import android.graphics.Bitmap;

import com.vallelin.work.model.ImageItem;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The forum album's selection, the counterpart of BitmapUtils.albumItems for ImageItem, and its
 * name for BitmapUtils' sampled decoding.
 */
public class Bimp {
    /**
     * Photos picked for the post or remark being edited, in pick order.
     */
    public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
    /**
     * How many entries of tempSelectBitmap were taken with the camera.
     */
    public static int cameraSize = 0;
    /**
     * How many photos the edited item already has on the server; they count against the limit.
     */
    public static int netSize = 0;

    /**
     * The file at path sampled down to fit maxWidth x maxHeight.
     *
     * @throws IOException when the file cannot be decoded
     */
    public static Bitmap revisionImageSize(String path, int maxWidth, int maxHeight) throws IOException {
        return BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight);
    }
}
