/*
 * Lists the cities of one province, named by the "quname" extra, using the list handling of
 * BaseSwipeActivity. onCreate gives the base class the refresh layout, the list, the CITY_LIST
 * endpoint and the URL-encoded province argument, passes false to setRefreshFlag and
 * setLoadMoreFlag, and then calls init(). initRecyclerView overrides the base hook and turns the
 * JSON response into City rows for CityAdapter. The screen closes itself when a district or
 * position selection is broadcast, so it leaves the back stack once picking is done.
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
import com.vallelin.work.model.City;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityActivity extends BaseSwipeActivity {

	private ArrayList<City> mCityList = new ArrayList<City>();
	private CityAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city2);
		
		MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		myRefreshLayout.setEmptyStr(getString(R.string.city_list_empty));
		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.city_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new CityAdapter(this, mCityList);
		recyclerView.setAdapter(mAdapter);
		super.setRefreshAndMore(myRefreshLayout, recyclerView);
		
		super.setUrlApi(ApiConf.CITY_LIST);
		String quname = getIntent().getStringExtra("quname");
		try {
			// The province name is URL-encoded as UTF-8 before it goes into the query; if encoding
			// throws, the name is used unencoded.
			quname = URLEncoder.encode(quname, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.setUrlArg("quname=" +quname);
		super.setRefreshFlag(false);
		super.setLoadMoreFlag(false);

		init();
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("DISTRICT_SELECTED");
		intentFilter.addAction("POSITION_SELECTED");
		localBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(mReceiver);
	}
	
	/**
	 * CityAdapter sends "DISTRICT_SELECTED" after a profile place is saved and "POSITION_SELECTED"
	 * in typeMod 4; both end this screen.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "DISTRICT_SELECTED":
				finish();
				break;
			case "POSITION_SELECTED":
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void initRecyclerView(String jsonStr) {

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = jsonObject.getJSONArray("cityList");
			City city = null;
			
			// Each element becomes a new City appended to the list the adapter shares; old entries
			// are not cleared, so a second call adds the cities again.
			for (int i = 0; i < jsonArray.length(); i++) {
				city = new City();
				city.parse((JSONObject) jsonArray.get(i));
				mCityList.add(city);
			}
			
			mAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
