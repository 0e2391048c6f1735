// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): something drawn on a BaiduMap.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {

    BaiduMap map;

    abstract void draw(Canvas canvas, BaiduMap map);

    void changed() {
        if (map != null) {
            map.refresh();
        }
    }
}
