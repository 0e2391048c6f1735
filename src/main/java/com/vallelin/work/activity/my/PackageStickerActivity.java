/*
 * Lets the user submit a name together with the nearest store, accepted only when that store lies
 * within 200 m of the device. Two inputs arrive independently: sticker_info supplies the prefilled
 * name and the store list, and the location client supplies currentLocation. Both paths end in
 * updateNearestStore, which does nothing until both exist, so either may arrive first. The chosen
 * store id is kept in storeId, which the submit button requires. Replies from both requests come
 * back through StickerHandler, which routes what 1 to the info reply and 2 to the submit reply.
 */
package com.vallelin.work.activity.my;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.model.Store;
import com.vallelin.work.model.StoreListRet;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PackageStickerActivity extends BaseActivity {
    private TextView tipText;
    private TextView positionText;
    private EditText nameInput;
    private TextView submitButton;
    /**
     * Id of the store in range, or null; the submit click does nothing while it is empty.
     */
    private String storeId;
    /**
     * Starts empty so updateNearestStore can test its size before the info reply arrives; the
     * reply replaces the list rather than adding to it.
     */
    private List<Store> stores = new ArrayList<Store>();
    private LocationClient locationClient;
    /**
     * Last usable fix in bd09ll coordinates, or null until the first one arrives.
     */
    private LatLng currentLocation;

    private StickerHandler handler = new StickerHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set and before any location or distance call uses the map SDK.
        SDKInitializer.initialize(MyApplication.getAppContext());
        setContentView(R.layout.activity_package_sticker);
        initViews();
        // The info request is sent before the permission check, so the name and store list load
        // even when location is denied.
        loadStickerInfo();

        PermissionHelper permissionHelper = new PermissionHelper(this);
        // With the permission already granted, location starts at once. Otherwise a request with
        // code 12 is made only when the helper allows it; if it does not, location never starts
        // and storeId stays null.
        if (!permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (permissionHelper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(PackageStickerActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                permissionHelper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            } // end if
        } else {
            startLocation();
        } // end if
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the weak reference makes the handler drop any reply that arrives after
        // destruction.
        handler.activityRef.clear();
        // The client is stopped only when it was created and started, which does not happen if
        // permission was never granted.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        } // end if
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12) {
            // An empty grantResults, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                Toast.makeText(PackageStickerActivity.this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
            } // end if
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } // end if
    }

    private void startLocation() {
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        // Positioning is network-first with GPS enabled, and coordinates are requested in bd09ll.
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) {
                    return;
                } // end if

                // A coordinate equal to Double.MIN_VALUE is treated as no fix, so currentLocation
                // keeps its previous value. updateNearestStore still runs and returns early while
                // currentLocation is null.
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                } // end if
                updateNearestStore();
            }
        });
        locationClient.start();
    }

    private void initViews() {
        positionText = (TextView) findViewById(R.id.pos);
        positionText.setText(getString(R.string.init_pos));
        positionText.setTextColor(ContextCompat.getColor(this, R.color.red));

        nameInput = (EditText) findViewById(R.id.name);
        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(storeId)) {
                    return;
                } // end if
                if (TextUtils.isEmpty(nameInput.getText().toString())) {
                    Toast.makeText(PackageStickerActivity.this, getString(R.string.input_real_name), Toast.LENGTH_SHORT).show();
                    return;
                } // end if
                submitSticker();
            }
        });

        tipText = (TextView) findViewById(R.id.tip);
    }

    private void loadStickerInfo() {
        String url = ApiUrls.buildApiUrl("/user/sticker_info.php", "");
        RequestManager.getInstance().get(url, 1, handler);
    }

    /**
     * response is the raw reply body, or the literal "error" when the request failed. The
     * prefilled name and the store list are both read from the same JSON.
     */
    private void handleStickerInfoResult(String response) {
        if (TextUtils.equals(response, "error")) {
            return;
        } // end if

        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString returns an empty string when name is absent, so the input is left
            // untouched; otherwise the cursor is placed after the prefilled name.
            String name = jsonObject.optString("name");
            if (!TextUtils.isEmpty(name)) {
                nameInput.setText(name);
                nameInput.setSelection(name.length());
            }

            Gson gson = new Gson();
            // The same reply text is parsed a second time, with Gson, to read the store list.
            StoreListRet ret = gson.fromJson(response, StoreListRet.class);
            stores = ret.getStoreList();
            updateNearestStore();
        } catch (Exception e) {
            e.printStackTrace();
        } // end try
    }

    /**
     * Finds the store with the smallest positive distance to currentLocation, shows its name and
     * distance, and decides whether storeId may be set. It is called from both the location
     * callback and the info handler.
     */
    private void updateNearestStore() {
        if (currentLocation == null || stores.size() == 0) {
            return;
        } // end if

        String storeName = null;
        String nearestStoreId = null;
        double minDis = -1;
        int i;
        for (i = 0; i < stores.size(); i++) {
            Store store = stores.get(i);
            // pos must contain a comma after its first character and split into exactly two parts,
            // read as longitude then latitude; anything else is skipped. A non-numeric part makes
            // parseDouble throw out of this method.
            if (!TextUtils.isEmpty(store.getPos()) && TextUtils.indexOf(store.getPos(), ",") > 0) {
                String[] points = store.getPos().split(",");
                if (points.length == 2) {
                    LatLng storeLoc = new LatLng(Double.parseDouble(points[1]), Double.parseDouble(points[0]));
                    double dis = DistanceUtil.getDistance(storeLoc, currentLocation);
                    // minDis starts at -1, meaning nothing found. The first store with a positive
                    // distance seeds it, and later stores replace it only when strictly closer; a
                    // distance of 0 is never taken.
                    if (minDis == -1 && dis > 0) {
                        minDis = dis;
                        storeName = store.getName();
                        nearestStoreId = store.getStoreid();
                    } // end if
                    if (minDis > dis && dis > 0) {
                        minDis = dis;
                        storeName = store.getName();
                        nearestStoreId = store.getStoreid();
                    } // end if
                } // end if
            } // end if
        } // end for

        String disStr = null;
        // Distances of 1000 m or more show in km with one decimal, so 1534 gives 1.5km; shorter
        // ones are rounded to whole metres, so 187.6 gives 188m.
        if (minDis >= 1000) {
            disStr = new DecimalFormat("#0.0").format(minDis / 1000) + "km";
        } else {
            disStr = Math.round(minDis) + "m";
        } // end if

        // only a store within 200 m can be chosen
        if (minDis <= 200 && minDis > 0) {
            storeId = nearestStoreId;
            tipText.setVisibility(View.GONE);
            submitButton.setBackgroundResource(R.drawable.selector_button_main_circle);
        } else {
            storeId = null;
            tipText.setVisibility(View.VISIBLE);
            submitButton.setBackgroundResource(R.drawable.button_unable_circle);
        } // end if

        // storeName stays null when no store qualified, so positionText keeps its earlier text.
        // Otherwise the {store} and {dis} placeholders of store_pos are filled in.
        if (storeName != null) {
            String text = getString(R.string.store_pos).replace("{store}", storeName).replace("{dis}", disStr);
            positionText.setText(text);
            positionText.setTextColor(ContextCompat.getColor(this, R.color.main2));
        } // end if
    }

    /**
     * The button stays disabled until handleStickerResult handles the reply, so a double tap sends
     * only one request.
     */
    private void submitSticker() {
        submitButton.setEnabled(false);
        submitButton.setClickable(false);

        String url = ApiUrls.buildApiUrl("/user/sticker.php", "");
        Map<String, String> param = new HashMap<String, String>();
        param.put("name", nameInput.getText().toString());
        // storeId is non-empty here because the click handler returns early otherwise.
        param.put("storeid", storeId);
        RequestManager.getInstance().postForm(url, 2, handler, param);
    }

    private void handleStickerResult(String response) {
        // The button is re-enabled first, so it becomes usable again after every reply, including
        // "error" and unparseable ones.
        submitButton.setEnabled(true);
        submitButton.setClickable(true);

        if (TextUtils.equals(response, "error")) {
            return;
        } // end if

        try {
            JSONObject jsonObject = new JSONObject(response);
            // A ret of 1 shows the success dialog; any other value shows the server's msg as a
            // toast.
            if (jsonObject.optInt("ret") == 1) {
                HintDialog dialog = new HintDialog(this, getString(R.string.package_sticker_success));
                dialog.show();
            } else {
                Toast.makeText(PackageStickerActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
            } // end if
        } catch (Exception e) {
            e.printStackTrace();
        } // end try
    }

    /**
     * Static with a weak reference, so queued replies do not keep a destroyed activity alive.
     */
    private static class StickerHandler extends Handler {
        private final WeakReference<PackageStickerActivity> activityRef;
        public StickerHandler(PackageStickerActivity activity) {
            activityRef = new WeakReference<PackageStickerActivity>(activity);
        } // end constructor

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            } // end if
            switch (msg.what) {
                case 1:
                    activityRef.get().handleStickerInfoResult((String) msg.obj);
                    break;

                case 2:
                    activityRef.get().handleStickerResult((String) msg.obj);
                    break;
            } // end switch
        }
    }
}
