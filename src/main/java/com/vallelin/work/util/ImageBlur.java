package com.vallelin.work.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Frosted backgrounds: a picture shrunk, box-blurred and shown in a view.
 */
public class ImageBlur {
    private static ImageBlur instance;
    /**
     * The picture is shrunk to 1/SCALE of the view before blurring; the view scales it back up,
     * which widens the blur.
     */
    private static final int SCALE = 8;
    private static final int RADIUS = 4;

    private ImageBlur() {
    }

    public static synchronized ImageBlur getInstance(Context context) {
        if (instance == null)
            instance = new ImageBlur();

        return instance;
    }

    /**
     * Shows a blurred copy of bitmap in view; the bitmap itself is not changed. Nothing happens
     * for a null or recycled bitmap. Call it once the view has its size (from onPreDraw).
     */
    public void blur(Bitmap bitmap, ImageView view) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int width = Math.max(1, (view.getWidth() > 0 ? view.getWidth() : bitmap.getWidth()) / SCALE);
        int height = Math.max(1, (view.getHeight() > 0 ? view.getHeight() : bitmap.getHeight()) / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        boxBlur(small, RADIUS);
        view.setImageBitmap(small);
    }

    /**
     * A horizontal then a vertical running-average pass over each color channel, in place.
     */
    private static void boxBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        blurPass(pixels, temp, w, h, radius, true);
        blurPass(temp, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
