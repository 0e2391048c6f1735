/*
 * Collects device media from MediaStore into album buckets for a picker. One shared instance keeps
 * the results between calls. reload clears both collections and rescans, videos first when enabled
 * and then images. Each item is filtered, then appended to a bucket keyed by display name, and
 * bucketNames records the order in which buckets first appear. getBuckets loads lazily on the
 * first call or when update is true. Only getInstance is synchronized.
 */
package com.vallelin.work.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.model.IBucket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaAlbumLoader {

    Context context;
    ContentResolver resolver;
    /**
     * Keyed by BUCKET_DISPLAY_NAME, so separate folders that share a display name are merged into
     * one bucket.
     */
    HashMap<String, IBucket> buckets = new HashMap<>();
    /**
     * Holds the order of first appearance; because videos are scanned before images, buckets found
     * in the video scan come first.
     */
    ArrayList<String> bucketNames = new ArrayList<>();
    private boolean loadVideos = false;
    private boolean loadImages = true;
    boolean loaded = false;
    
    private static MediaAlbumLoader instance;

    public static synchronized MediaAlbumLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MediaAlbumLoader(context);
        }
        return instance;
    }

    private MediaAlbumLoader(Context ctx) {
        // The application context is kept so the shared instance does not hold on to the caller's
        // Activity.
        context = ctx.getApplicationContext();
        resolver = context.getContentResolver();
    }

    public void setLoadVideos(boolean loadVideos) {
        this.loadVideos = loadVideos;
    }

    public void setLoadImages(boolean loadImages) {
        this.loadImages = loadImages;
    }

    /**
     * Clearing first stops a repeated reload from duplicating buckets or items.
     */
    public void reload() {
        bucketNames.clear();
        buckets.clear();

        if (loadVideos) {
            scanVideos();
        }

        if (loadImages) {
            scanImages();
        }

        loaded = true;
    }

    public void scanImages() {
        String[] project = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Rows come newest first, so within each media type a bucket's items stay in descending
        // modified order.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, project, null,
                null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor != null && cursor.moveToFirst()) {
            int idPos = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataPos = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int sizePos = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int datePos = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int bucketNamePos = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            do {
                int s = cursor.getInt(sizePos);
                String data = cursor.getString(dataPos);
                File file = new File(data);
                // 只保留 10KB ~ 10MB 且存在的图片
                if (s < 10 * 1024 || s > 10 * 1024 * 1024 || !file.exists()) {
                    continue;
                }
                String id = cursor.getString(idPos);

                String modifiedTime = cursor.getString(datePos);

                String bucketName = cursor.getString(bucketNamePos);
                IBucket bucket = buckets.get(bucketName);
                if (bucket == null) {
                    bucket = new IBucket();
                    bucket.itemList = new ArrayList<>();
                    bucket.bucketName = bucketName;
                    buckets.put(bucketName, bucket);
                    bucketNames.add(bucketName);
                }
                bucket.image += 1;
                bucket.total += 1;
                IAlbumItem item = new IAlbumItem();
                item._id = id;
                item.path = data;
                item.time = modifiedTime;

                item.size = s;
                bucket.itemList.add(item);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void scanVideos() {
        String[] project = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        // Only rows with MIME type video/mp4 are returned.
        String selection = MediaStore.Video.Media.MIME_TYPE + "=?";
        String[] selectionArgs = {"video/mp4"};
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, project,
                selection,
                selectionArgs, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (cursor != null && cursor.moveToFirst()) {
            int idPos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int dataPos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int sizePos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int datePos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            int durationPos = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int bucketNamePos = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            do {
                long d = cursor.getLong(durationPos);
                String data = cursor.getString(dataPos);
                File file = new File(data);
                // 只保留 1 秒 ~ 60 秒且存在的视频
                if (d < 1 * 1000 || d >= 60 * 1000 || !file.exists()) {
                    continue;
                }

                String id = cursor.getString(idPos);
                int s = cursor.getInt(sizePos);

                String modifiedTime = cursor.getString(datePos);

                String bucketName = cursor.getString(bucketNamePos);
                IBucket bucket = buckets.get(bucketName);
                if (bucket == null) {
                    bucket = new IBucket();
                    bucket.itemList = new ArrayList<>();
                    bucket.bucketName = bucketName;
                    buckets.put(bucketName, bucket);
                    bucketNames.add(bucketName);
                }
                bucket.total += 1;
                bucket.video += 1;
                IAlbumItem item = new IAlbumItem();
                item._id = id;
                item.path = data;
                item.time = modifiedTime;

                item.duration = d;
                item.isVideo = true;
                item.size = s;
                bucket.itemList.add(item);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns a new list in bucketNames order, but the IBucket objects are the ones held here, so
     * a later reload does not change buckets already returned.
     */
    public List<IBucket> getBuckets(boolean update) {
        if (update || !loaded) {
            reload();
        }
        List<IBucket> list = new ArrayList<>();
        for (String bucketName : bucketNames) {
            IBucket bucket = buckets.get(bucketName);
            list.add(bucket);
        }
        return list;
    }
}
