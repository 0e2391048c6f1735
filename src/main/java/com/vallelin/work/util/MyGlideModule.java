package com.vallelin.work.util;

import android.content.Context;

import com.a.a.d.a_2;
import com.a.a.g_2;
import com.a.a.h_2;

public class MyGlideModule implements com.a.a.f.a {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    int diskCacheSize = 1024 * 1024 * 100;// 100M
    /**
     * One eighth of the heap limit, so a 256 MB limit gives 32 MB. The same value goes to two
     * builder calls below.
     */
    int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

    @Override
    public void a(Context context, h_2 builder) {
        // 容量在磁盘的大小
        builder.a(new com.a.a.d.b.b.f(context, diskCacheSize));
        // 手机内存中的大小
        builder.a(new com.a.a.d.b.b.g(memoryCacheSize));
        // 基于内存的方式(相对与磁盘)
        builder.a(new com.a.a.d.b.a.f(memoryCacheSize));
        // PREFER_RGB_565:较低配置
        builder.a(a_2.PREFER_RGB_565);
    }

    @Override
    public void a(Context context, g_2 registry) {
    }

}
