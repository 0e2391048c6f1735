/*
 * Entry screen of the place picker: loads provinces once from /city/province_list.php through
 * BaseListActivity, with no extra parameters and with refresh and load-more disabled. Parsed
 * Province objects are appended to the list shared with ProvinceAdapter. The screen listens for
 * "DISTRICT_SELECTED" and "POSITION_SELECTED" local broadcasts and finishes on either, so a choice
 * made on a later screen closes this one as well.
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
import com.vallelin.work.model.Province;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择省
 */

public class ProvinceActivity extends BaseListActivity {
  private ProvinceAdapter adapter;
  private ArrayList<Province> provinces = new ArrayList<>();

  /**
   * Either selection action closes the province screen; a null intent or action and any other
   * action are ignored.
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
    setContentView(R.layout.activity_province);
    MySwipeRefreshLayout swipeRefreshLayout =
        (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
    swipeRefreshLayout.setEmptyStr(getString(R.string.province_list_empty));
    MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.province_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new ProvinceAdapter(this, provinces);
    recyclerView.setAdapter(adapter);
    bindViews(swipeRefreshLayout, recyclerView);
    // Only a URL is set here; no query parameters are added before the request.
    setUrl("/city/province_list.php");
    setRefreshEnabled(false);
    setLoadMoreEnabled(false);
    // The single load starts after the views, URL and paging switches are in place.
    reload();

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("DISTRICT_SELECTED");
    filter.addAction("POSITION_SELECTED");
    // Registered here and unregistered in onDestroy, so broadcasts are handled for the activity's
    // whole lifetime.
    localBroadcastManager.registerReceiver(receiver, filter);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
  }

  /**
   * Expects a top-level "provinceList" array. Each entry is parsed into a Province and appended,
   * and an exception is printed while the provinces already added stay listed.
   */
  @Override public void onDataReceived(String result) {
    try {
      JSONObject object = new JSONObject(result);
      JSONArray array = object.getJSONArray("provinceList");
      for (int i = 0; i < array.length(); i++) {
        JSONObject provinceJson = (JSONObject) array.get(i);
        Province province = new Province();
        province.parse(provinceJson);
        provinces.add(province);
      }
      adapter.notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
