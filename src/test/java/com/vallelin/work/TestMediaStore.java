/*
 * The two static factories write zero-filled files into the application's cache folder, keep their
 * paths in a new store and register that store with Robolectric's content resolver under the
 * "media" authority, so the app's MediaStore queries reach it. A test must call one of them before
 * the code under test queries. query then picks the picture or video list by URI and builds one
 * row per path, filling only the columns the caller's projection names.
 */
package com.vallelin.work;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store for a test: pictures of 20 KB in the app's cache folder, listed as the
 * external images of one folder, the first named the newest, and videos of 5 s, older than every
 * picture. Other tables are empty.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Pictures in the order named; a path's index gives its _ID (index + 1) and how far its date
     * sits below the newest.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Filled only by pictureAndVideo.
     */
    private final List<String> videos = new ArrayList<>();

    /** Registers the store with the pictures named and returns their paths. */
    public static List<String> pictures(String... names) throws Exception {
        return register(names).paths;
    }

    /** Registers the store with one picture and one video and returns the video's path. */
    public static String pictureAndVideo(String picture, String video) throws Exception {
        TestMediaStore store = register(picture);
        // The video is added after registering, but query reads the list on each call, so it still
        // shows.
        store.videos.add(write(video));
        return store.videos.get(0);
    }

    private static TestMediaStore register(String... names) throws Exception {
        TestMediaStore store = new TestMediaStore();
        for (String name : names) {
            store.paths.add(write(name));
        }
        ShadowContentResolver.registerProviderInternal("media", store);
        return store;
    }

    private static String write(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The byte count matches the SIZE column each row reports.
        Files.write(file.toPath(), new byte[20 * 1024]);
        return file.getPath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Any URI other than the two external content URIs gets null, so other tables look empty.
        List<String> rows = Media.EXTERNAL_CONTENT_URI.equals(uri) ? paths
                : Video.Media.EXTERNAL_CONTENT_URI.equals(uri) ? videos : null;
        if (rows == null) {
            return null;
        }
        // DATE_MODIFIED counts down from these by index: three pictures get 1600000000, 1599999999
        // and 1599999998, so the first is newest, and every video, at 1500000000 or below, is
        // older.
        int newest = rows == paths ? 1600000000 : 1500000000;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = new HashMap<>();
            row.put(Media._ID, i + 1);
            row.put(Media.BUCKET_ID, 1);
            row.put(Media.DATA, rows.get(i));
            row.put(Media.SIZE, 20 * 1024);
            row.put(Media.DATE_MODIFIED, newest - i);
            row.put(Media.BUCKET_DISPLAY_NAME, "Camera");
            row.put(Video.Media.DURATION, 5000);
            // The projection must not be null, since its length sizes each row; columns absent
            // from the map stay null.
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = row.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are ignored: nothing is stored, and callers get a null URI or a count of zero.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
