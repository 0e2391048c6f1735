package com.vallelin.work.activity.job;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyListRet;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.LocationHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;

public class JobNearbyActivity extends BaseActivity {

	private MapView mapView;
	private LocationClient locationClient;
	private BaiduMap baiduMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The map SDK is initialized before setContentView because the layout inflates the
		// MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_job_nearby);

		initMap();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location client only if it is running, so a pending location update does not
		// arrive after destroy.
		mapView.onDestroy();

		if (locationClient != null) {
			if (locationClient.isStarted()) {
				locationClient.stop();
			}
			locationClient = null;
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

	private void initMap() {
		mapView = (MapView) this.findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();

		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		// The stored format is "lon,lat": longitude first.
		String centerLatLon = UserPrefs.getInstance(JobNearbyActivity.this,
				"job").getPosition();

		// Without a saved position, location is started with this handler and tag 2, and the
		// position is read again. NearbyHandler centers the map and loads companies on what 2.
		if (TextUtils.isEmpty(centerLatLon)) {
			locationClient = new LocationClient(JobNearbyActivity.this);
			new LocationHelper().startLocating(locationClient,
					JobNearbyActivity.this, handler, 2);

			// Read again after starting location, in case a position is now stored. If it is still
			// empty, centering and loading are left to message 2.
			centerLatLon = UserPrefs.getInstance(JobNearbyActivity.this,
					"job").getPosition();
			if (TextUtils.isEmpty(centerLatLon)) {
				return;
			}
		}

		centerMap(centerLatLon);
		loadCompanies(centerLatLon);
	}

	private void loadCompanies(String centerLatLon) {

		// The "lon,lat" string is sent unchanged; tag 0 routes the reply to showCompanyMarkers.
		String query = "center=" + centerLatLon;
		RequestManager.getInstance().get(
				ApiUrls.buildApiUrl("/job/nearby.php", query), 0, handler);
	}

	private void centerMap(String centerLatLon) {
		String[] latLon = centerLatLon.split(",");

		// LatLng takes latitude first, so "116.40,39.91" becomes LatLng(39.91, 116.40).
		LatLng latLng = new LatLng(Double.parseDouble(latLon[1]),
				Double.parseDouble(latLon[0]));

		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(latLng).zoom(14)
						.build());
		baiduMap.setMapStatus(mapStatusUpdate);

	}

	/**
	 * Static with a weak reference so a pending response cannot keep a finished activity alive.
	 * Once the activity is finishing or collected, the result is dropped.
	 */
	private static class NearbyHandler extends Handler {

		private final WeakReference<JobNearbyActivity> ref;

		public NearbyHandler(JobNearbyActivity activity) {
			ref = new WeakReference<JobNearbyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final JobNearbyActivity activity = ref.get();
			if (activity == null || activity.isFinishing())
				return;

			if (msg.what == 0) {

				activity.showCompanyMarkers((String) msg.obj);
			} else if (msg.what == 2) {
				String pos = UserPrefs.getInstance(activity, "job").getPosition();
				if (!TextUtils.isEmpty(pos)) {
					activity.centerMap(pos);
					activity.loadCompanies(pos);
				}
			}
		}
	}

	/**
	 * Built with the instance, so initMap can hand it to both the locator and the request.
	 */
	private NearbyHandler handler = new NearbyHandler(this);

	private void showCompanyMarkers(String response) {

		// An "error" response adds no markers and sets no click listener.
		if (!TextUtils.equals("error", response)) {

			Gson gson = new Gson();
			CompanyListRet companyListRet = gson.fromJson(response,
					CompanyListRet.class);

			// One marker bitmap is decoded once and shared by every marker in this response.
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.ico_marker));

			for (int i = 0; i < companyListRet.getCompanyList().size(); i++) {
				Company company = companyListRet.getCompanyList().get(i);
				// Company positions use the same "lon,lat" order as the saved center.
				String[] latLon = company.getPos().split(",");

				LatLng latLng = new LatLng(Double.parseDouble(latLon[1]),
						Double.parseDouble(latLon[0]));

				// 在地图上添加Marker，并显示
				MarkerOptions option = new MarkerOptions().position(latLng)
						.icon(bitmap);
				Marker marker = (Marker) baiduMap.addOverlay(option);

				// Storing the Company on the marker lets the click listener recover it without a
				// separate lookup table.
				Bundle bundle = new Bundle();
				bundle.putSerializable("company", company);
				marker.setExtraInfo(bundle);
			}

			// 监听marker点击事件
			baiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {

					Company company = (Company) marker.getExtraInfo().get(
							"company");

					if (company == null) {
						return false;
					} else {
						showCompanyInfoWindow(company, marker);
					}

					return true;
				}
			});

		}
	}

	// 显示公司弹出信息
	@SuppressLint("InflateParams")
	private void showCompanyInfoWindow(final Company company, Marker marker) {

		final View contentView = getLayoutInflater().inflate(
				R.layout.item_map_info, null);

		MyNetworkImageView logo = (MyNetworkImageView) contentView
				.findViewById(R.id.logo);
		logo.setDefaultImageResId(R.drawable.logo_default);
		logo.setErrorImageResId(R.drawable.logo_default);
		ImageLoader i = RequestManager2.getInstance().getImageLoader();

		final int icon = company.getIcon();
		// A generated text avatar is used when icon is 0 or iconflag is 1. For example, icon 3
		// with iconflag 0 loads iconurl instead.
		if (icon == 0 || company.getIconflag() == 1) {
			logo.setLocalImageBitmap(BitmapUtils.createTextAvatar(
					company.getShortname(), company.getColor()));
		} else {
			logo.setImageUrl(company.getIconurl(), i);
		}

		TextView name = (TextView) contentView.findViewById(R.id.name);
		// An empty short name falls back to the full company name.
		if (company.getShortname().equals("")) {
			name.setText(company.getName());
		} else {
			name.setText(company.getShortname());
		}

		// 地址
		TextView address = (TextView) contentView.findViewById(R.id.address);
		address.setText(getString(R.string.company_address)
				+ company.getAddress());

		LinearLayout detail = (LinearLayout) contentView
				.findViewById(R.id.detail);
		detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		IconTextView delete = (IconTextView) contentView
				.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				baiduMap.hideInfoWindow();

			}
		});

		LatLng ll = marker.getPosition();

		float density = getResources().getDisplayMetrics().density;

		// The negative offset raises the window above the marker. At density 3, (int) -(120.5)
		// truncates to -120 px.
		int height = (int) -(40.0f * density + 0.5f);
		InfoWindow mInfoWindow = new InfoWindow(contentView, ll, height);
		baiduMap.showInfoWindow(mInfoWindow);

	}

}
