/*
 * Records a start or end punch for one order on one date, showing the device's position on a Baidu
 * map. onCreate reads the order id, date and punch flag from the intent, binds the views, asks the
 * server for that day's punches and starts location once the fine-location permission is held.
 * Location fixes fill currentPosition and the address label, and either button submits them with
 * type 1 or 2. PunchHandler routes reply code 1 to handlePunchInfoResult and code 2 to
 * onPunchSubmitted. A successful submit broadcasts ORDER_PUNCH so CalendarActivity reloads, then
 * reloads this day's info, which disables the button just used.
 */
package com.vallelin.work.activity.order;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PunchActivity extends BaseActivity {
    private String orderId, date;

    private LocationClient locationClient;
    private MapView mapView;
    private BaiduMap baiduMap;

    private TextView addressText, timeText;

    private TextView punchButton, offPunchButton;

    private PunchHandler handler = new PunchHandler(this);

    /**
     * Holds "longitude,latitude" from the latest fix; while it is empty both buttons show a toast
     * instead of submitting.
     */
    private String currentPosition = "";

    /**
     * False when the date is not today (from CalendarActivity); defaults to true when the extra is
     * absent.
     */
    private boolean punchEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK is initialized before setContentView because the layout holds the MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_order_punch);

        orderId = getIntent().getStringExtra("ordid");
        date = getIntent().getStringExtra("date");
        punchEnabled = getIntent().getBooleanExtra("punch", true);
        // initViews binds the views and button listeners. It must run before loadPunchInfo and
        // startLocation, whose callbacks write to those views.
        initViews();

        loadPunchInfo();

        PermissionHelper permissionHelper = new PermissionHelper(this);
        // If the permission is missing and PermissionHelper declines a new request, location never
        // starts, so currentPosition stays empty and every punch attempt stops at the toast.
        if (!permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (permissionHelper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        12);
                permissionHelper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            // 获取位置
            startLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards the activity lifecycle to the MapView, as onResume and onPause also do.
        mapView.onDestroy();
        // The client is null when location never started, for example when the permission was
        // denied.
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient = null;
        }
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 12) {
            // An empty result array, which happens when the request is cancelled, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 定位
                startLocation();
            } else {
                Toast.makeText(this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static class PunchHandler extends Handler {
        private final WeakReference<PunchActivity> activityRef;

        public PunchHandler(PunchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null)
                return;
            switch (msg.what) {
                case 1:
                    activityRef.get().handlePunchInfoResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().onPunchSubmitted((String) msg.obj);
                    break;
            }
        }
    }

    private void initViews() {
        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        addressText = (TextView) findViewById(R.id.address);
        timeText = (TextView) findViewById(R.id.time);

        punchButton = (TextView) findViewById(R.id.punch);
        punchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 上班打卡
                if (TextUtils.isEmpty(currentPosition)) {
                    Toast.makeText(PunchActivity.this, getString(R.string.check_location), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Type 1 is the start punch; the end-punch button below sends type 2.
                submitPunch(1);
            }
        });
        offPunchButton = (TextView) findViewById(R.id.off_punch);
        offPunchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 下班打卡
                if (TextUtils.isEmpty(currentPosition)) {
                    Toast.makeText(PunchActivity.this, getString(R.string.check_location), Toast.LENGTH_SHORT).show();
                    return;
                }
                submitPunch(2);
            }
        });
        // For a day other than today both buttons start disabled. handlePunchInfoResult also
        // disables each button once its punch exists.
        if (!punchEnabled) {
            punchButton.setEnabled(false);
            punchButton.setClickable(false);
            punchButton.setBackgroundResource(R.drawable.button_unable);
            offPunchButton.setEnabled(false);
            offPunchButton.setClickable(false);
            offPunchButton.setBackgroundResource(R.drawable.button_unable);
        }
    }

    private void startLocation() {
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // Coordinates come back as Baidu's bd09ll latitude and longitude, the same system the map
        // uses.
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                if (bdLocation == null)
                    return;

                // A fix with either coordinate equal to Double.MIN_VALUE is skipped, leaving the
                // previous position and address in place.
                if (bdLocation.getLatitude() != Double.MIN_VALUE && bdLocation.getLongitude() != Double.MIN_VALUE) {
                    currentPosition = bdLocation.getLongitude() + "," + bdLocation.getLatitude();
                    showLocationMarker(currentPosition);
                    addressText.setText(bdLocation.getAddrStr());
                }
            }
        });
        locationClient.start();
    }

    private void showLocationMarker(String position) {
        String[] temp = position.split(",");
        // The stored string is longitude first, so "116.4,39.9" becomes LatLng(39.9, 116.4).
        LatLng latLng = new LatLng(Double.parseDouble(temp[1]), Double.parseDouble(temp[0]));
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus
                .Builder().target(latLng).zoom(16f).build());
        baiduMap.setMapStatus(msu);
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ico_marker), 75, 98, false));
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap);
        baiduMap.addOverlay(option);
    }

    private void loadPunchInfo() {
        String params = "ordid=" + orderId +
                "&date=" + date;
        String url = ApiUrls.buildApiUrl("/order/punch_info.php", params);
        RequestManager.getInstance().get(url, 1, handler);
    }

    private void handlePunchInfoResult(String result) {
        if (TextUtils.equals(result, "error")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Only ret 1 updates the screen; any other value, the "error" string or invalid JSON
            // leaves the views as they were.
            if (jsonObject.optInt("ret", 0) == 1) {
                // A present onPunchInfo or offPunchInfo object means that punch exists; its time
                // is shown and its button is relabelled and disabled, so each punch can be sent
                // once per loaded day.
                JSONObject onPunchInfo = jsonObject.optJSONObject("onPunchInfo");
                String time = "";
                if (onPunchInfo != null) {
                    time += "上班打卡时间：" + onPunchInfo.optString("ctime");
                    punchButton.setText(getString(R.string.on_punched));
                    punchButton.setEnabled(false);
                    punchButton.setClickable(false);
                    punchButton.setBackgroundResource(R.drawable.button_unable);
                } else {
                    time += "";
                    time += "上班打卡时间：未设置";
                }
                JSONObject offPunchInfo = jsonObject.optJSONObject("offPunchInfo");
                if (offPunchInfo != null) {
                    time += "\n下班打卡时间：" + offPunchInfo.optString("ctime");
                    offPunchButton.setText(getString(R.string.off_punched));
                    offPunchButton.setEnabled(false);
                    offPunchButton.setClickable(false);
                    offPunchButton.setBackgroundResource(R.drawable.button_unable);
                } else {
                    time += "\n下班打卡时间：未设置";
                }
                timeText.setText(time);
                // When both punches exist, the end punch's address is shown, falling back to the
                // start punch's when it is empty. This replaces any address from a location fix,
                // and that text is what a later submit sends.
                if (onPunchInfo != null && offPunchInfo != null) {
                    String addr = !TextUtils.isEmpty(offPunchInfo.optString("address")) ?
                            offPunchInfo.optString("address") : onPunchInfo.optString("address");
                    if (!TextUtils.isEmpty(addr))
                        addressText.setText(addr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitPunch(int type) {
        Map<String, String> params = new HashMap<>();
        params.put("ordid", orderId);
        params.put("type", String.valueOf(type));
        // The position is sent as the raw "longitude,latitude" string built in the location
        // listener.
        params.put("pos", currentPosition);
        // Sends whatever the address label shows, which is either the fix's address or a stored
        // one set by handlePunchInfoResult.
        params.put("address", addressText.getText().toString());
        // Reply code 2 sends the server's answer to onPunchSubmitted.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/order/punch.php", ""),
                2,
                handler,
                params);
    }

    private void onPunchSubmitted(String result) {
        if (TextUtils.equals(result, "error")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt returns 0 when "ret" is missing, so such a reply is shown as a failure with
            // the server's msg text.
            if (jsonObject.optInt("ret") == 1) {
                Intent intent = new Intent();
                // Matches the action CalendarActivity listens for, so its calendar reloads the
                // displayed month.
                intent.setAction("ORDER_PUNCH");
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(intent);
                loadPunchInfo();
            } else {
                Toast.makeText(this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
