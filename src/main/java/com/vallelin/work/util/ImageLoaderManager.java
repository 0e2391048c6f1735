package com.vallelin.work.util;

import com.android.volley.toolbox.ImageLoader;

/**
 * Another name for RequestManager2's process-wide Volley ImageLoader and its in-memory cache.
 */
public class ImageLoaderManager {
    private static ImageLoaderManager instance;

    public static synchronized ImageLoaderManager getInstance() {
        if (instance == null)
            instance = new ImageLoaderManager();

        return instance;
    }

    public ImageLoader getImageLoader() {
        return RequestManager2.getInstance().getImageLoader();
    }
}
