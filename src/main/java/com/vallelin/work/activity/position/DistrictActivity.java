/*
 * Lists the districts of the city whose id comes in the "cityid" extra, loaded once from
 * /city/district_list.php through BaseListActivity with refresh and load-more disabled. Parsed
 * District objects are appended to the list shared with DistrictAdapter. The activity finishes
 * only on a "DISTRICT_SELECTED" local broadcast, registered in onCreate and removed in onDestroy.
 * Unlike the city and province screens, it ignores "POSITION_SELECTED".
 */
package com.vallelin.work.activity.position;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.District;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistrictActivity extends BaseListActivity {
  private DistrictAdapter adapter;
  private ArrayList<District> districts = new ArrayList<>();
  /**
   * The receiver finishes this screen only for the district action; any other action is ignored.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) return;
      switch (intent.getAction()) {
        case "DISTRICT_SELECTED":
          finish();
          break;
        default:
          break;
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_district);
    MySwipeRefreshLayout swipeRefreshLayout =
        (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
    swipeRefreshLayout.setEmptyStr(getString(R.string.district_list_empty));
    MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.district_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new DistrictAdapter(this, districts);
    recyclerView.setAdapter(adapter);
    bindViews(swipeRefreshLayout, recyclerView);
    setUrl("/city/district_list.php");
    // The city id is placed into the query string as given, without URL encoding.
    setParams("cityid=" + getIntent().getStringExtra("cityid"));
    setRefreshEnabled(false);
    setLoadMoreEnabled(false);
    // reload runs after the URL, parameters and paging switches are set, so the single request
    // uses them.
    reload();

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("DISTRICT_SELECTED");
    localBroadcastManager.registerReceiver(receiver, filter);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
  }

  /**
   * Expects a top-level "distList" array. Each element becomes a District appended to the list,
   * and any exception is printed, keeping whatever was parsed before it.
   */
  @Override public void onDataReceived(String result) {
    try {
      JSONObject object = new JSONObject(result);
      JSONArray array = object.getJSONArray("distList");
      for (int i = 0; i < array.length(); i++) {
        JSONObject districtJson = (JSONObject) array.get(i);
        District district = new District();
        district.parse(districtJson);
        districts.add(district);
      }
      adapter.notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
