/*
 * Runs a menu tab of shortcuts to other screens and keeps a small status badge on the shuttle
 * entry, the fourth child of layout_extra, in step with the user's shuttle state. The badge is
 * driven from two sources: an index-check request sent on every resume, whose answer StatusHandler
 * passes to handleResponse, and SHUTTLE_STATE or SHUTTLE_STATE_CHANGE local broadcasts caught by
 * shuttleReceiver. Both paths either call showStatus, which builds the badge once and afterwards
 * only changes its text, or remove the badge and null the field. The root view is inflated once
 * and reused when the view is re-created.
 */
package com.vallelin.work.activity.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.ask.QuestionActicity;
import com.vallelin.work.activity.hotel.HotelFilterActivity;
import com.vallelin.work.activity.job.SubsidyPhotoActivity;
import com.vallelin.work.activity.my.PackageStickerActivity;
import com.vallelin.work.activity.overtime.OvertimeActivity;
import com.vallelin.work.activity.query.BlacklistActivity;
import com.vallelin.work.activity.query.TattooActivity;
import com.vallelin.work.activity.setting.FAQActivity;
import com.vallelin.work.activity.shuttle.ShuttleDetailActivity;
import com.vallelin.work.activity.store.StoreActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.model.Shuttle;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ExtraFragment extends BaseFragment {

	/**
	 * Cached across onCreateView calls so the listeners and the badge survive view re-creation.
	 */
	private View rootView;

	private StatusHandler handler = new StatusHandler(this);

	private LinearLayout extraLayout;

	/**
	 * Non-null exactly while the badge is attached to the fourth child of extraLayout; both
	 * removal paths also set it back to null so showStatus builds a fresh one.
	 */
	private TextView badgeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the application context here and removed in onDestroy, so shuttle updates
		// keep arriving while the view is torn down and rebuilt; INDEX_TAB_CLICK is listened for
		// but falls to the receiver's default case.
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(MyApplication.getAppContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction("INDEX_TAB_CLICK");
		filter.addAction("SHUTTLE_STATE");
		filter.addAction("SHUTTLE_STATE_CHANGE");
		manager.registerReceiver(shuttleReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Listeners are attached only on the first inflation; later calls return the same view,
		// which onDestroyView has detached from its old parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_extra, container,
					false);
			RelativeLayout layoutBlacklist = (RelativeLayout) rootView
					.findViewById(R.id.layout_blacklist);
			layoutBlacklist.setOnClickListener(new LoginCheckClickListener() {
				@Override
				public void click(View v) {
					Intent intent = new Intent(getActivity(),
							BlacklistActivity.class);
					startActivity(intent);
				}
			});
			RelativeLayout layoutSticky = (RelativeLayout) rootView
					.findViewById(R.id.layout_sticky);
			layoutSticky.setOnClickListener(new LoginCheckClickListener() {
				@Override
				public void click(View v) {
					Intent intent = new Intent(getActivity(),
							PackageStickerActivity.class);
					startActivity(intent);
				}
			});
			RelativeLayout layoutTattoo = (RelativeLayout) rootView
					.findViewById(R.id.layout_tattoo);
			layoutTattoo.setOnClickListener(new LoginCheckClickListener() {
				@Override
				public void click(View v) {
					Intent intent = new Intent(getActivity(),
							TattooActivity.class);
					startActivity(intent);
				}
			});
			RelativeLayout layoutFaq = (RelativeLayout) rootView
					.findViewById(R.id.layout_faq);
			layoutFaq.setOnClickListener(new LoginCheckClickListener() {
				@Override
				public void click(View v) {
					Intent intent = new Intent(getActivity(), FAQActivity.class);
					startActivity(intent);
				}
			});
			extraLayout = (LinearLayout) rootView
					.findViewById(R.id.layout_extra);
			// Targets are bound by child position, not id: 0 subsidy photos, 1 overtime, 2
			// questions, 3 shuttle detail, 4 hotel filter, and any further child gets a listener
			// that does nothing. Reordering the layout changes the targets, and the badge code
			// relies on index 3 being the shuttle entry.
			int childCount = extraLayout.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final int position = i;
				extraLayout.getChildAt(i).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = null;
								switch (position) {
								case 0:
									intent = new Intent(getActivity(),
											SubsidyPhotoActivity.class);
									break;
								case 1:
									intent = new Intent(getActivity(),
											OvertimeActivity.class);
									break;
								case 2:
									intent = new Intent(getActivity(),
											QuestionActicity.class);
									break;
								case 3:
									intent = new Intent(getActivity(),
											ShuttleDetailActivity.class);
									break;
								case 4:
									intent = new Intent(getActivity(),
											HotelFilterActivity.class);
									break;
								default:
									break;
								}
								if (intent != null) {
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							}
						});
			}
			LinearLayout layoutStore = (LinearLayout) rootView
					.findViewById(R.id.layout_store);
			layoutStore.setOnClickListener(new LoginCheckClickListener() {
				@Override
				public void click(View v) {
					Intent intent = new Intent(getActivity(),
							StoreActivity.class);
					startActivity(intent);
				}
			});
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the badge is checked again each time the tab comes back.
		checkIndex();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (rootView != null) {
			// Detaching lets the cached root be returned from onCreateView and added to a new
			// container, since a view that still has a parent cannot be added again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(MyApplication.getAppContext());
		manager.unregisterReceiver(shuttleReceiver);
	}

	private void checkIndex() {
		String url = ApiUrls.buildApiUrl("/job/index_check.php", "");
		RequestManager.getInstance().get(url, 1, handler);
	}

	/**
	 * An "error" response is ignored. A present shuttleInfo object is mapped by Gson into Shuttle
	 * and its state text shown; an absent one removes any badge. Parse failures are caught and
	 * printed.
	 */
	private void handleResponse(String response) {
		if (TextUtils.equals("error", response)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(response);
			Shuttle shuttle = null;
			if (jsonObject.has("shuttleInfo")) {
				JSONObject objectShuttle = jsonObject
						.getJSONObject("shuttleInfo");
				Gson gson = new Gson();
				shuttle = gson
						.fromJson(objectShuttle.toString(), Shuttle.class);
			}

			if (shuttle == null) {
				if (badgeView != null) {
					ViewGroup layout = (ViewGroup) extraLayout.getChildAt(3);
					layout.removeView(badgeView);
					badgeView = null;
				}
			} else {
				showStatus(shuttle.getStatestr());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the badge only when none exists: 8dip text, 4dp horizontal and 1dp vertical padding,
	 * aligned with the view whose id is icon and set 10dp in from its left edge. The
	 * RelativeLayout params assume the fourth child is a RelativeLayout holding that view. Later
	 * calls only replace the text.
	 */
	private void showStatus(String status) {
		if (badgeView == null) {
			badgeView = new TextView(getActivity());
			badgeView.setTextColor(ContextCompat.getColor(
					MyApplication.getAppContext(), R.color.white));
			badgeView.setBackgroundResource(R.drawable.shape_main4_circle);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
			int hPadding = DensityUtil.dipToPx(
					MyApplication.getAppContext(), 4);
			int vPadding = DensityUtil.dipToPx(
					MyApplication.getAppContext(), 1);
			badgeView.setPadding(hPadding, vPadding, hPadding, vPadding);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.icon);
			lp.leftMargin = DensityUtil.dipToPx(
					MyApplication.getAppContext(), 10);
			badgeView.setLayoutParams(lp);
			ViewGroup layout = (ViewGroup) extraLayout.getChildAt(3);
			layout.addView(badgeView);
		}
		badgeView.setText(status);
	}

	private BroadcastReceiver shuttleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			switch (intent.getAction()) {
			case "SHUTTLE_STATE":
			case "SHUTTLE_STATE_CHANGE":
				int state = intent.getIntExtra("state", -1);
				// A missing state extra reads as -1 and, like states 2 and 4, hides the badge; any
				// other state shows the statestr extra.
				if (state == 2 || state == 4 || state < 0) {
					if (badgeView != null) {
						ViewGroup layout = (ViewGroup) extraLayout
								.getChildAt(3);
						layout.removeView(badgeView);
						badgeView = null;
					}
				} else {
					showStatus(intent.getStringExtra("statestr"));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Weak reference, so a pending index-check response does not keep a destroyed fragment; only
	 * message code 1, the one checkIndex uses, is handled.
	 */
	private static class StatusHandler extends Handler {
		private final WeakReference<ExtraFragment> activityRef;

		public StatusHandler(ExtraFragment activity) {
			this.activityRef = new WeakReference<ExtraFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			if (msg.what == 1) {
				activityRef.get().handleResponse((String) msg.obj);
			}
		}
	}
}
