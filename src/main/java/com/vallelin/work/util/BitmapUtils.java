package com.vallelin.work.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallelin.work.R;
import com.vallelin.work.model.IAlbumItem;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bitmap helpers: sampled decoding, text avatars, screen captures, saving, downloading and QR
 * codes. It also holds the album selection shared by the album, preview and publish screens.
 */
public class BitmapUtils {

    /**
     * Photos picked in the album for the screen being edited, in pick order.
     */
    public static ArrayList<IAlbumItem> albumItems = new ArrayList<>();
    /**
     * How many entries of albumItems were taken with the camera.
     */
    public static int selectedCount = 0;
    /**
     * How many photos the edited item already has on the server; they count against the limit.
     */
    public static int maxCount = 0;

    /**
     * Decodes the file at path, sampled down by powers of two until it fits maxWidth x maxHeight.
     *
     * @throws IOException when the file cannot be decoded
     */
    public static Bitmap loadSampledBitmap(String path, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: 4000x3000 with bounds 1080x1920 is sampled by 4 to 1000x750.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) throws IOException {
        return loadSampledBitmap(path, maxWidth, maxHeight);
    }

    /**
     * A 120 px square in the company's color (a "#rrggbb" string; gray when it cannot be parsed)
     * with up to the first four characters of its short name in white, two to a line.
     */
    public static Bitmap createTextAvatar(String name, String color) {
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int bgColor;
        try {
            bgColor = Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (Exception e) {
            bgColor = Color.GRAY;
        }
        canvas.drawColor(bgColor);

        String text = name == null ? "" : name.trim();
        if (text.length() > 4) {
            text = text.substring(0, 4);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        if (text.length() <= 2) {
            paint.setTextSize(size * 0.4f);
            drawCentered(canvas, paint, text, size / 2f);
        } else {
            paint.setTextSize(size * 0.3f);
            // Two lines: the first two characters above the middle, the rest below.
            drawCentered(canvas, paint, text.substring(0, 2), size * 0.32f);
            drawCentered(canvas, paint, text.substring(2), size * 0.68f);
        }
        return bitmap;
    }

    public static Bitmap createTextBitmap(String name, String color) {
        return createTextAvatar(name, color);
    }

    private static void drawCentered(Canvas canvas, Paint paint, String text, float centerY) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = centerY - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, canvas.getWidth() / 2f, baseline, paint);
    }

    /**
     * Draws the activity's window into a bitmap, without the status bar.
     */
    private static Bitmap captureWindow(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int top = Math.max(0, Math.min(frame.top, height - 1));

        Bitmap bitmap = Bitmap.createBitmap(width, height - top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -top);
        decorView.draw(canvas);
        return bitmap;
    }

    /**
     * The top of the screen below the status bar, as wide as the screen and 4/5 as high, the 5:4
     * picture a mini-program share card shows. Null before the window is laid out.
     */
    public static Bitmap captureActivityTop(Activity activity) {
        Bitmap screen = captureWindow(activity);
        if (screen == null) {
            return null;
        }
        int height = Math.min(screen.getHeight(), screen.getWidth() * 4 / 5);
        Bitmap top = Bitmap.createBitmap(screen, 0, 0, screen.getWidth(), height);
        if (top != screen) {
            screen.recycle();
        }
        return top;
    }

    /**
     * Saves the whole screen below the status bar into Download, as savePhotoToDownloads does.
     */
    public static void takeScreenshot(Activity activity) {
        Bitmap screen = captureWindow(activity);
        if (screen == null) {
            Toast.makeText(activity, activity.getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        savePhotoToDownloads(activity, screen, "screenshot_" + format.format(new Date()) + ".jpg");
        screen.recycle();
    }

    /**
     * Writes the bitmap as JPEG (quality 90) to Download under the external storage root,
     * replacing a file of the same name, tells the media scanner, and toasts the result.
     */
    public static void savePhotoToDownloads(Context context, Bitmap bitmap, String fileName) {
        if (!AppUpdater.isSdCardAvailable()) {
            AppUpdater.showStorageError(context);
            return;
        }
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "Download");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bos.flush();
            } finally {
                bos.close();
            }

            Toast.makeText(context, context.getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show();

            // 通知图库图片更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as JPEG (quality 90) into the app's own pictures folder and returns the
     * file's path, or null when writing fails. A null dirName means the folder "photo", a null
     * fileName a name from the current time.
     */
    public static String savePhotoToAppDir(Context context, Bitmap bitmap, String dirName, String fileName) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, TextUtils.isEmpty(dirName) ? "photo" : dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (TextUtils.isEmpty(fileName)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA);
            fileName = format.format(new Date()) + ".jpg";
        }
        File file = new File(dir, fileName);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bos.flush();
            } finally {
                bos.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking GET of an image; call it off the main thread. Returns null on any non-200 answer or
     * error. The connect timeout is 5 seconds.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                inputStream = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to cover width x height and cuts the middle out, so 1000x1000 to 520x416
     * keeps the middle 1000x800.
     */
    public static Bitmap scaleCropBitmap(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        int x = (scaledWidth - width) / 2;
        int y = (scaledHeight - height) / 2;
        return Bitmap.createBitmap(scaled, x, y, width, height);
    }

    /**
     * The bitmap turned clockwise by degrees; null in, null out.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes a drawable or raw resource at its own size, without density scaling.
     */
    public static Bitmap loadRawResourceBitmap(Context context, int resId) {
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A black on white QR code of content, size x size pixels, UTF-8, with a one-module margin.
     */
    public static Bitmap createQrCode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The bitmap as JPEG at quality 100. The bitmap itself is left as it is.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
