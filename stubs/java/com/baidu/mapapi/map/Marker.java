// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a marker on the map, its icon drawn with
// the bottom centre on its position; it carries the caller's extra bundle.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private BitmapDescriptor icon;
    private Bundle extraInfo;

    Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    /** Whether the icon, as drawn at the map's status, covers the view point (x, y). */
    boolean covers(BaiduMap map, float x, float y) {
        Bitmap bitmap = icon != null ? icon.getBitmap() : null;
        if (bitmap == null || position == null) {
            return false;
        }
        PointF p = map.toScreen(position);
        return x >= p.x - bitmap.getWidth() / 2f && x <= p.x + bitmap.getWidth() / 2f
                && y >= p.y - bitmap.getHeight() && y <= p.y;
    }

    @Override
    void draw(Canvas canvas, BaiduMap map) {
        Bitmap bitmap = icon != null ? icon.getBitmap() : null;
        if (bitmap == null || position == null) {
            return;
        }
        PointF p = map.toScreen(position);
        canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
    }
}
