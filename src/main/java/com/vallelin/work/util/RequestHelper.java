/*
 * Sends GET requests through one shared Volley queue and hands each response body to a caller's
 * Handler as a Message. getInstance lazily builds a single helper tied to the application context.
 * The constructor creates the queue through getRequestQueue, so requestString can add to
 * mRequestQueue directly. A successful response becomes message.obj, tagged with the caller's what
 * code. The error listener is empty, so a failed request sends no message at all.
 */
package com.vallelin.work.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class RequestHelper {

    private static RequestHelper mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Static and set to the application context rather than the caller's context, so the
     * long-lived queue does not hold an Activity alive.
     */
    private static Context mCtx;

    public RequestHelper(Context context) {
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    public static synchronized RequestHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestHelper(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    /**
     * The what value is copied into every Message, so one Handler can tell apart the replies to
     * several requests.
     */
    public void requestString(String url, final int what, final Handler handler) {
        StringRequest myReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        deliverResponse((String) response);
                    }

                    public void deliverResponse(String response) {
                        Message message = new Message();
                        message.obj = response;
                        message.what = what;
                        handler.sendMessage(message);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        // mRequestQueue was already created in the constructor, so the request can be added
        // without going through getRequestQueue.
        mRequestQueue.add(myReq);
    }
}
