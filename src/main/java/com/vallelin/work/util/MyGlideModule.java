/*
 * Configures Glide's caches and decode format through the GlideModule hooks. applyOptions sets
 * sizes on the builder, and registerComponents adds nothing.
 */
package com.vallelin.work.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class MyGlideModule implements GlideModule {
    int diskCacheSize = 1024 * 1024 * 100;// 100M
    /**
     * The int cast applies to maxMemory() before the division. With a 256 MB heap limit this gives
     * 268435456 / 8 = 33554432 bytes, a size used for both the memory cache and the bitmap pool.
     */
    int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 容量在磁盘的大小
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));
        // 手机内存中的大小
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        // 基于内存的方式(相对与磁盘)
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSize));
        // PREFER_RGB_565:较低配置
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
    }

}
