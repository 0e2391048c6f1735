/*
 * Lists the cities for the name passed in the "quname" extra, fetched once from
 * /city/city_list.php through BaseListActivity with pull-to-refresh and load-more turned off. Each
 * City parsed from the response is appended to the list shared with PlaceAdapter, which handles
 * the taps. The activity finishes when a "DISTRICT_SELECTED" or "POSITION_SELECTED" local
 * broadcast arrives, so a selection made here or further down the chain closes this screen too.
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
import com.vallelin.work.model.City;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择城市
 */

public class CityActivity extends BaseListActivity {
  private PlaceAdapter adapter;
  private ArrayList<City> cities = new ArrayList<>();

  /**
   * Both selection actions end this screen; other actions are ignored.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) return;
      switch (intent.getAction()) {
        case "DISTRICT_SELECTED":
        case "POSITION_SELECTED":
          finish();
          break;
        default:
          break;
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_city2);
    MySwipeRefreshLayout swipeRefreshLayout =
        (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
    swipeRefreshLayout.setEmptyStr(getString(R.string.city_list_empty));
    MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.city_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new PlaceAdapter(this, cities);
    recyclerView.setAdapter(adapter);
    bindViews(swipeRefreshLayout, recyclerView);
    setUrl("/city/city_list.php");
    String quName = getIntent().getStringExtra("quname");
    try {
      // The name is URL-encoded as UTF-8 so it can sit in the query string; for example a space
      // becomes "+". If encoding throws, the raw value is used.
      quName = URLEncoder.encode(quName, "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    final String extra = "quname=" + quName;
    // URL and parameters are set before reload so the first request carries them.
    setParams(extra);
    setRefreshEnabled(false);
    setLoadMoreEnabled(false);
    reload();

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("DISTRICT_SELECTED");
    filter.addAction("POSITION_SELECTED");
    // The receiver is registered in onCreate and removed in onDestroy, so it covers the activity's
    // whole lifetime.
    localBroadcastManager.registerReceiver(receiver, filter);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
  }

  /**
   * Expects a top-level "cityList" array. Parsed cities are appended to the existing list, and any
   * parse error is printed, which leaves the entries added before the failure in place.
   */
  @Override public void onDataReceived(String result) {
    try {
      JSONObject object = new JSONObject(result);
      JSONArray array = object.getJSONArray("cityList");
      for (int i = 0; i < array.length(); i++) {
        JSONObject cityJson = (JSONObject) array.get(i);
        City city = new City();
        city.parse(cityJson);
        cities.add(city);
      }
      adapter.notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
