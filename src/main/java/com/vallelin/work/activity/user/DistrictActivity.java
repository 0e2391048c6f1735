/*
 * Lists the districts of one city, taken from the DISTRICT_LIST API using the cityid extra of the
 * launching intent, so the user can pick one. onCreate hands the swipe layout and recycler view to
 * the base class, sets the API path, argument and flags, and then calls init(). initRecyclerView
 * parses the JSON response into the list it shares with DistrictAdapter. A local receiver closes
 * the screen on DISTRICT_SELECTED, which DistrictAdapter sends only after the server has accepted
 * the choice and it has been stored.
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
import com.vallelin.work.model.District;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistrictActivity extends BaseSwipeActivity {
    /**
     * The same list instance is passed to DistrictAdapter, so rows appended in initRecyclerView
     * appear once notifyDataSetChanged runs.
     */
    private ArrayList<District> mDistrictList = new ArrayList<>();
    private DistrictAdapter mAdapter;

    /**
     * Only DISTRICT_SELECTED is registered for this receiver, so the POSITION_SELECTED broadcast
     * sent at click time does not close this screen; it stays open until the save succeeds.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DISTRICT_SELECTED":
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_district);

        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.district_list_empty));

        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.district_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DistrictAdapter(this, mDistrictList);
        myRecyclerView.setAdapter(mAdapter);

        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
        super.setUrlApi(ApiConf.DISTRICT_LIST);
        // A missing extra makes the argument the literal text "cityid=null", because string
        // concatenation turns a null reference into "null".
        String cityid = getIntent().getStringExtra("cityid");
        super.setUrlArg("cityid=" + cityid);
        super.setRefreshFlag(false);
        super.setLoadMoreFlag(false);

        init();

        // Registered here and removed in onDestroy, so each registration is paired with exactly
        // one unregistration for this activity's receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("DISTRICT_SELECTED");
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
            // Expects an object holding a distList array. Any parse failure is caught and printed,
            // rows parsed before the failure stay in the list, and the adapter is not notified.
            JSONObject json = new JSONObject(jsonData);
            JSONArray jsonArray = json.getJSONArray("distList");

            for (int i = 0; i < jsonArray.length(); ++i) {
                District district = new District();
                district.parse((JSONObject) jsonArray.get(i));
                mDistrictList.add(district);
            }

            mAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
