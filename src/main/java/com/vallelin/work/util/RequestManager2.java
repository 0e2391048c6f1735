/*
 * Holds one Volley RequestQueue and an ImageLoader whose bitmaps go in a BitmapLruCache sized from
 * the device's memory class. Everything is built from the application context, and getInstance
 * creates the object once under a class lock.
 */
package com.vallelin.work.util;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.vallelin.work.activity.MyApplication;

public class RequestManager2 {
	private static RequestManager2 instance;
	private RequestQueue requestQueue;
	private static Context appContext;
	private ImageLoader imageLoader;
	int memoryClass;
	int cacheSize;

	public BitmapLruCache imageCache;

	public RequestManager2(Context appContext) {
		super();
		// The static context is overwritten by each construction, and getRequestQueue reads it.
		RequestManager2.appContext = appContext.getApplicationContext();
		requestQueue = getRequestQueue();
		ActivityManager am = ((ActivityManager) RequestManager2.appContext
				.getSystemService(Context.ACTIVITY_SERVICE));
		memoryClass = am.getMemoryClass();
		// a quarter of the app's memory class, in bytes
		cacheSize = 1048576 * memoryClass / 4;
		imageCache = new BitmapLruCache(cacheSize);
		imageLoader = new ImageLoader(requestQueue, imageCache);
	}

	public static synchronized RequestManager2 getInstance() {
		if (instance == null) {
			instance = new RequestManager2(MyApplication.getAppContext());
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		// The constructor calls this while requestQueue is still null, so the queue is created
		// there once.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext);
		}
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
