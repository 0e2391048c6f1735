// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map view, a plain FrameLayout with no
// map tiles. It draws its BaiduMap's overlays (polygons, marker icons) over a blank map ground,
// holds the info window's view as a child placed at its position, has "+"/"-" zoom buttons and a
// scale text (each shown or hidden as asked), and passes a tap on a marker's icon to the map's
// marker-click listener. While paused it ignores taps.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

    private static final int GROUND_COLOR = Color.rgb(0xF5, 0xF3, 0xF0);

    private final BaiduMap map;
    private final LinearLayout zoomControls;
    private final TextView scaleView;
    private boolean paused;
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        map = new BaiduMap(this);

        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton(context, "+", 1f));
        zoomControls.addView(zoomButton(context, "-", -1f));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));

        scaleView = new TextView(context);
        scaleView.setTextColor(Color.DKGRAY);
        addView(scaleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
        updateScale();
    }

    private Button zoomButton(Context context, String text, final float delta) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.zoomBy(delta);
            }
        });
        return button;
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
        scaleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    /**
     * Only clears the map's overlays, while Baidu's MapView.onDestroy releases the whole map view.
     */
    public void onDestroy() {
        map.clear();
    }

    void addInfoWindowView(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
    }

    void statusChanged() {
        updateScale();
        requestLayout();
        invalidate();
    }

    /** Scale text: the round distance (1, 2 or 5 times a power of ten) nearest under 80 dp. */
    private void updateScale() {
        double metresPerPixel = 2 * Math.PI * 6378137.0
                * Math.cos(Math.toRadians(map.status().target.latitude)) / map.worldSize();
        double metres = 80 * getResources().getDisplayMetrics().density * metresPerPixel;
        double power = Math.pow(10, Math.floor(Math.log10(metres)));
        double round = metres >= 5 * power ? 5 * power : metres >= 2 * power ? 2 * power : power;
        scaleView.setText(round >= 1000 ? Math.round(round / 1000) + "公里" : Math.round(round) + "米");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow();
        if (window != null && window.view.getParent() == this && window.position != null) {
            PointF p = map.toScreen(window.position);
            window.view.setTranslationX(p.x - window.view.getMeasuredWidth() / 2f);
            window.view.setTranslationY(p.y + window.yOffset - window.view.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (map.mapType() == BaiduMap.MAP_TYPE_NORMAL) {
            canvas.drawColor(GROUND_COLOR);
        }
        map.drawOverlays(canvas);
        super.dispatchDraw(canvas);
    }

    /**
     * Only a tap is acted on here. A drag or pinch moves nothing, unlike Baidu's MapView, which
     * pans and zooms the map by gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paused) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    map.tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
