/*
 * Shows hotels as markers on a Baidu map, with a bottom popup for the chosen one. onCreate loads
 * the layout, sets up the map and the popup, starts location tracking if permission allows, and
 * requests the hotel list. The reply comes back as message 1 to MapHandler, which parses it,
 * centres the map and adds one marker per hotel, each carrying its Hotel in an extra Bundle.
 * selectedMarker is shared by the marker click listener, the preselection driven by the hotelid
 * extra and the popup's dismiss listener, which swap its icon between ico_marker and ico_marker2.
 * currentLocation, written by the location listener, feeds the distance shown in the popup.
 */
package com.vallelin.work.activity.hotel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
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
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Hotel;
import com.vallelin.work.model.HotelListRet;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotelMapActivity extends BaseActivity {
    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * Created once in initPopup; showHotelInfo refills its content for each selected hotel.
     */
    private PopupWindow popupWindow;
    /**
     * Null until a marker is clicked or preselected; it keeps its value after the popup is
     * dismissed.
     */
    private Marker selectedMarker;
    /**
     * When set, the loaded marker whose hotel has this id is selected and centred.
     */
    private String hotelId;
    /**
     * Null until the first valid location fix, so distances stay blank until then.
     */
    public LatLng currentLocation;
    private LocationClient locationClient;

    /**
     * Receives the hotel list reply (code 1) and the call report reply (code 2).
     */
    private MapHandler handler = new MapHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 先初始化地图SDK，再加载视图布局
        SDKInitializer.initialize(this.getApplicationContext());
        setContentView(R.layout.activity_hotel_map);

        if (getIntent().hasExtra("hotelid")) {
            this.hotelId = getIntent().getStringExtra("hotelid");
        }

        // initViews looks up the map view with findViewById, so it must run after
        // setContentView.
        initViews();
        // The popup must exist before hotels load, because addHotelMarker can call showHotelInfo,
        // which reads its content view.
        initPopup();

        // Granted: start locating now. Not granted but asking is allowed: request with code 12 and
        // start locating in the callback. Otherwise no location is taken and distances stay blank.
        PermissionHelper permissionHelper = new PermissionHelper(this);
        if (!permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (permissionHelper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 12);
                permissionHelper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            startLocation();
        }

        // Hotels load whether or not location is available.
        loadHotels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The MapView is given the activity's destroy, resume and pause so the map follows the
        // activity lifecycle.
        mapView.onDestroy();

        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }

        // Stopping the client ends fix delivery to a listener that writes into this destroyed
        // activity.
        if (this.locationClient != null) {
            if (this.locationClient.isStarted())
                this.locationClient.stop();
            this.locationClient = null;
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

    private void initViews() {
        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);

        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(final Marker marker) {

                // The previously selected marker is reset to the normal icon first, so only one
                // marker is highlighted at a time.
                if (HotelMapActivity.this.selectedMarker != null) {
                    BitmapDescriptor hotelMarker = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker));
                    selectedMarker.setIcon(hotelMarker);
                }
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker2)));
                HotelMapActivity.this.selectedMarker = marker;

                showHotelInfo();
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 12 matches the request made in onCreate; only one permission was requested, so only the
        // first result is checked.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startLocation() {

        this.locationClient = new LocationClient(this);

        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // Asks for Baidu bd09ll latitude and longitude, preferring network positioning over GPS.
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        this.locationClient.setLocOption(option);

        this.locationClient.registerLocationListener(new BDLocationListener() {
            public void onReceiveLocation(BDLocation location) {

                // A missing location or a coordinate equal to Double.MIN_VALUE is treated as no
                // fix and leaves the last location in place.
                if (location != null && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        });

        this.locationClient.start();
    }

    private void loadHotels() {
        // Code 1 routes the reply to handleHotelsResult through MapHandler.
        String apiUrl = ApiUrls.buildApiUrl("/hotel/map.php", "");
        RequestManager.getInstance().get(apiUrl, 1, handler);
    }

    private void handleHotelsResult(String response) {
        // A reply of exactly "error" is dropped: the map is not moved and no markers are added.
        if (TextUtils.equals(response, "error")) {
            return;
        }

        Gson gson = new Gson();
        // Any exception while parsing or adding markers is printed and stops the loop; markers
        // added before it stay on the map.
        try {
            HotelListRet ret = gson.fromJson(response, HotelListRet.class);
            // center is "longitude,latitude"; when present the map is centred there at zoom 17.
            String center = ret.getCenter();
            if (!TextUtils.isEmpty(center)) {
                String[] components = center.split(",");
                LatLng llc = new LatLng(Double.parseDouble(components[1]), Double.parseDouble(components[0]));
                MapStatusUpdate status2 = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(llc).zoom(17).build());
                baiduMap.setMapStatus(status2);
            }

            // Markers are added after centring, so a hotel matching hotelId moves the camera last
            // and overrides center.
            List<Hotel> hotels = ret.getHotelList();
            for (int i = 0; i < hotels.size(); i++) {
                Hotel hotel = hotels.get(i);
                addHotelMarker(hotel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects pos as "longitude,latitude"; a null hotel or empty pos adds no marker.
     */
    private void addHotelMarker(Hotel hotel) {
        if (hotel == null || TextUtils.isEmpty(hotel.getPos())) {
            return;
        }

        String[] components = hotel.getPos().split(",");
        LatLng llc = new LatLng(Double.parseDouble(components[1]), Double.parseDouble(components[0]));

        BitmapDescriptor hotelMarker = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker));
        MarkerOptions hotelOptions = new MarkerOptions().position(llc).icon(hotelMarker);
        Marker marker = (Marker) baiduMap.addOverlay(hotelOptions);

        // The Hotel is stored in the marker so showHotelInfo can read it back from whichever
        // marker is selected.
        Bundle b = new Bundle();
        b.putSerializable("hotel", hotel);
        marker.setExtraInfo(b);

        // Preselection works like a click: highlight icon, remember the marker, open the popup,
        // and also zoom to 17 on it.
        if (!TextUtils.isEmpty(this.hotelId)) {
            if (TextUtils.equals(this.hotelId, hotel.getHotelid())) {
                String[] components2 = hotel.getPos().split(",");
                LatLng llc2 = new LatLng(Double.parseDouble(components2[1]), Double.parseDouble(components2[0]));
                MapStatusUpdate status2 = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(llc2).zoom(17).build());
                baiduMap.setMapStatus(status2);

                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker2)));
                this.selectedMarker = marker;

                showHotelInfo();
            }
        }
    }

    private void initPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_hotel_map, null);

        // The width fills the screen and the height fits the content; the popup is shown later at
        // the bottom of the map.
        this.popupWindow = new PopupWindow();
        this.popupWindow.setContentView(popupView);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setAnimationStyle(R.style.popup_index_anim);
        // Closing the popup, by the close button or otherwise, restores the selected marker's
        // normal icon.
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (HotelMapActivity.this.selectedMarker != null) {
                    BitmapDescriptor hotelMarker = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_marker));
                    selectedMarker.setIcon(hotelMarker);
                }
            }
        });
    }

    /**
     * Reads the Hotel from the selected marker and fills the shared popup; it returns silently if
     * there is no marker or no stored hotel.
     */
    private void showHotelInfo() {
        if (this.selectedMarker == null) {
            return;
        }
        Bundle b = this.selectedMarker.getExtraInfo();
        if (b == null || b.getSerializable("hotel") == null) {
            return;
        }

        final Hotel hotel = (Hotel) b.getSerializable("hotel");
        if (hotel == null) {
            return;
        }

        View popupView = this.popupWindow.getContentView();
        MyNetworkImageView photo = (MyNetworkImageView) popupView.findViewById(R.id.photo);
        TextView intro = (TextView) popupView.findViewById(R.id.intro);
        TextView type = (TextView) popupView.findViewById(R.id.type);
        TextView distance = (TextView) popupView.findViewById(R.id.distance);
        TextView address = (TextView) popupView.findViewById(R.id.address);
        TextView price = (TextView) popupView.findViewById(R.id.price);

        final LinearLayout mobileLayout = (LinearLayout) popupView.findViewById(R.id.layout_mobile);
        TextView mobile = (TextView) popupView.findViewById(R.id.mobile);
        IconTextView close = (IconTextView) popupView.findViewById(R.id.close);

        // Photo rules match the list rows: the placeholder depends on type, and an empty URL is
        // used when photoid is 0 or less.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        if (hotel.getType() == 0) {
            photo.setDefaultImageResId(R.drawable.hotel_daily);
            photo.setErrorImageResId(R.drawable.hotel_daily);
        } else {
            photo.setDefaultImageResId(R.drawable.hotel);
            photo.setErrorImageResId(R.drawable.hotel);
        }
        if (hotel.getPhotoid() > 0) {
            photo.setImageUrl(hotel.getUrl(), imageLoader);
        } else {
            photo.setImageUrl("", imageLoader);
        }

        intro.setText(hotel.getIntro());
        type.setText(hotel.getTypestr());
        address.setText(hotel.getAddress());

        // Same distance rules as the list, using this activity's currentLocation: for example,
        // 1234 m gives "1.2km", 5 m gives "0.01km", and 98 m gives "0.1km".
        String distanceText = "";
        if (TextUtils.indexOf(hotel.getPos(), ",") > 0) {
            String[] components = hotel.getPos().split(",");
            if (components.length == 2) {
                LatLng llc = new LatLng(Double.parseDouble(components[1]), Double.parseDouble(components[0]));
                if (currentLocation != null) {
                    double rawDistance = DistanceUtil.getDistance(llc, currentLocation);
                    if (rawDistance > 0) {
                        if (rawDistance >= 100) {
                            DecimalFormat df = new DecimalFormat("#0.0");
                            distanceText = df.format(rawDistance / 1000.0) + "km";
                        } else if (rawDistance <= 10) {
                            distanceText = "0.01km";
                        } else {
                            DecimalFormat df = new DecimalFormat("#0.00");
                            distanceText = df.format(rawDistance / 1000.0).replaceAll("0+?$", "") + "km";
                        }
                    }
                }
            }
        }
        distance.setText(distanceText);

        price.setText(getString(R.string.sign_yuan) + " " + hotel.getPrice());
        mobile.setText(hotel.getMobile());

        // Listeners are replaced on each call, so the buttons always act on the hotel just shown.
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + hotel.getMobile()));
                startActivity(i);

                // Uses code 2; MapHandler only acts on code 1.
                HotelMapActivity.this.sendCall(hotel.getMobile());
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotelMapActivity.this.popupWindow.dismiss();
            }
        });

        // If the popup is already open, only its contents change, so switching markers does not
        // replay the show animation.
        if (!this.popupWindow.isShowing()) {
            popupWindow.showAtLocation(mapView, Gravity.BOTTOM, 0, 0);
        }
    }

    // 向服务器上报拨打的电话号码
    private void sendCall(String mobile) {
        String url = ApiUrls.buildApiUrl("/hotel/call.php", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        RequestManager.getInstance().postForm(url, 2, handler, params);
    }

    /**
     * Static with a weak reference so a pending request does not keep a finished activity alive.
     */
    private static class MapHandler extends Handler {
        private final WeakReference<HotelMapActivity> activity;

        public MapHandler(HotelMapActivity activity) {
            this.activity = new WeakReference<HotelMapActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activity.get() == null) {
                return;
            }
            // Only the hotel list reply is processed; msg.obj holds the raw response text.
            if (msg.what == 1) {
                String response = (String) msg.obj;
                this.activity.get().handleHotelsResult(response);
            }
        }
    }
}
