package com.vallelin.work.util;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;

/**
 * Another name for RequestManager2's process-wide Volley ImageLoader and its in-memory cache.
 */
public class MyImageLoader {
    private static MyImageLoader instance;

    public static synchronized MyImageLoader getInstance() {
        if (instance == null)
            instance = new MyImageLoader();

        return instance;
    }

    /**
     * RequestManager2 keeps the application context itself, so the given one is not needed.
     */
    public static MyImageLoader getInstance(Context context) {
        return getInstance();
    }

    public ImageLoader getImageLoader() {
        return RequestManager2.getInstance().getImageLoader();
    }
}
