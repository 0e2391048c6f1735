package com.vallelin.work.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Implementation of Volley's ImageCache interface that uses
 * LruCache as the cache mechanism.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	/**
	 * Returns bytes, so the cache's max size is a byte budget. The least recently used entries are
	 * evicted beyond it.
	 */
	@Override
	protected int sizeOf(String key, Bitmap value) {
		return bitmapSize(key, value);
	}

	/**
	 * @param sizeInBytes
	 *            Cache size in bytes.
	 */
	public BitmapLruCache(int sizeInBytes) {
		super(sizeInBytes);
	}

	/**
	 * Measure item size in bytes rather than units which is more practical for
	 * a bitmap cache
	 */
	protected int bitmapSize(String key, Bitmap bitmap) {
		// Row stride times height, e.g. 100x100 ARGB_8888: 400 * 100 = 40000 bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

}
