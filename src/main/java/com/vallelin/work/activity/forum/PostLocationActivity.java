/*
 * Lets the user choose a place to attach to a post. The list starts with a single "no location"
 * row, and location permission is requested if it is missing. After a valid fix, the "lng,lat"
 * string is saved to the "job" preferences and a city row is added. Reverse geocoding that
 * position then appends the nearby points of interest. Rows are string maps with location, pos and
 * sometimes address keys. PostLocationAdapter relies on the order: placeholder, then city, then
 * points of interest.
 */
package com.vallelin.work.activity.forum;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.util.PermissionsChecker;
import com.vallelin.work.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostLocationActivity extends BaseSwipeActivity {

    private MySwipeRefreshLayout mRefreshLayout;
    private PostLocationAdapter mAdapter;
    private LocationClient mLocationClient;
    /**
     * Holds "longitude,latitude" once a valid fix arrives and stays empty until then. onRestart
     * uses this emptiness to decide whether to start the client again.
     */
    private String mPosition = "";
    /**
     * The same list object is given to the adapter, so rows appended here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mPoiList = new ArrayList<>();
    private GeoCoder mGeoCoder;
    private static final int PERMISSION_REQUEST_CODE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before any map search class, such as GeoCoder, is created.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_post_location);

        // Row 0 is the placeholder. Its pos is empty, so choosing it sends no coordinates.
        HashMap<String, String> map = new HashMap<>();
        map.put("location", getString(R.string.no_location));
        map.put("pos", "");
        mPoiList.add(map);

        mRefreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);

        MyRecyclerView myRecyclerView = (MyRecyclerView)findViewById(R.id.location_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PostLocationAdapter(mPoiList);
        myRecyclerView.setAdapter(mAdapter);

        super.setRefreshAndMore(mRefreshLayout, myRecyclerView);
        // Pull-to-refresh and load-more are both off. The list is filled only by the location
        // callbacks.
        super.setRefreshFlag(false);
        super.setLoadMoreFlag(false);

        PermissionsChecker mChecker = new PermissionsChecker(this);
        // When permission is missing, the flow continues in onRequestPermissionsResult instead of
        // calling getLocation directly.
        boolean locationPermission = mChecker.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if(!locationPermission) { // 无定位权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
        } else {
            getLocation();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client is stopped when the screen is hidden and started again in onRestart if no
        // fix has arrived yet.
        if(mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(mLocationClient != null && !mLocationClient.isStarted() && mPosition.isEmpty()) {
            mLocationClient.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mGeoCoder is created only after a valid fix, so it can still be null here.
        if(mGeoCoder != null)
            mGeoCoder.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_CODE) {
            // On denial only the toast appears. getLocation is not called, so the loading view is
            // never shown and only the placeholder row remains.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 允许
                getLocation();
            } else {
                Toast.makeText(this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
            }
        } else { // 其他请求跳转到父类处理
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 获取地址信息
     */
    private void getLocation() {

        mRefreshLayout.showLoading();

        // A new client is created on every call. onStop and onRestart act on whichever client was
        // created last.
        mLocationClient = new LocationClient(this);

        LocationClientOption option = new LocationClientOption();
        // The address is requested so that location.getCity can return a name for the city row.
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setPriority(LocationClientOption.NetWorkFirst);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A fix whose latitude or longitude equals Double.MIN_VALUE is treated as no fix,
                // as is a null location.
                if(location != null && location.getLatitude() != Double.MIN_VALUE
                        && location.getLongitude() != Double.MIN_VALUE) {
                    // Longitude comes first; for example, longitude 116.4 and latitude 39.9 give
                    // "116.4,39.9".
                    mPosition = location.getLongitude() + "," + location.getLatitude();
                    SharePreferenceUtil.getInstance(PostLocationActivity.this, "job")
                            .setPosition(mPosition);
                    mAdapter.setCity(location.getCity());

                    HashMap<String, String> map = new HashMap<>();
                    map.put("location", location.getCity());
                    map.put("pos", mPosition);
                    // The city row becomes index 1. It is not shown until the reverse-geocode
                    // reply calls notifyDataSetChanged.
                    mPoiList.add(map);
                    LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                    reverseGeoCode(ll);
                } else {
                    // A failed fix leaves only the placeholder row.
                    mRefreshLayout.showContent();
                }

            }
        });
        mLocationClient.start();

    }

    /**
     * 地址反解析
     */
    private void reverseGeoCode(LatLng latLng) {
        // 新建 GeoCoder 搜索实例
        mGeoCoder = GeoCoder.newInstance();
        // 设置反向地理编码结果监听者， 调用后会将反编码地址信息传到监听内部的onGetReverseGeoCodeResult方法中
        mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);

        // 准备反向地理编码参数
        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
        reverseGeoCodeOption.location(latLng);

        // 发起反地理编码检索请求
        mGeoCoder.reverseGeoCode(reverseGeoCodeOption);
    }

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            //获取地理位置信息
            mRefreshLayout.showContent();
            // A null list of points of interest leaves only the placeholder and city rows.
            List<PoiInfo> poiList = reverseGeoCodeResult.getPoiList();
            if(poiList != null) {
                for(PoiInfo poiInfo : poiList) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("location", poiInfo.name);
                    map.put("address", poiInfo.address);
                    map.put("pos", mPosition);
                    mPoiList.add(map);
                }
            }
            // One refresh covers the city row and every row appended above.
            mAdapter.notifyDataSetChanged();
        }

    };

}
