/*
 * Fetches one company's details, then shows its name and address and pins its position on a Baidu
 * map. onCreate starts the SDK, builds the map and sends the request tagged what 0. The reply
 * comes back on MapHandler, which passes it to handleCompany only while the activity still exists
 * and is not destroyed. handleCompany fills in the text first and touches the map only when a
 * two-part position is present. The map view's lifecycle follows the activity's onResume, onPause
 * and onDestroy.
 */
package com.vallelin.work.activity.job;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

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
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.Company;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Where the company of the "companyid" extra is: its info comes from "/company/detail.php", the
 * map is centred on its position ("longitude,latitude") with a marker, and its name and address
 * show under the map.
 */
public class CompanyMapActivity extends BaseActivity {
    private MapView mapView;
    private BaiduMap baiduMap;
    private TextView nameView;
    private TextView addressView;

    /**
     * Receives the reply of the detail request; it holds the activity only weakly.
     */
    private MapHandler handler = new MapHandler(this);
    /**
     * Set in onDestroy and checked by MapHandler, so a reply already queued never reaches a
     * destroyed map.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK is initialized before the layout holding the MapView is inflated.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_company_map);

        mapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        nameView = (TextView) findViewById(R.id.name);
        addressView = (TextView) findViewById(R.id.address);

        String query = "companyid=" + getIntent().getStringExtra("companyid");
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/company/detail.php", query), 0, handler);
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

    @Override
    protected void onDestroy() {
        destroyed = true;
        // The flag is set and pending messages are cleared before teardown, so no reply runs
        // against the map while it is being destroyed or afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        mapView.onDestroy();
    }

    private void handleCompany(String result) {
        if (TextUtils.equals("error", result)) {
            addressView.setText(getString(R.string.job_label_company_map_empty));
            return;
        }
        Company company;
        try {
            JSONObject json = new JSONObject(result);
            // A missing "companyInfo" key throws here and ends in the catch, which shows the same
            // empty-map message as an "error" reply.
            company = new Gson().fromJson(json.getJSONObject("companyInfo").toString(), Company.class);
        } catch (Exception e) {
            e.printStackTrace();
            addressView.setText(getString(R.string.job_label_company_map_empty));
            return;
        }

        // The short name when there is one, otherwise the full name.
        nameView.setText(TextUtils.isEmpty(company.getShortname()) ? company.getName() : company.getShortname());
        nameView.setVisibility(View.VISIBLE);
        addressView.setText(getString(R.string.company_address) + company.getAddress());

        // pos holds "longitude,latitude"; a company without one keeps the map where it is.
        String[] pos = company.getPos() == null ? new String[0] : company.getPos().split(",");
        if (pos.length != 2) {
            return;
        }
        // LatLng takes latitude first, so the parts are swapped: "116.40,39.90" gives latitude
        // 39.90 and longitude 116.40.
        LatLng point = new LatLng(Double.parseDouble(pos[1]), Double.parseDouble(pos[0]));
        // Moves the view straight to the point at zoom level 16 before the marker is added there.
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).zoom(16).build());
        baiduMap.setMapStatus(update);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker));
        baiduMap.addOverlay(new MarkerOptions().position(point).icon(icon));
    }

    /**
     * Holds the activity weakly, so a late reply does not keep a closed screen alive.
     */
    private static class MapHandler extends Handler {
        private final WeakReference<CompanyMapActivity> activityRef;

        MapHandler(CompanyMapActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanyMapActivity activity = activityRef.get();
            // Messages with any other what are dropped as well; onCreate only sends 0.
            if (activity != null && !activity.destroyed && msg.what == 0) {
                activity.handleCompany((String) msg.obj);
            }
        }
    }
}
