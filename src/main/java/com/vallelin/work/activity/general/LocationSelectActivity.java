/*
 * Shows a pickable list of places around the device's current position. onCreate may seed a "no
 * location" row and builds the list, then either asks for fine location permission or starts
 * locating at once. onRequestPermissionsResult re-enters the same path once permission is granted.
 * Each usable fix is saved as a "longitude,latitude" string in the shared position field and in
 * user prefs, appends a city row and starts a reverse geocode. The geocode result appends nearby
 * POI rows carrying that same position and refreshes the adapter. onDestroy stops the location
 * client and releases the geocoder.
 */
package com.vallelin.work.activity.general;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationSelectActivity extends BaseListActivity {

    private MySwipeRefreshLayout swipeRefreshLayout;
    private LocationAdapter adapter;
    /**
     * Stays empty until the first usable fix; POI rows copy whatever value it holds when the
     * geocode result arrives.
     */
    private String position = "";
    /**
     * Rows are maps keyed "location", "address" and "pos", handed to the adapter in onCreate. Rows
     * are added in order: the optional no-location row, then one city row per fix, then its POIs.
     */
    private ArrayList<HashMap<String, String>> locations = new ArrayList<>();
    private LocationClient locationClient;
    private GeoCoder geoCoder;

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult arg0) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

            // Ends the loading state set in startLocation, even when no POIs came back.
            swipeRefreshLayout.showContent();

            // With a null POI list nothing is appended, but the refresh below still runs, so the
            // city row added for the fix becomes visible.
            if (result.getPoiList() != null) {
                for (PoiInfo info : result.getPoiList()) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("location", info.name);
                    item.put("address", info.address);
                    // Every POI gets the device's coordinates, not the POI's own.
                    item.put("pos", position);
                    locations.add(item);
                }
            }

            adapter.notifyDataSetChanged();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_post_location);

        // Only the presence of the extra matters, not its value; this row has an empty "pos" and
        // no "address" key.
        if (getIntent().hasExtra("select_none")) {
            HashMap<String, String> item = new HashMap<>();
            item.put("location", getString(R.string.no_location));
            item.put("pos", "");
            locations.add(item);
        }

        swipeRefreshLayout = (MySwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) this.findViewById(R.id.location_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LocationAdapter(locations);
        recyclerView.setAdapter(adapter);
        super.bindViews(swipeRefreshLayout, recyclerView);
        // The list is filled only by location callbacks, so pull-to-refresh and load-more are
        // switched off.
        super.setRefreshEnabled(false);
        super.setLoadMoreEnabled(false);

        PermissionHelper permissionHelper = new PermissionHelper(this);
        if (!permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request code 12 must match the check in onRequestPermissionsResult, which starts
            // locating once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
        } else {
            startLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            // Cleared so that no further use is made of a stopped client.
            locationClient = null;
        }

        // The geocoder only exists once a fix has triggered a reverse geocode.
        if (geoCoder != null) {
            geoCoder.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 12) {
            // An empty result array, as when the request is cancelled, counts as a denial and only
            // shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                Toast.makeText(this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the loading state and starts a location client with address lookup and GPS enabled at
     * network-first priority. Each fix arrives in the listener, which feeds reverseGeoCode.
     */
    private void startLocation() {

        swipeRefreshLayout.showLoading();

        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {

                // Null fixes are ignored; the list keeps waiting for a later callback.
                if (location == null) return;

                // Double.MIN_VALUE in either coordinate is treated as "no fix", and such callbacks
                // are skipped.
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    // Longitude comes first: latitude 31.2 and longitude 121.5 give "121.5,31.2".
                    // MapActivity parses "pos" in this same order.
                    position = location.getLongitude() + "," + location.getLatitude();

                    UserPrefs.getInstance(LocationSelectActivity.this, "job").setPosition(position);
                    adapter.setCity(location.getCity());

                    HashMap<String, String> item = new HashMap<>();
                    item.put("location", location.getCity());
                    item.put("pos", position);
                    // No adapter refresh here; this row shows up when the geocode result calls
                    // notifyDataSetChanged.
                    locations.add(item);

                    LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                    reverseGeoCode(latlng);
                }
            }
        });

        locationClient.start();
    }

    private void reverseGeoCode(LatLng latlng) {

        // A new GeoCoder is made on each call; the field keeps only the latest one, which is the
        // one onDestroy destroys.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(latlng);
        geoCoder.reverseGeoCode(option);
    }

}
