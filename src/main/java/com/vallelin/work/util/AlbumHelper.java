package com.vallelin.work.util;

import android.content.Context;

import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.model.IBucket;
import com.vallelin.work.model.ImageBucket;
import com.vallelin.work.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum album's folders of pictures, read through MediaAlbumLoader and handed out as
 * ImageBucket and ImageItem. Videos the loader may hold for the video album are left out.
 */
public class AlbumHelper {
    private static AlbumHelper instance;
    private Context context;

    private AlbumHelper() {
    }

    public static synchronized AlbumHelper getHelper() {
        if (instance == null)
            instance = new AlbumHelper();

        return instance;
    }

    /**
     * Must run before getImagesBucketList; only the application context is kept.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One bucket per folder that holds pictures, in the loader's order, newest picture first in
     * each. refresh rescans the media store; otherwise the loader's last scan is used.
     */
    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        List<ImageBucket> result = new ArrayList<ImageBucket>();
        List<IBucket> buckets = MediaAlbumLoader.getInstance(context).getBuckets(refresh);
        for (IBucket bucket : buckets) {
            List<ImageItem> images = new ArrayList<ImageItem>();
            for (IAlbumItem item : bucket.getItemList()) {
                if (item.isVideo()) {
                    continue;
                }
                // No thumbnail file: ImageItem decodes the picture itself, sampled down.
                images.add(new ImageItem(item._id, null, item.getPath(), item.getSize(), null, false));
            }
            if (images.isEmpty()) {
                continue;
            }
            ImageBucket imageBucket = new ImageBucket();
            imageBucket.bucketName = bucket.getBucketName();
            imageBucket.imageList = images;
            imageBucket.count = images.size();
            result.add(imageBucket);
        }
        return result;
    }
}
