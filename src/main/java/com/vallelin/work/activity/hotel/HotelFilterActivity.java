/*
 * Drives a hotel list screen with two drop-down filters (position and type), a current-location
 * banner and a link to a map screen. onCreate loads the filter options through the handler and,
 * depending on the location permission, either starts locating or loads hotels straight away. The
 * location callback stores coordinates and triggers the first hotel load exactly once. Filter
 * menus write areaId, courtId, distance and typeId, and every selection that closes a menu calls
 * loadHotels, which turns those fields into the base list's query. The base list delivers pages
 * back to onDataReceived and onMoreDataReceived, which keep the hotels list and its adapter in
 * step.
 */
package com.vallelin.work.activity.hotel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Area;
import com.vallelin.work.model.AreaListRet;
import com.vallelin.work.model.Court;
import com.vallelin.work.model.Hotel;
import com.vallelin.work.model.HotelListRet;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hotel Filter: Position, Type, Map navigation
 */
@SuppressLint("ClickableViewAccessibility")
public class HotelFilterActivity extends BaseListActivity {

    /**
     * Static nested handler holding the activity only weakly, so a pending message does not keep a
     * destroyed activity alive; messages arriving after the activity is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<HotelFilterActivity> activityRef;

        public ActivityHandler(HotelFilterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == activityRef.get())
                return;

            switch(msg.what) {
                case 0:
                    // Message code 0 is the code requestFilterData passes with this handler, and
                    // its payload is taken as the raw JSON string of the selector response.
                    activityRef.get().parseSelectorData((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
    private ActivityHandler handler = new ActivityHandler(this);
    private MySwipeRefreshLayout refreshLayout;
    private TextView positionText;
    private TextView typeText;
    private LinearLayout locationLayout;
    private TextView locationText;
    /**
     * Id of the filter header whose menu is open, or 0 when none is open; toggleMenu and hideMenu
     * rely on 0 meaning "no menu".
     */
    private int selectedMenuId = 0;
    private PopupWindow popupWindow;
    private View mask;

    private HeaderFooterAdapter listAdapter;
    private List<Hotel> hotels = new ArrayList<>();
    private List<Area> areas = new ArrayList<>();
    private List<String> types = new ArrayList<>();

    /**
     * Empty strings in these id and name fields mean "not filtered", and loadHotels omits empty
     * ones from the query.
     */
    private String areaId = "";
    private String courtId = "";
    private String areaName = "";
    private String courtName = "";
    private String typeId = "";
    /**
     * Set on the first location callback so that the initial hotel load happens once, whether or
     * not that callback carried a usable fix.
     */
    private boolean locationReceived = false;
    private String city = "";
    private String district = "";
    /**
     * Search radius in meters; 0 means no radius, and loadHotels only sends it when positive.
     */
    private int distance = 0;
    private LocationClient locationClient;
    private GeoCoder geoCoder;
    /**
     * Stays null until a valid fix arrives; while null, loadHotels sends no coordinates.
     */
    public LatLng currentLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK is initialised before the layout is inflated and before any locating or
        // geocoding object is created.
        SDKInitializer.initialize(MyApplication.getAppContext());
        setContentView(R.layout.activity_hotel_filter);
        initViews();
        requestFilterData();

