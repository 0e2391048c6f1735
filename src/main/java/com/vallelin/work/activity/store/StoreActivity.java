/*
 * Lists stores with paging and, separately, tracks the device position so that rows can show
 * distances. The list load starts in onCreate. Location starts immediately when the permission is
 * held, or after onRequestPermissionsResult grants request 12. Each valid fix replaces
 * currentLatLng and rebinds every row. onDataReceived merges a fresh response into stores,
 * onMoreDataReceived appends a further page, and onDestroy stops the location client.
 */
package com.vallelin.work.activity.store;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Store;
import com.vallelin.work.model.StoreListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * The stores, from ApiConf.STORE_LIST. Once the device's position is known each row also shows its
 * distance, which StoreAdapter reads from currentLatLng.
 */
public class StoreActivity extends BaseListActivity {

    /**
     * Last accepted location fix; null until one arrives, and rows show no distance until then.
     */
    public LatLng currentLatLng;

    private HeaderFooterAdapter adapter;
    /**
     * Shared with StoreAdapter by reference; every change here is followed by a notify on the
     * wrapping adapter.
     */
    private List<Store> stores = new ArrayList<>();
    /**
     * Created only in startLocating, so it stays null when the permission is never granted;
     * onDestroy checks for that.
     */
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.store));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.store_list_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Notifications from both data callbacks and location fixes go to this wrapper.
        adapter = new HeaderFooterAdapter(this, new StoreAdapter(this, stores));
        recyclerView.setAdapter(adapter);

        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl(ApiConf.STORE_LIST);
        reload();

        // The list does not wait for a position; distances are filled in when one arrives.
        // Request code 12 must match the check in onRequestPermissionsResult.
        if (!helper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (helper.shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // When helper says not to ask, nothing is requested and the rows simply show no
                // distance.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                helper.recordPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            startLocating();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running client so that no further fixes reach the listener after the screen is
        // gone.
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 12 is handled here; other codes are passed to the superclass.
        if (requestCode == 12) {
            // An empty result, as for a cancelled request, or a denial leaves location off for
            // this screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocating();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startLocating() {
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll asks for Baidu's own latitude/longitude system, the system Baidu map positions
        // use.
        option.setCoorType("bd09ll");
        // Network location is tried first, with GPS also allowed by setOpenGps above.
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Coordinates equal to Double.MIN_VALUE mean no fix; the previous one is kept.
                if (location != null
                        && location.getLatitude() != Double.MIN_VALUE
                        && location.getLongitude() != Double.MIN_VALUE) {
                    // A new LatLng is created per fix; rows pick up the newest value on their next
                    // bind.
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Every row's distance depends on the position, so the whole list is rebound
                    // rather than single rows.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        locationClient.start();
    }

    /**
     * Updates the rows in place by position: a row whose key changed is replaced, new rows are
     * appended and surplus rows removed from the end.
     */
    @Override
    public void onDataReceived(String result) {
        // The response replaces the first page; further pages arrive through onMoreDataReceived.
        StoreListRet ret = new Gson().fromJson(result, StoreListRet.class);
        List<Store> newStores = ret.getStoreList();
        for (int i = 0; i < newStores.size(); i++) {
            Store store = newStores.get(i);
            if (i < stores.size()) {
                // Compares only getKey, so a store with the same key but changed fields keeps its
                // old object and row. With old keys A,B and new keys A,C,D, row 1 is replaced and
                // row 2 is inserted.
                if (!stores.get(i).getKey().equals(store.getKey())) {
                    stores.set(i, store);
                    adapter.notifyItemChanged(i);
                }
            } else {
                stores.add(i, store);
                adapter.notifyItemInserted(i);
            }
        }
        // Taken after the loop, which never shrinks the list. With 4 rows before and 2 new ones,
        // rows 3 and then 2 are removed, last first, so the indexes stay valid.
        int oldSize = stores.size();
        int newSize = newStores.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                stores.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String result) {
        StoreListRet ret = new Gson().fromJson(result, StoreListRet.class);
        // Taken before addAll, so it is the position of the first appended store. With 10 rows and
        // a page of 5, rows 10 to 14 are announced.
        int start = stores.size();
        int count = ret.getStoreList().size();
        stores.addAll(ret.getStoreList());
        // One range notification for the whole page instead of one per store.
        adapter.notifyItemRangeInserted(start, count);
    }
}
