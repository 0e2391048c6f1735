package com.vallelin.work.util;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * The weekly-pay screens' name for RequestManager: the same queue, each reply a Message with the
 * given what and the body, or "error", in obj.
 */
public class HttpManager {
    private static HttpManager instance;

    public static synchronized HttpManager getInstance() {
        if (instance == null)
            instance = new HttpManager();

        return instance;
    }

    public void get(String url, int what, Handler handler) {
        RequestManager.getInstance().get(url, what, handler);
    }

    public void post(String url, int what, Handler handler, Map<String, String> params) {
        RequestManager.getInstance().postForm(url, what, handler, params);
    }

    /**
     * Text fields and an optional JPEG part "uploadimg"; a null bitmap sends the fields only.
     */
    public void upload(String url, int what, Handler handler, HashMap<String, String> params, Bitmap bitmap) {
        RequestManager.getInstance().uploadFormAndImage(url, what, handler, params, bitmap);
    }

    /**
     * The bitmap alone as the JPEG part "uploadimg". It is not recycled, so the screen can show it
     * and send it again.
     */
    public void uploadBitmap(String url, int what, Handler handler, Bitmap bitmap) {
        RequestManager.getInstance().uploadImageKeepBitmap(url, what, handler, bitmap);
    }
}
