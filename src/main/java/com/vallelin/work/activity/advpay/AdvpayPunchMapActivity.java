/*
 * Shows one on-duty or off-duty punch on a Baidu map. The activity works in two modes, chosen by
 * the "punch" extra. In punch mode it asks for location permission and gets a fix, which fills
 * position and address and draws a marker, an address bubble and the work-area polygon. The user
 * can then take a photo and, after a confirm dialog, upload the form and photo; the reply comes
 * back through ResultHandler to handlePunchResult. In view mode it draws the stored position and
 * loads the stored photo from its URL. The fields position, address, photo and photoFile are
 * shared between the location callback, the camera result and the upload.
 */
package com.vallelin.work.activity.advpay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvpayPunchMapActivity extends BaseActivity {

    /**
     * Map controller taken from mapView in initViews. Markers, the polygon and the info window are
     * all added through it.
     */
    private BaiduMap baiduMap;
    private MapView mapView;
    private TextView punchButton;

    private String title;
    private String orderId;
    /**
     * Stored as "longitude,latitude". It comes from the intent in view mode and is replaced by
     * each location fix in punch mode.
     */
    private String position;
    /**
     * JSON array of objects with "lat" and "lng" keys, drawn as the area polygon.
     */
    private String areaJson;
    private String address;
    /**
     * 1 selects the on-duty title; any other value selects the off-duty title. It is sent
     * unchanged as the "type" form field.
     */
    private int type;

    private MyNetworkImageView photoView;

    /**
     * Receives the upload reply as message what 1, which matches the code passed to
     * uploadFormAndImage.
     */
    private ResultHandler resultHandler = new ResultHandler(this);
    private boolean isPunch; // true打卡 false查看

    /**
     * Fixed output file that the camera writes to. It is kept across recreation so the camera
     * result can still be read.
     */
    private File photoFile;
    /**
     * Bitmap that is shown and uploaded. It stays null until a photo is taken and is recycled in
     * onDestroy.
     */
    private Bitmap photo;

    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        //注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_advpay_map);
        // If the activity is recreated while the camera app is open, the saved path is restored
        // here so onActivityResult can load the photo.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
        isPunch = getIntent().getBooleanExtra("punch", true);// 默认为打卡
        orderId = getIntent().getStringExtra("ordid");
        type = getIntent().getIntExtra("type", 1);
        address = getIntent().getStringExtra("address");
        position = getIntent().getStringExtra("pos");
        String photourl = getIntent().getStringExtra("photourl");
        areaJson = getIntent().getStringExtra("area");

        // The title is used for the header, the punch button and the confirm text. For example, a
        // date extra is put in front of the on-duty title.
        title = type == 1 ? getString(R.string.on_punch) : getString(R.string.off_punch);
        String date = getIntent().getStringExtra("date");
        if (!TextUtils.isEmpty(date)) {
            title = date + title;
        }
        initViews();

        // In punch mode the position comes from a live fix. In view mode the intent's "pos" is
        // drawn at once and the stored photo is loaded from photourl.
        if (isPunch) {
            requestLocationPermission();
        } else {
            showLocationOnMap();
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            photoView.setImageUrl(photourl, imageLoader);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view must be told about each lifecycle step; onResume and onPause forward in the
        // same way.
        mapView.onDestroy();

        // Stops location updates so the listener no longer calls showLocationOnMap after the
        // activity is gone.
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient = null;
        }
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
            photo = null;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request code 1 matches openCamera. When the capture is cancelled the result is not
            // RESULT_OK, so any earlier photo is kept.
            if (resultCode == Activity.RESULT_OK && requestCode == 1) {
                if (photoFile != null) {
                    String path = photoFile.getAbsolutePath();

                    if (!TextUtils.isEmpty(path)) {
                        // The photo is read from photoFile, where the camera wrote it, not from
                        // the result intent; 1080 and 1920 are passed as the target size.
                        photo = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
                        photoView.setLocalImageBitmap(photo);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestLocationPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();
        // When permission is already granted, location starts at once. When it is missing but the
        // helper says not to ask, nothing starts, position stays empty, and the punch button only
        // shows the check-location toast.
        if (!helper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (helper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                helper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            startLocation();
        }

        if (permissions.size() > 0) {
            // Request code 12 is handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),
                    12);
        }
    }

    /**
     * Returns false only when it has just asked for storage or camera permission under code 11.
     * That code has no case in onRequestPermissionsResult, so the user taps the photo again after
     * granting.
     */
    private boolean checkCameraPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();
        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!helper.hasPermission(Manifest.permission.CAMERA)
                && helper.shouldRequestPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
            helper.recordPermissionRequest(Manifest.permission.CAMERA);
        }

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 11);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 12:
                // Only one permission is requested under code 12, so the first result is enough.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocation();
                } else {
                    Toast.makeText(this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openCamera() {
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each capture overwrites the same file in external storage.
        photoFile = new File(Environment.getExternalStorageDirectory(), "punch_photo.jpg");//将这个拍摄存放
        Uri uri = CommonUtils.getFileUri(this, photoFile);

        Intent mintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);//把指定的uri传给相机
        mintent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // Code 1 makes onActivityResult load the captured file.
        startActivityForResult(mintent, 1);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title)).setText(title);
        photoView = (MyNetworkImageView) findViewById(R.id.photo);
        photoView.setDefaultImageResId(R.drawable.photo_default);

        // 获取地图控件引用
        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        punchButton = (TextView) findViewById(R.id.punch);
        punchButton.setText(title);
        punchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A punch needs a position. Until a fix arrives, or when the intent gave none,
                // only the toast is shown.
                if (TextUtils.isEmpty(position)) {
                    Toast.makeText(AdvpayPunchMapActivity.this, getString(R.string.check_location), Toast.LENGTH_SHORT).show();
                } else {
                    AdvpayPunchMapActivity.this.confirmPunch();
                }
            }
        });

        // The click listener is cleared first and set only in punch mode, so in view mode tapping
        // the photo does nothing.
        photoView.setOnClickListener(null);
        if (isPunch) {
            punchButton.setVisibility(View.VISIBLE);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!checkCameraPermissions()) return;
                    openCamera();
                }
            });
        }
    }

    private void startLocation() {
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // Asks for bd09ll coordinates, which is the same system the map draws in, so the fix is
        // placed without conversion.
        option.setCoorType("bd09ll");// 坐标系
        option.setPriority(LocationClientOption.NetWorkFirst);// 设置网络优先
        locationClient.setLocOption(option);

        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) return;
                // Coordinates equal to Double.MIN_VALUE are skipped, so position is never set from
                // them.
                if (location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                    return;
                }

                // Written as longitude first, which is the order showLocationOnMap splits and
                // reads back.
                position = location.getLongitude() + "," + location.getLatitude();
                address = location.getAddrStr();
                // Each accepted fix adds another marker and polygon, because showLocationOnMap
                // never clears earlier overlays.
                showLocationOnMap();
            }
        });
        locationClient.start();
    }

    private void showLocationOnMap() {
        // An empty position draws nothing. This happens in view mode without a "pos" extra, or
        // before the first fix.
        if (TextUtils.isEmpty(position)) return;
        String[] pos = position.split(",");
        // pos[0]是经度 pos[1]是纬度
        double lng = Double.parseDouble(pos[0]);
        double lat = Double.parseDouble(pos[1]);
        // LatLng takes latitude first, which is the reverse of the stored string.
        LatLng llA = new LatLng(lat, lng);

        MapStatus mMapStatus = new MapStatus.Builder().target(llA).zoom(16).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        baiduMap.setMapStatus(mMapStatusUpdate);

        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker);
        // The marker icon is scaled to a fixed 75 by 98 pixels, whatever the screen density.
        Bitmap scaled = Bitmap.createScaledBitmap(original, 75, 98, false);
        BitmapDescriptor bdA = BitmapDescriptorFactory.fromBitmap(scaled);
        MarkerOptions ooA = new MarkerOptions().position(llA).icon(bdA);
        Marker marker = (Marker) (baiduMap.addOverlay(ooA));

        showAddressWindow(marker);

        if (!TextUtils.isEmpty(areaJson)) {
            List<LatLng> pts = new ArrayList<>();
            try {
                JSONArray points = new JSONArray(areaJson);
                for (int i = 0; i < points.length(); i++) {
                    JSONObject jo = points.getJSONObject(i);
                    // optDouble gives NaN for a missing key, so a point without lat or lng still
                    // becomes a vertex.
                    double latitude = jo.optDouble("lat");
                    double longitude = jo.optDouble("lng");
                    pts.add(new LatLng(latitude, longitude));
                }

                PolygonOptions polygonOption = new PolygonOptions();
                polygonOption.points(pts);
                polygonOption.fillColor(Color.parseColor("#a6ffffff"));
                polygonOption.stroke(new Stroke(2, Color.parseColor("#a63a6bdb")));
                baiduMap.addOverlay(polygonOption);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAddressWindow(Marker marker) {
        int padding = DensityUtil.dpToPx(this, 10);
        TextView textView = new TextView(getApplicationContext());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(ContextCompat.getColor(this, R.color.main2));
        textView.setBackgroundResource(R.drawable.location_tip);
        // Long addresses wrap at 70 percent of the screen width.
        textView.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.7f));
        textView.setText(address);

        // The bubble is anchored at the marker with a y offset of -100.
        InfoWindow mInfoWindow = new InfoWindow(textView, marker.getPosition(), -100);
        baiduMap.showInfoWindow(mInfoWindow);
    }

    private void confirmPunch() {
        String text = "确认" + title + "吗？";
        ConfirmDialog dig = new ConfirmDialog(this, text);
        dig.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The upload starts only from the confirm button of the dialog.
                submitPunch();
            }
        });
        dig.show();
    }

    private void submitPunch() {
        HashMap<String, String> map = new HashMap<>();
        map.put("ordid", orderId);
        map.put("type", String.valueOf(type));
        map.put("pos", position);
        map.put("address", address);
        String url = ApiUrls.buildApiUrl("/advpay/punch.php", "");
        // photo is whatever the last capture produced, and it is null when no photo was taken.
        RequestManager.getInstance().uploadFormAndImage(url, 1, resultHandler, map, photo);
        // The button stays disabled while the upload runs, so one confirm cannot send two punches.
        // handlePunchResult enables it again.
        punchButton.setEnabled(false);
        punchButton.setClickable(false);
    }

    private void handlePunchResult(String response) {
        // The button is enabled again before the reply is checked, so every outcome, including an
        // error or a parse failure, allows another try.
        punchButton.setClickable(true);
        punchButton.setEnabled(true);

        // The string "error" marks a failed request; no dialog is shown for it.
        if (TextUtils.equals(response, "error")) {
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            int ret = result.optInt("ret");
            // ret 1 means success; any other value shows the server's "message" text.
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("ADVPAY_PUNCH");
                // The local "ADVPAY_PUNCH" broadcast tells receivers in this app that a punch was
                // recorded.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                showSuccessDialog();
            } else {
                String msg = result.optString("message");
                showErrorDialog(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSuccessDialog() {
        HintDialog dig = new HintDialog(this, getString(R.string.punch_success));
        dig.hideTitle();
        dig.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                // Closing the activity on OK returns the user to the caller after a successful
                // punch.
                AdvpayPunchMapActivity.this.finish();
            }
        });
        dig.show();
    }

    private void showErrorDialog(String msg) {
        HintDialog dig = new HintDialog(this, msg);
        dig.hideTitle();
        dig.show();
    }

    /**
     * The handler is static and holds only a weak reference, so a pending reply does not keep a
     * destroyed activity alive. If the activity has been collected, the reply is dropped.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<AdvpayPunchMapActivity> activityRef;

        public ResultHandler(AdvpayPunchMapActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activityRef.get().handlePunchResult((String) msg.obj);
                    break;
            }
        }
    }
}
