/*
 * Shows one marker on a map, centred on the "longitude,latitude" string passed in the "pos" extra,
 * at a fixed zoom. The SDK is initialised before the layout holding the MapView is inflated.
 * Resume, pause and destroy are forwarded to the MapView so it follows the activity's lifecycle.
 */
package com.vallelin.work.activity.general;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class MapActivity extends BaseActivity {

    private MapView mapView;
    private BaiduMap baiduMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_map);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView is only created in initViews, which onCreate always runs before this.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    private void initViews() {

        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        showMarker();
    }

    private void showMarker() {
        // "pos" holds "longitude,latitude"
        String pos = getIntent().getStringExtra("pos");
        // "121.5,31.2" gives LatLng(31.2, 121.5): index 1 is latitude and index 0 is longitude. A
        // missing extra or a value without a comma throws here.
        String[] poss = pos.split(",");
        LatLng point = new LatLng(Double.parseDouble(poss[1]), Double.parseDouble(poss[0]));

        // The map centres on the point at zoom level 16 before the marker is added.
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).zoom(16).build());
        baiduMap.setMapStatus(msu);

        // The marker icon is decoded from a bundled drawable and placed exactly at the parsed
        // point.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker));
        MarkerOptions overlay = new MarkerOptions().position(point).icon(icon);
        baiduMap.addOverlay(overlay);
    }

}
