package com.vallelin.work.util;

import com.android.volley.toolbox.ImageLoader;

/**
 * Another name for RequestManager2's process-wide Volley ImageLoader and its in-memory cache.
 */
public class VolleyManager {
    private static VolleyManager instance;

    public static synchronized VolleyManager getInstance() {
        if (instance == null)
            instance = new VolleyManager();

        return instance;
    }

    public ImageLoader getImageLoader() {
        return RequestManager2.getInstance().getImageLoader();
    }
}
