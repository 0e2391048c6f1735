package com.vallelin.work;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for a test: pictures of 20 KB in the app's cache folder, listed as the
 * external images of one folder, the first named the newest. Videos and other tables are empty.
 */
public class TestMediaStore extends ContentProvider {

    private final List<String> paths = new ArrayList<>();

    /** Registers the store with the pictures named and returns their paths. */
    public static List<String> pictures(String... names) throws Exception {
        TestMediaStore store = new TestMediaStore();
        for (String name : names) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(file.toPath(), new byte[20 * 1024]);
            store.paths.add(file.getPath());
        }
        ShadowContentResolver.registerProviderInternal("media", store);
        return store.paths;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (!Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.BUCKET_ID, Media.DATA, Media.SIZE,
                Media.DATE_MODIFIED, Media.BUCKET_DISPLAY_NAME});
        for (int i = 0; i < paths.size(); i++) {
            cursor.addRow(new Object[]{i + 1, 1, paths.get(i), 20 * 1024, 1600000000 - i, "Camera"});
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
