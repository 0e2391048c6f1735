package com.vallelin.work.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Map;

/**
 * The screens' name for RequestManager: the same queue and the same replies, a Message with the
 * given what and the body, or "error", in obj.
 */
public class ActivityApiRequest {
    private static ActivityApiRequest instance;

    public static synchronized ActivityApiRequest getInstance() {
        if (instance == null)
            instance = new ActivityApiRequest();

        return instance;
    }

    /**
     * RequestManager keeps the application context itself, so the given one is not needed.
     */
    public static ActivityApiRequest getInstance(Context context) {
        return getInstance();
    }

    public void addGetRequestQueue(String url, int what, Handler handler) {
        RequestManager.getInstance().get(url, what, handler);
    }

    public void addPostRequestQueue(String url, int what, Handler handler, Map<String, String> map) {
        RequestManager.getInstance().postForm(url, what, handler, map);
    }

    /**
     * Posts the bitmap as the JPEG part "uploadimg". The bitmap is recycled once sent.
     */
    public void addImageUploadRequestQueue(String url, int what, Handler handler, Bitmap bitmap) {
        RequestManager.getInstance().uploadImage(url, what, handler, bitmap);
    }
}