        PermissionHelper helper = new PermissionHelper(this);
        // Without the location permission, a request is made only when the helper allows it.
        // Otherwise onCreate loads hotels without coordinates and returns without locating.
        if (!helper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!helper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                loadHotels();
                return;
            }
            // Request code 12 is the one onRequestPermissionsResult and the location banner both
            // use, so every permission answer is routed through the same branch.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
            helper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            startLocating();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the popup here keeps its window from outliving the activity; the location
        // client is stopped and the geocoder destroyed for the same reason.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        // stop locating
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient = null;
        }

        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12) {
            // A denial, or an empty result array from a cancelled request, still loads hotels,
            // just without coordinates, so the list never waits on a fix.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocating();
            } else {
                loadHotels();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startLocating() {
        // A client that is already running is stopped before a fresh one replaces it, so repeated
        // taps on the location banner do not leave several clients reporting.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A fix is ignored when either coordinate equals Double.MIN_VALUE; then city,
                // district and the banner keep their previous values.
                if (location != null
                        && location.getLatitude() != Double.MIN_VALUE
                        && location.getLongitude() != Double.MIN_VALUE) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    city = location.getCity();
                    district = location.getDistrict();
                    reverseGeocode(currentLatLng);
                    // The adapter is refreshed on each valid fix, so rows can be redrawn against
                    // the updated currentLatLng.
                    listAdapter.notifyDataSetChanged();
                }
                // Only the very first callback loads hotels; later fixes, including ones from
                // re-locating, update currentLatLng but leave the list as it is until another
                // filter change calls loadHotels.
                if (!locationReceived) {
                    locationReceived = true;
                    loadHotels();
                }
            }
        });
        locationClient.start();
    }

    private void reverseGeocode(LatLng point) {
        // One GeoCoder is created on first use and reused for each reverse lookup. All results go
        // to the shared geoCoderListener.
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
        }
        // 反地理编码
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(point);
        geoCoder.reverseGeoCode(option);
    }

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // The banner text is city + district + the name of the first nearby point of interest;
            // with no point-of-interest list, or an empty one, only city and district are shown.
            String placeName = "";
            if (null != result.getPoiList()) {
                List<PoiInfo> poiInfoList = result.getPoiList();
                if (poiInfoList.size() > 0) {
                    PoiInfo info = poiInfoList.get(0);
                    placeName = info.name;
                }
            }
            String address = city + district + placeName;
            locationText.setText(address);
            // The banner is made visible only once a reverse-geocode result arrives.
            locationLayout.setVisibility(View.VISIBLE);
        }
    };

    private void initViews() {
        refreshLayout = findViewById(R.id.swiperefresh);
        LinearLayout locateLayout = findViewById(R.id.layout_map);
        locateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HotelFilterActivity.this, HotelMapActivity.class);
                startActivity(intent);
            }
        });

        // Tapping the header whose menu is already open closes it; tapping the other header
        // switches the popup to that menu.
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (selectedMenuId == id)
                    hideMenu();
                else
                    toggleMenu(id);
            }
        };
        LinearLayout position = findViewById(R.id.layout_position);
        position.setOnClickListener(menuClickListener);
        LinearLayout type = findViewById(R.id.layout_type);
        type.setOnClickListener(menuClickListener);

        positionText = findViewById(R.id.pos);
        typeText = findViewById(R.id.type);

        locationLayout = findViewById(R.id.layout_location);
        locationText = findViewById(R.id.location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-locating from the banner only asks for permission without recording the
                // request, unlike onCreate; when granted, startLocating runs again but, since
                // locationReceived is already true, the list is not reloaded.
                locationText.setText(getString(R.string.locating));
                PermissionHelper helper = new PermissionHelper(HotelFilterActivity.this);
                if (!helper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(HotelFilterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                } else {
                    startLocating();
                }
            }
        });

        mask = findViewById(R.id.mask);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        refreshLayout.setEmptyStr(getString(R.string.hotel_list_empty));

        MyRecyclerView recyclerList = findViewById(R.id.recycler_list);
        recyclerList.setLayoutManager(new LinearLayoutManager(this));
        recyclerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent event) {
                // The location banner is hidden while a finger is down or moving on the list and
                // shown again on release, so it does not cover rows during interaction.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        locationLayout.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        locationLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                return false;
            }
        });
        recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Scroll state drives the same banner: shown only when scrolling is idle, which
                // covers flings that continue after the finger lifts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    locationLayout.setVisibility(View.VISIBLE);
                } else {
                    locationLayout.setVisibility(View.GONE);
                }
            }
        });
        HotelAdapter adapter = new HotelAdapter(this, hotels);
        // HotelAdapter renders the hotels list, and the header/footer wrapper is the adapter every
        // notify call in this activity goes through.
        listAdapter = new HeaderFooterAdapter(this, adapter);
        recyclerList.setAdapter(listAdapter);
        // Hands the refresh layout and list to the base list activity and sets the hotel endpoint;
        // loadHotels later supplies the query and calls reload.
        super.bindViews(refreshLayout, recyclerList);
        super.setUrl("/hotel/filter.php");
    }

    // Filter data: type list, position list
    private void requestFilterData() {
        String url = ApiUrls.buildApiUrl("/hotel/selector.php", "");
        // Message code 0 here is the code the handler maps to parseSelectorData.
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void parseSelectorData(String json) {
        // A response equal to "error" leaves the previous areas and types in place; menus built
        // afterwards show whatever was already loaded, which is an empty list before the first
        // success.
        if (TextUtils.equals("error", json))
            return;
        Gson gson = new Gson();
        AreaListRet ret = gson.fromJson(json, AreaListRet.class);
        // The lists are replaced rather than filled in, and the menus read these fields each time
        // they are built, so new options appear the next time a menu opens.
        areas = ret.getAreaList();
        types = ret.getTypeList();
    }

    public void toggleMenu(int menuId) {
        // The arrow of a previously open header is rotated back before the new header's arrow is
        // rotated open.
        if (selectedMenuId > 0)
            setArrowAnimation(selectedMenuId, 0);
        setArrowAnimation(menuId, 1);
        selectedMenuId = menuId;
        View menuView = null;
        switch (menuId) {
            case R.id.layout_position:
                menuView = buildPositionMenu();
                break;
            case R.id.layout_type:
                menuView = buildTypeMenu();
                break;
            default:
                break;
        }
        // One PopupWindow is created on first use and then reused; an open popup is dismissed
        // before its content is swapped.
        if (null == popupWindow) {
            popupWindow = new PopupWindow();
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow.dismiss();
        }
        popupWindow.setContentView(menuView);
        popupWindow.showAsDropDown(findViewById(menuId));
        // The mask is shown after the old popup's dismissal, because that dismissal runs the
        // earlier dismiss listener, which hides the mask.
        mask.setVisibility(View.VISIBLE);
        // On any dismissal, including a tap outside, the mask is hidden and the refresh layout's
        // intercept flag and touch listener are reset.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mask.setVisibility(View.GONE);
                refreshLayout.setIsIntercept(false);
                refreshLayout.setOnTouchListener(null);
            }
        });
    }

    public void hideMenu() {
        // Arrow rotation, id reset and dismissal happen only while a menu is recorded as open; the
        // mask is hidden either way.
        if (selectedMenuId > 0) {
            setArrowAnimation(selectedMenuId, 0);
            selectedMenuId = 0;
            if (null != popupWindow && popupWindow.isShowing())
                popupWindow.dismiss();
        }
        mask.setVisibility(View.GONE);
    }

    private void setArrowAnimation(int menuId, int direction) {
        LinearLayout parent = findViewById(menuId);
        // Expects each filter header to be a LinearLayout whose second child is the arrow
        // TextView; direction 0 plays the anticlockwise (closing) rotation, 1 the clockwise
        // (opening) one, and any other value plays nothing.
        TextView arrowView = (TextView) parent.getChildAt(1);
        if (0 == direction)
            arrowView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anticlock));
        else if (1 == direction)
            arrowView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_clock));
    }

    private View buildTypeMenu() {
        // Returns null while no types have been loaded, so the popup is then given no content
        // view.
        if (types.size() == 0)
            return null;
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);

        View view = LayoutInflater.from(this).inflate(R.layout.item_position, null);
        TextView textView = view.findViewById(R.id.location);
        // The leading "all" row clears the type filter, restores the header label and reloads.
        textView.setText(getString(R.string.all));
        view.setBackgroundResource(R.drawable.layer_bottom);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeId = "";
                typeText.setText(getString(R.string.type));
                loadHotels();
                hideMenu();
            }
        });
        layout.addView(view);

        for (int i = 0; i < types.size(); i++) {
            final String typeName = types.get(i);
            view = LayoutInflater.from(this).inflate(R.layout.item_position, null);
            view.setBackgroundResource(R.drawable.layer_bottom);
            textView = view.findViewById(R.id.location);
            textView.setText(typeName);
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The type filter is sent as the row's position in types, not its name:
                    // choosing the third type sets typeId to "2".
                    typeId = String.valueOf(index);
                    typeText.setText(typeName);
                    loadHotels();
                    hideMenu();
                }
            });
            layout.addView(view);
        }

        return layout;
    }

    private View buildPositionMenu() {
        View layout = LayoutInflater.from(this).inflate(R.layout.popup_position_selector, null);
        ScrollView left = layout.findViewById(R.id.scroll_1st);
        ScrollView right = layout.findViewById(R.id.scroll_2nd);
        // Both columns are fixed at eight 40dp rows; at density 3.0 that is 3 × 320 + 0.5 = 960.5,
        // truncated to 960 px, and the 0.5 rounds to the nearest pixel. Weight 1 on both makes
        // them split the width equally.
        float fscale = getResources().getDisplayMetrics().density;
        final int height = (int) (fscale * 40 * 8 + 0.5f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.weight = 1.0f;
        left.setLayoutParams(params);
        right.setLayoutParams(params);
        final LinearLayout layout1st = layout.findViewById(R.id.layout_1st);
        final LinearLayout layout2nd = layout.findViewById(R.id.layout_2nd);

        View item = LayoutInflater.from(this).inflate(R.layout.item_position, null);
        TextView textView = item.findViewById(R.id.location);
        textView.setText(getString(R.string.nearby));
        // Choosing "nearby" only clears area and court and fills the right column with distance
        // choices; nothing is reloaded until a row there is picked, and distance itself is not
        // reset here.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < layout1st.getChildCount(); i++) {
                    layout1st.getChildAt(i).setBackgroundResource(0);
                }
                view.setBackgroundResource(R.drawable.shape_white_rect);
                areaId = "";
                courtId = "";
                areaName = "";
                courtName = "";
                layout2nd.removeAllViews();
                addDistanceItems(layout2nd);
            }
        });
        // "Nearby" starts highlighted when neither area nor court is set, and with no area set the
        // right column opens on the distance choices.
        if (TextUtils.isEmpty(areaId)&&TextUtils.isEmpty(courtId))
            item.setBackgroundResource(R.drawable.shape_white_rect);
        layout1st.addView(item);
        if (TextUtils.isEmpty(areaId))
            addDistanceItems(layout2nd);

        for (int i = 0; i < areas.size(); i++) {
            final Area area = areas.get(i);
            item = LayoutInflater.from(this).inflate(R.layout.item_position, null);
            textView = item.findViewById(R.id.location);
            textView.setText(area.getName());

            // Restores the earlier choice: the area matching areaId is highlighted and its courts
            // fill the right column.
            if (areaId.equals(area.getAreaid())) {
                item.setBackgroundResource(R.drawable.shape_white_rect);
                if (area.getCourtList().size() >0)
                    addCourtItems(area.getCourtList(),layout2nd);
            }
            // Picking an area only switches the right column to that area's courts and clears
            // court and distance; the list reloads when a court row or its "all" row is chosen. An
            // area with no courts leaves the right column empty.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < layout1st.getChildCount(); i++)
                        layout1st.getChildAt(i).setBackgroundResource(0);
                    view.setBackgroundResource(R.drawable.shape_white_rect);
                    areaId = area.getAreaid();
                    areaName = area.getName();
                    courtId = "";
                    courtName = "";
                    distance = 0;
                    layout2nd.removeAllViews();
                    if (area.getCourtList().size() >0)
                        addCourtItems(area.getCourtList(), layout2nd);
                }
            });
            layout1st.addView(item);
        }

        return layout;
    }

    private void addDistanceItems(LinearLayout layout) {
        View item = LayoutInflater.from(this).inflate(R.layout.item_position, null);
        item.setBackgroundResource(R.drawable.layer_bottom);
        TextView textView = item.findViewById(R.id.location);
        textView.setText(getString(R.string.none));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "none" row clears every position filter, including distance, and labels the
                // header "nearby".
                areaId = "";
                courtId = "";
                areaName = "";
                courtName = "";
                distance = 0;
                loadHotels();
                positionText.setText(getString(R.string.nearby));
                hideMenu();
            }
        });
        layout.addView(item);

        // Radius choices in meters; each row's label is the number followed by the meter_range
        // string, such as 500 then that suffix.
        int[] ranges = {500, 1000, 3000};
        for (int i : ranges) {
            final int distance = i;
            item = LayoutInflater.from(this).inflate(R.layout.item_position, null);
            item.setBackgroundResource(R.drawable.layer_bottom);
            textView = item.findViewById(R.id.location);
            final String rangeText = distance + getString(R.string.meter_range);
            textView.setText(rangeText);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    areaId = "";
                    courtId = "";
                    areaName = "";
                    courtName = "";
                    // The outer field is qualified because the loop's local distance shadows it;
                    // choosing 1000 sets the field to 1000 and clears area and court.
                    HotelFilterActivity.this.distance = distance;
                    loadHotels();
                    positionText.setText(rangeText);
                    hideMenu();
                }
            });
            layout.addView(item);
        }
    }

    private void addCourtItems(List<Court> courtList, LinearLayout layout) {
        View item = LayoutInflater.from(this).inflate(R.layout.item_position, null);
        item.setBackgroundResource(R.drawable.layer_bottom);
        TextView textView = item.findViewById(R.id.location);
        textView.setText(getString(R.string.all));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "all" row keeps the chosen area but drops any court, and labels the header
                // with the area name.
                courtId = "";
                courtName = "";
                distance = 0;
                loadHotels();
                positionText.setText(areaName);
                hideMenu();
            }
        });
        layout.addView(item);

        for (int i = 0; i < courtList.size(); i++) {
            final Court court = courtList.get(i);
            item = LayoutInflater.from(this).inflate(R.layout.item_position, null);
            item.setBackgroundResource(R.drawable.layer_bottom);
            textView = item.findViewById(R.id.location);
            textView.setText(court.getName());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing a court keeps areaId from the area click, so both ids are sent;
                    // distance is cleared so area and radius filters are not combined.
                    courtId = court.getCourtid();
                    courtName = court.getName();
                    distance = 0;
                    loadHotels();
                    positionText.setText(courtName);
                    hideMenu();
                }
            });
            layout.addView(item);
        }
    }

    private void loadHotels() {
        // Each active filter is appended with "&" unless it is the first. For area "3", no court,
        // a fix at 31.2,121.4, no distance and type "1", the query is
        // "areaid=3&lat=31.2&lng=121.4&type=1"; with nothing set it is empty.
        String params = "";
        if (!TextUtils.isEmpty(areaId))
            params += (TextUtils.isEmpty(params) ? "" : "&") + "areaid=" + areaId;
        if (!TextUtils.isEmpty(courtId))
            params += (TextUtils.isEmpty(params) ? "" : "&") + "courtid=" + courtId;
        if (null != currentLatLng)
            params += (TextUtils.isEmpty(params) ? "" : "&") + "lat=" + currentLatLng.latitude + "&lng=" + currentLatLng.longitude;
        if (distance > 0)
            params += (TextUtils.isEmpty(params) ? "" : "&") + "dis=" + distance;
        if (!TextUtils.isEmpty(typeId))
            params += (TextUtils.isEmpty(params) ? "" : "&") + "type=" + typeId;
        super.setParams(params);
        // The query is set on the base list before reload, which fetches the first page and
        // delivers it to onDataReceived.
        reload();
    }

    @Override
    public void onDataReceived(String raw) {
        Gson gson = new Gson();
        HotelListRet ret = gson.fromJson(raw, HotelListRet.class);
        List<Hotel> newHotels = ret.getHotelList();
        Hotel hotel;
        // Position-by-position diff: an existing slot is replaced and marked changed only when it
        // differs or holds the null end marker, and slots past the current length are appended.
        for (int i = 0; i < newHotels.size(); i++) {
            hotel = newHotels.get(i);
            if (i < hotels.size()) {
                // already exists, check whether changed
                Hotel oldItem = hotels.get(i);
                if (null == oldItem || !oldItem.equals(hotel)) {
                    hotels.set(i, hotel);
                    listAdapter.notifyItemChanged(i);
                }
            }
            else {
                // insert new item
                hotels.add(i, hotel);
                listAdapter.notifyItemInserted(i);
            }
        }
        // Measured after the loop, so oldSize exceeds newSize only when the old list was longer.
        // With 5 old entries and 3 new, indices 4 then 3 are removed, end first, so each notified
        // index is still valid.
        int oldSize = hotels.size();
        int newSize = newHotels.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                hotels.remove(i);
                listAdapter.notifyItemRemoved(i);
            }
        }
        // When the first page already holds the whole result, for example 3 hotels with a total of
        // 3, a null entry is appended at index 3 as the end-of-list marker.
        if (newSize > 0 && newSize == ret.getTotal()) {
            hotels.add(null);
            listAdapter.notifyItemInserted(newSize);
        }
    }

    @Override
    public void onMoreDataReceived(String raw) {
        Gson gson = new Gson();
        HotelListRet ret = gson.fromJson(raw, HotelListRet.class);
        // Each page is appended to the end in one block, and the adapter is told with a single
        // range insert starting at the old size.
        int oldSize = hotels.size();
        int size = ret.getHotelList().size();
        for (int i = 0; i < size; i++)
            hotels.add(ret.getHotelList().get(i));
        listAdapter.notifyItemRangeInserted(oldSize, size);
        int newSize = hotels.size();
        // After appending, reaching the total adds the null end marker: with 10 shown, a page of 5
        // and a total of 15, the marker goes in at index 15.
        if (newSize > 0 && newSize == ret.getTotal()) {
            hotels.add(null);
            listAdapter.notifyItemInserted(newSize);
        }
    }
}
