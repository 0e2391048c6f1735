// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map controller of a MapView. It keeps
// the map status (centre and zoom, Beijing at level 12 until set), the overlays added, the info
// window shown and the marker-click listener, which a tap on a marker's icon in the MapView calls.
// Screen positions come from a Web Mercator projection of 256 dp tiles around the centre; there
// are no map tiles behind the overlays.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        refresh();
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.status;
        LatLng target = next.target != null ? next.target : status.target;
        float zoom = Float.isNaN(next.zoom) ? status.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        status = new MapStatus(target, zoom);
        mapView.statusChanged();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        refresh();
        return overlay;
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        mapView.addInfoWindowView(window.view);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    MapStatus status() {
        return status;
    }

    InfoWindow infoWindow() {
        return infoWindow;
    }

    void zoomBy(float delta) {
        setMapStatus(new MapStatusUpdate(new MapStatus.Builder().zoom(status.zoom + delta).build()));
    }

    int mapType() {
        return mapType;
    }

    void refresh() {
        mapView.invalidate();
    }

    /** Size in pixels of the whole world at the current zoom. */
    double worldSize() {
        return 256.0 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, status.zoom);
    }

    /** The view point where a position is drawn, the map's centre being the view's centre. */
    PointF toScreen(LatLng point) {
        double world = worldSize();
        double[] p = mercator(point, world);
        double[] c = mercator(status.target, world);
        return new PointF((float) (p[0] - c[0] + mapView.getWidth() / 2.0),
                (float) (p[1] - c[1] + mapView.getHeight() / 2.0));
    }

    private static double[] mercator(LatLng point, double world) {
        double x = (point.longitude + 180.0) / 360.0 * world;
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        return new double[]{x, y};
    }

    void drawOverlays(Canvas canvas) {
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Marker)) {
                overlay.draw(canvas, this);
            }
        }
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                overlay.draw(canvas, this);
            }
        }
    }

    /** A tap at the view point (x, y): the topmost marker whose icon covers it is clicked. */
    boolean tap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker && ((Marker) overlay).covers(this, x, y)) {
                return markerClickListener != null && markerClickListener.onMarkerClick((Marker) overlay);
            }
        }
        return false;
    }

    void clear() {
        hideInfoWindow();
        overlays.clear();
        markerClickListener = null;
        refresh();
    }
}
