/*
 * Shows the province list returned by the PROVINCE_LIST API as the first step of choosing a place.
 * onCreate gives the swipe layout and recycler view to the base class, sets the API path with
 * refresh and load-more turned off, and calls init(). initRecyclerView parses the response into
 * the list it shares with ProvinceAdapter. A local receiver closes the screen on DISTRICT_SELECTED
 * or POSITION_SELECTED, both of which DistrictAdapter sends, so this screen goes away once a
 * district is chosen further down.
 */
package com.vallelin.work.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Province;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvinceActivity extends BaseSwipeActivity {
    /**
     * The same instance is handed to ProvinceAdapter, so rows added in initRecyclerView show up
     * after notifyDataSetChanged.
     */
    private ArrayList<Province> mProvinceList = new ArrayList<>();
    private ProvinceAdapter mAdapter;

    /**
     * Both actions call finish(). POSITION_SELECTED is sent as soon as a district row is tapped,
     * before the server replies, and DISTRICT_SELECTED only after a successful save, so either one
     * is enough to close this screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DISTRICT_SELECTED":
                    finish();
                    break;
                case "POSITION_SELECTED":
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_province);

        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.province_list_empty));

        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.province_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ProvinceAdapter(this, mProvinceList);
        myRecyclerView.setAdapter(mAdapter);

        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
        // Only the API path is set here; unlike the district screen, no URL argument is added.
        super.setUrlApi(ApiConf.PROVINCE_LIST);
        super.setRefreshFlag(false);
        super.setLoadMoreFlag(false);

        init();


        // Listens for both actions, registered after init() and removed in onDestroy, so the
        // receiver lives only while this activity exists.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("DISTRICT_SELECTED");
        filter.addAction("POSITION_SELECTED");
        broadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void initRecyclerView(String jsonData) {
        try {
            // Expects a provinceList array. A parse error is printed, rows parsed before it stay
            // in the list, and the adapter is not notified.
            JSONObject json = new JSONObject(jsonData);
            JSONArray jsonArray = json.getJSONArray("provinceList");

            for (int i = 0; i < jsonArray.length(); ++i) {
                Province province = new Province();
                province.parse((JSONObject) jsonArray.get(i));
                mProvinceList.add(province);
            }

            mAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
