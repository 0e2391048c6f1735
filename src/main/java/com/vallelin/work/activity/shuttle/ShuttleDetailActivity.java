/*
 * Screen for requesting a shuttle ride to a store, or for viewing and cancelling a shuttle the
 * user already has. loadData fetches the store list and any current shuttle, and
 * handleInfoResponse then shows either the request form or the detail panel. For the form, a
 * location fix is reverse-geocoded into a nearby point-of-interest list, and typing in the search
 * box runs a city-scoped POI search instead. The chosen start point arrives through a local
 * POI_SELECT broadcast. Network replies for info, submit and cancel all come back through
 * ResultHandler, keyed by the request codes 0, 1 and 2.
 */
package com.vallelin.work.activity.shuttle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SelectDialog;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.Shuttle;
import com.vallelin.work.model.Staff;
import com.vallelin.work.model.Store;
import com.vallelin.work.model.StoreListRet;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShuttleDetailActivity extends BaseActivity {
	private UploadProgressDialog loadingDialog;

	private LinearLayout searchLayout, submitLayout, detailLayout;
	private EditText searchInput;
	private IconTextView clearButton;

	private MySwipeRefreshLayout refreshLayout;

	private ShuttleAdapter shuttleAdapter;

	private TextView locationInput, storeInput, numInput, mobileInput,
			submitButton, titleText, cancelText;
	//detail
	private TextView locationText, addressText, stateText, storeText, storeAddressText, numText, timeText, mobileText;
	
	/**
	 * Replaced wholesale by handleInfoResponse; selectedStore is set automatically only when the
	 * server returns exactly one store, otherwise only through showStoreDialog.
	 */
	private List<Store> stores = new ArrayList<Store>();
	private Store selectedStore;
	
	private Shuttle shuttle;

	private LocationClient locationClient;
	/**
	 * Last valid location fix; stays null until the first fix, and the search watcher needs it to
	 * re-run reverse geocoding when the search box is cleared.
	 */
	private LatLng latLng;
	private PoiSearch poiSearch;
	private GeoCoder geoCoder;
	/**
	 * Cached reverse-geocode result near the user, restored into poiList when the search text
	 * becomes empty so no new request is needed.
	 */
	private List<PoiInfo> nearbyPois = new ArrayList<>();
	/**
	 * Backs the adapter created in bindViews, so every update clears and refills this same list
	 * and then calls notifyDataSetChanged rather than assigning a new list.
	 */
	private List<PoiInfo> poiList = new ArrayList<>();
	/**
	 * city scopes keyword searches and keeps its default until a location fix arrives. position is
	 * a "lng,lat" string from POI_SELECT: the submit check reads index 1 as latitude and index 0
	 * as longitude.
	 */
	private String city = "苏州", position = "", address = "";

	/**
	 * Holds the activity weakly so a pending request does not keep a closed screen alive; replies
	 * arriving after the activity is collected are dropped. msg.what matches the code passed to
	 * RequestManager: 0 info, 1 submit, 2 cancel.
	 */
	private static class ResultHandler extends Handler{
		private final WeakReference<ShuttleDetailActivity> activityRef;
		public ResultHandler(ShuttleDetailActivity activity){
			activityRef = new WeakReference<>(activity);
		}
		public void handleMessage(Message msg) {
			if(activityRef.get() == null){
				return;
			}
			switch (msg.what) {
				case 0:
					activityRef.get().handleInfoResponse((String) msg.obj);
					break;
				case 1:
					activityRef.get().handleSubmitResponse((String) msg.obj);
					break;
				case 2:
					activityRef.get().handleCancelResponse((String) msg.obj);
					break;
			}
		}
	}
	private ResultHandler handler = new ResultHandler(this);
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only actions added to the filter in onCreate are handled; any other action falls
			// through the switch and does nothing.
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
			switch (action) {
				case "SHUTTLE_STATE_CHANGE":
					String statestr = intent.getStringExtra("statestr");
					int state = intent.getIntExtra("state", -1);
					// A state change before the shuttle info has loaded has nothing to update, so
					// it is ignored.
					if (shuttle == null) {
						return;
					}
					shuttle.setState(state);
					shuttle.setStatestr(statestr);
					// A Staff object is created when missing so the driver's mobile can be stored;
					// the connect button needs a non-null staff before it will dial.
					if (intent.hasExtra("mobile")) {
						Staff staff = shuttle.getStaffInfo();
						if (staff == null) {
							staff = new Staff();
						}
						staff.setMobile(intent.getStringExtra("mobile"));
						shuttle.setStaffInfo(staff);
					}
					showShuttleInfo();
					break;
				case "POI_SELECT":
					String location = intent.getStringExtra("location");
					// address and position are kept for the submit request, while the visible
					// location text is only shown in the input.
					address = intent.getStringExtra("address");
					position = intent.getStringExtra("position");
					locationInput.setText(location);
					searchLayout.setVisibility(View.GONE);
					hideKeyboard();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialized before the PoiSearch and any GeoCoder instances are created.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_shuttle_detail);
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(poiResultListener);
		PermissionHelper permissionHelper = new PermissionHelper(this);
		// Location starts immediately only if permission is already held; otherwise it starts from
		// onRequestPermissionsResult after a grant. If shouldRequestPermission returns false, no
		// request is made and no location starts, so city keeps its default.
		if (!permissionHelper
				.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
			if (permissionHelper
					.shouldRequestPermission("android.permission.ACCESS_FINE_LOCATION")) {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 12);
				permissionHelper
						.recordPermissionRequest("android.permission.ACCESS_FINE_LOCATION");
			}
		} else {
			startLocation();
		}
		bindViews();
		loadData();
		// Registered after bindViews, so a POI_SELECT arriving later can always reach
		// locationInput and searchLayout.
		IntentFilter filter = new IntentFilter();
		filter.addAction("SHUTTLE_STATE_CHANGE");
		filter.addAction("POI_SELECT");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationClient != null) {
			if (locationClient.isStarted()) {
				locationClient.stop();
			}
			locationClient = null;
		}
		if (poiSearch != null) {
			poiSearch.destroy();
		}
		if (geoCoder != null) {
			geoCoder.destroy();
		}
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(this);
		// Announces the final state to other screens. After a successful cancel,
		// handleCancelResponse has set the state to 2, so that value is sent.
		if (shuttle != null) {
			Intent intent = new Intent();
			intent.setAction("SHUTTLE_STATE");
			intent.putExtra("state", shuttle.getState());
			intent.putExtra("statestr", shuttle.getStatestr());
			broadcastManager.sendBroadcast(intent);
		}
		broadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// 12 matches the request code used in onCreate; other codes go to the base class.
		if (requestCode == 12) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startLocation();
			} else {
				Toast.makeText(this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the search panel is open, Back closes it and hides the keyboard instead of leaving
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchLayout != null
				&& searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
			hideKeyboard();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.title);
		cancelText = (TextView) findViewById(R.id.cancel);
		cancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancelDialog();
			}
		});
		submitLayout = (LinearLayout) findViewById(R.id.layout_submit);
		locationInput = (TextView) findViewById(R.id.input_location);
		locationInput.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				searchLayout.setVisibility(View.VISIBLE);
				showKeyboard();
			}
		});
		storeInput = (TextView) findViewById(R.id.input_store);
		storeInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With zero or one store there is nothing to choose; a single store was already
				// preselected in handleInfoResponse.
				if (stores.size() <= 1) {
					return;
				}
				showStoreDialog();
			}
		});
		numInput = (TextView) findViewById(R.id.input_num);
		// Passenger count defaults to 1; showNumDialog allows 1 to 10.
		numInput.setText("1");
		numInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNumDialog();
			}
		});
		mobileInput = (TextView) findViewById(R.id.input_mobile);
		mobileInput.setText(userPrefs.getMobile());
		submitButton = (TextView) findViewById(R.id.submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(locationInput.getText())) {
					Toast.makeText(ShuttleDetailActivity.this, getString(R.string.select_start_point), Toast.LENGTH_SHORT).show();
					return;
				}
				// These failures return silently. The mobile field starts with the saved user
				// number, and the count starts at "1".
				if (selectedStore == null
						|| TextUtils.isEmpty(numInput.getText())
						|| TextUtils.isEmpty(mobileInput.getText())) {
					return;
				}
				if (!CommonUtils.isValidPhone(mobileInput.getText()
						.toString())) {
					Toast.makeText(ShuttleDetailActivity.this, getString(R.string.mobile_error),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// position stays empty until a POI_SELECT broadcast supplies it, even if location
				// text is present.
				if (TextUtils.isEmpty(position)) {
					return;
				}
				String[] storePos = selectedStore.getPos().split(",");
				String[] userPos = position.split(",");
				if (storePos.length != 2 || userPos.length != 2) {
					return;
				}
				// DistanceUtil returns metres. For example, store "120.60,31.30" and user
				// "120.70,31.30" give LatLng(31.30,120.60) and LatLng(31.30,120.70), about 9.5 km,
				// which passes. About 12 km, or exactly 0, is rejected with the message "{dis}"
				// replaced by 10.
				double distance = DistanceUtil
						.getDistance(
								new LatLng(Double.parseDouble(storePos[1]),
										Double.parseDouble(storePos[0])),
								new LatLng(Double.parseDouble(userPos[1]),
										Double.parseDouble(userPos[0])));
				if (!(distance > 0 && distance < 10000)) {
					Toast.makeText(ShuttleDetailActivity.this,
							getString(R.string.shuttle_dis_over)
									.replace("{dis}", "10"), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				submitShuttle();
			}
		});
		searchLayout = (LinearLayout) findViewById(R.id.layout_search);
		searchInput = (EditText) findViewById(R.id.search_keyword);
		searchInput.addTextChangedListener(searchWatcher);
		clearButton = (IconTextView) findViewById(R.id.delete);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchInput.setText("");
			}
		});
		IconTextView backBtn =  (IconTextView) findViewById(R.id.search_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLayout.setVisibility(View.GONE);
				hideKeyboard();
			}
		});
		refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.poi_list_empty));
		// Swipe refresh is disabled; the layout is used only for its empty-list text.
		refreshLayout.setEnabled(false);
		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		shuttleAdapter = new ShuttleAdapter(poiList);
		recyclerView.setAdapter(shuttleAdapter);
		
		detailLayout = (LinearLayout) findViewById(R.id.layout_detail);
		locationText =  (TextView) findViewById(R.id.location);
		addressText = (TextView) findViewById(R.id.address);
		stateText = (TextView) findViewById(R.id.state);
		storeText = (TextView) findViewById(R.id.store);
		storeAddressText =  (TextView) findViewById(R.id.store_address);
		LinearLayout connect = (LinearLayout) findViewById(R.id.layout_connect);
		connect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dialing needs a loaded shuttle with staff info, which the server or a
				// SHUTTLE_STATE_CHANGE broadcast with a mobile extra supplies.
				if (shuttle == null || shuttle.getStaffInfo() == null) {
					Toast.makeText(ShuttleDetailActivity.this, getString(R.string.no_driver_shuttle), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_DIAL);
		        Uri data = Uri.parse("tel:" + shuttle.getStaffInfo().getMobile());
		        intent.setData(data);
		        startActivity(intent);
			}
		});
		mobileText = (TextView) findViewById(R.id.mobile);
		numText = (TextView) findViewById(R.id.num);
		timeText = (TextView) findViewById(R.id.time);
	}

	private void startLocation() {
		locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		// bd09ll coordinates match the Baidu map searches and DistanceUtil used elsewhere on this
		// screen.
		option.setCoorType("bd09ll");
		option.setPriority(LocationClientOption.NetWorkFirst);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				if (bdLocation == null) {
					return;
				}
				// Double.MIN_VALUE in either coordinate is treated as "no fix", so city and latLng
				// keep their previous values.
				if (bdLocation.getLatitude() == Double.MIN_VALUE
						|| bdLocation.getLongitude() == Double.MIN_VALUE) {
					return;
				}
				city = bdLocation.getCity();
				// The district, when present, replaces the city as the scope for keyword POI
				// searches.
				if (!TextUtils.isEmpty(bdLocation.getDistrict())) {
					city = bdLocation.getDistrict();
				}
				latLng = new LatLng(bdLocation.getLatitude(), bdLocation
						.getLongitude());
				// Every valid fix starts a new reverse-geocode request that refreshes the nearby
				// list.
				reverseGeocode(latLng);
			}

		});
		locationClient.start();
	}

	private void reverseGeocode(LatLng latLng) {
		// A new GeoCoder is created on each call; the field keeps the latest one, which onDestroy
		// destroys.
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
		ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
		reverseGeoCodeOption.location(latLng);
		geoCoder.reverseGeoCode(reverseGeoCodeOption);
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		searchInput.requestFocus();
		imm.showSoftInput(searchInput, 0);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	TextWatcher searchWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// Non-empty text runs a city search on every edit. Empty text shows the cached nearby
			// list, or requests it again if it was never filled and a fix exists.
			if (s.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
				poiSearch.searchInCity(new PoiCitySearchOption().city(city)
						.keyword(s.toString()));
			} else {
				clearButton.setVisibility(View.INVISIBLE);
				if (nearbyPois.size() == 0) {
					if (latLng == null) {
						return;
					}
					reverseGeocode(latLng);
				} else {
					poiList.clear();
					poiList.addAll(nearbyPois);
					shuttleAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	OnGetPoiSearchResultListener poiResultListener = new OnGetPoiSearchResultListener() {

		@Override
		public void onGetPoiResult(PoiResult poiResult) {
			List<PoiInfo> pois = poiResult.getAllPoi();
			// An empty or missing result leaves the previously shown list unchanged.
			if (pois == null || pois.size() == 0) {
				return;
			}
			poiList.clear();
			poiList.addAll(pois);
			shuttleAdapter.notifyDataSetChanged();
			if (shuttleAdapter.getItemCount() == 0) {
				refreshLayout.showEmpty();
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
		}

	};

	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		@Override
		public void onGetReverseGeoCodeResult(
				ReverseGeoCodeResult reverseGeoCodeResult) {
			List<PoiInfo> pois = reverseGeoCodeResult.getPoiList();
			if (pois == null) {
				return;
			}
			// Cached so that clearing the search box can restore this list without another
			// request.
			nearbyPois = pois;
			poiList.clear();
			poiList.addAll(pois);
			shuttleAdapter.notifyDataSetChanged();
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
		}

	};

	private void loadData() {
		showLoading();
		String url = ApiUrls.buildApiUrl("/shuttle/info.php", "");
		// Request code 0 routes the reply to handleInfoResponse through ResultHandler.
		RequestManager.getInstance().get(url, 0, handler);
	}

	private void handleInfoResponse(String response) {
		hideLoading();
		// RequestManager replies are handled as the literal string "error" on failure and as JSON
		// text otherwise.
		if (TextUtils.equals("error", response)) {
			showFail();
			return;
		}
		try {
			Gson gson = new Gson();
			StoreListRet ret = gson.fromJson(response,
					StoreListRet.class);
			// If the JSON lacks a store list, a NullPointerException here is caught below and
			// shows the failure view.
			stores = ret.getStoreList();
			if (stores.size() == 1) {
				storeInput.setText(stores.get(0).getName());
				selectedStore = stores.get(0);
			}
			// The same response is parsed again as a JSONObject only to test for shuttleInfo. Its
			// presence switches the screen to the detail panel; its absence shows the request
			// form.
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("shuttleInfo")) {
				submitLayout.setVisibility(View.GONE);
				detailLayout.setVisibility(View.VISIBLE);
				titleText.setText(getString(R.string.shuttle_info));
				JSONObject shuttleJson = jsonObject.getJSONObject("shuttleInfo");
				shuttle = gson.fromJson(shuttleJson.toString(), Shuttle.class);
				showShuttleInfo();
			} else {
				submitLayout.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.GONE);
				titleText.setText(getString(R.string.shuttle));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showFail();
		}
	}

	private void showShuttleInfo() {
		locationText.setText(shuttle.getLocation());
		addressText.setText(shuttle.getAddress());
		stateText.setText(shuttle.getStatestr());
		if (shuttle.getStoreInfo() != null) {
			storeText.setText(shuttle.getStoreInfo().getName());
			storeAddressText.setText(shuttle.getStoreInfo().getAddress());
		}
		mobileText.setText(shuttle.getMobile());
		timeText.setText(shuttle.getCtime());
		// For example, a num of 3 becomes "3" followed by the human_unit string.
		String num = shuttle.getNum() + getString(R.string.human_unit);
		numText.setText(num);
		int state = shuttle.getState();
		// Cancel is offered only for states 0 and 1; a SHUTTLE_STATE_CHANGE broadcast to any other
		// state hides it.
		if (state == 0 || state == 1) {
			cancelText.setVisibility(View.VISIBLE);
		} else {
			cancelText.setVisibility(View.GONE);
		}
	}

	private void showStoreDialog() {
		SelectDialog storeDialog = new SelectDialog(this);
		storeDialog.setTitleText(getString(R.string.select_store));
		List<String> storeNames = new ArrayList<>();
		for (Store store : stores) {
			storeNames.add(store.getName());
		}
		storeDialog.setItems(storeNames.toArray(new String[0]));
		storeDialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
			@Override
			public void onItemSelect(int position, String item) {
				storeInput.setText(item);
				selectedStore = stores.get(position);
			}
		});
		storeDialog.show();
	}

	private void showNumDialog() {
		SelectDialog numDialog = new SelectDialog(this);
		numDialog.setTitleText(getString(R.string.select_num));
		numDialog.setItems(new String[] { "1", "2", "3", "4", "5", "6", "7",
				"8", "9", "10" });
		numDialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
			@Override
			public void onItemSelect(int position, String item) {
				numInput.setText(item);
			}
		});
		numDialog.show();
	}

	private void submitShuttle() {

		// The button stays disabled until handleSubmitResponse runs, which blocks duplicate
		// submissions while the request is in flight.
		submitButton.setEnabled(false);
		submitButton.setClickable(false);
		showUploadingDialog();
		Map<String, String> params = new HashMap<>();
		params.put("location", locationInput.getText().toString());
		// address and position come from the last POI_SELECT broadcast, not from the visible
		// location text.
		params.put("address", address);
		params.put("pos", position);
		params.put("storeid", selectedStore.getStoreid());
		params.put("num", numInput.getText().toString());
		params.put("mobile", mobileInput.getText().toString());
		String url = ApiUrls.buildApiUrl("/shuttle/add.php", "");
		// Request code 1 routes the reply to handleSubmitResponse.
		RequestManager.getInstance().postForm(url, 1, handler, params);
	}

	private void handleSubmitResponse(String response) {
		dismissLoadingDialog();
		if(TextUtils.equals("error", response)){
			submitButton.setEnabled(true);
			submitButton.setClickable(true);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(response);
			// optInt returns 0 when "ret" is missing, so only an explicit 1 counts as success. Any
			// other value leaves the form as it was.
			int ret = jsonObject.optInt("ret");
			if (ret == 1) {
				if (jsonObject.has("shuttleInfo")) {
					submitLayout.setVisibility(View.GONE);
					detailLayout.setVisibility(View.VISIBLE);
					titleText.setText(getString(R.string.shuttle_info));
					JSONObject shuttleJson = jsonObject.getJSONObject("shuttleInfo");
					shuttle = new Gson().fromJson(shuttleJson.toString(), Shuttle.class);
					showShuttleInfo();
				} else {
					// Success without shuttleInfo closes the screen instead of showing the detail
					// panel.
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Re-enabled on every path after parsing, including failed parses and non-success replies,
		// so the user can retry.
		submitButton.setEnabled(true);
		submitButton.setClickable(true);
	}

	private void showCancelDialog() {
		ConfirmDialog confirmDialog = new ConfirmDialog(
				this, getString(R.string.confirm_cancel_shuttle));
		confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				cancelShuttle();
			}
		});
		confirmDialog.show();
	}

	private void cancelShuttle() {
		showCancelingDialog();
		String url = ApiUrls.buildApiUrl(
				"/shuttle/cancel.php",
				"shuttleid=" + shuttle.getShuttleid());
		// Request code 2 routes the reply to handleCancelResponse.
		RequestManager.getInstance().get(url, 2,
				handler);
	}

	private void handleCancelResponse(String response) {
		dismissLoadingDialog();
		if(TextUtils.equals("error", response)){
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(response);
			int ret = jsonObject.optInt("ret");
			if (ret == 1) {
				// Set before finish so the SHUTTLE_STATE broadcast in onDestroy reports the
				// cancelled state 2.
				shuttle.setState(2);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showUploadingDialog() {
		// loadingDialog is shared by the submit and cancel progress dialogs, and each response
		// handler dismisses it. It is separate from showLoading and hideLoading, which the info
		// request uses.
		loadingDialog = new UploadProgressDialog(this,
				getString(R.string.uploading2), R.drawable.upload_anim,
				R.style.dialog);
		// Touches outside cannot close it; it stays until a response handler calls
		// dismissLoadingDialog.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	private void showCancelingDialog() {
		loadingDialog = new UploadProgressDialog(this,
				getString(R.string.canceling), R.drawable.upload_anim, R.style.dialog);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			// Cleared after dismissing so a second call, or a response with no dialog shown, does
			// nothing.
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
