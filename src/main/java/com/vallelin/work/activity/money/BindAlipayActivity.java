/*
 * Shows the user's Alipay binding from userPrefs, where a stored Alipay user id means bound, and
 * lets an unbound user start binding through AlipayHelper. When binding finishes, an ALIPAY_BIND
 * local broadcast makes the receiver re-read the prefs and switch the screen to its bound state.
 * Tapping while bound only shows a toast. handleUnbindResult, reached through AlipayHandler for
 * what code 1, clears the stored id and nick on ret 1, resets the views and broadcasts
 * ALIPAY_UNBIND.
 */
package com.vallelin.work.activity.money;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.AlipayHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class BindAlipayActivity extends BaseActivity {
	private TextView bindTipView;
	private TextView aliNickView;
	private TextView tipView;
	private UploadProgressDialog progressDialog;

	/**
	 * Server replies with what = 1 are routed to handleUnbindResult. The activity is held weakly.
	 */
	private AlipayHandler handler = new AlipayHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_alipay);
		progressDialog = new UploadProgressDialog(this, getString(R.string.unbinding), R.drawable.upload_anim, R.style.Custom_Progress);
		initViews();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ALIPAY_BIND");
		// Registered here and unregistered in onDestroy, so the receiver only updates views while
		// this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(bindReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bindReceiver);
		// The field is set to null only when the dialog was showing; otherwise the reference
		// stays.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void initViews() {
		tipView = (TextView) findViewById(R.id.tip);
		aliNickView = (TextView) findViewById(R.id.ali_nick);
		bindTipView = (TextView) findViewById(R.id.bind_tip);
		String alinickStr = userPrefs.getAliNick();
		// The bound state is shown when the user id is stored, and the nick only when it is
		// stored too. The click handler checks the user id alone.
		if (!TextUtils.isEmpty(userPrefs.getAlipayUserid())) {
			if (!TextUtils.isEmpty(alinickStr)) {
				aliNickView.setText(alinickStr);
				aliNickView.setVisibility(View.VISIBLE);
			}
			bindTipView.setText(getString(R.string.unbind));
			tipView.setVisibility(View.INVISIBLE);
		}

		LinearLayout bindAlipayLayout = (LinearLayout) findViewById(R.id.layout_bind_alipay);
		bindAlipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(userPrefs.getAlipayUserid())) {
					startAlipayBind();
				} else {
					// While bound, the tap sends no request and changes no state; the toast is the
					// whole response.
					Toast.makeText(BindAlipayActivity.this, "解除支付宝绑定请联系经纪人", Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView realNameView = (TextView) findViewById(R.id.real_name);
		realNameView.setText(userPrefs.getName());
	}

	private void startAlipayBind() {
		AlipayHelper alipayHelper = new AlipayHelper(this);
		alipayHelper.bind();
	}

	/**
	 * The dialog is dismissed first so it closes on every path; "error" returns at once, and a ret
	 * other than 1 or unparsable JSON leaves prefs and views unchanged, with the JSON exception
	 * only printed.
	 */
	private void handleUnbindResult(String result) {
		progressDialog.dismiss();
		if (TextUtils.equals(result, "error")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			int ret = json.getInt("ret");
			if (ret == 1) {
				// The prefs are cleared as well as the views, so initViews shows the unbound state
				// the next time the screen opens.
				userPrefs.setAlipayUserid("");
				userPrefs.setAliNick("");
				aliNickView.setText("");
				aliNickView.setVisibility(View.GONE);
				bindTipView.setText(getString(R.string.bind_alipay_account));
				tipView.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				intent.setAction("ALIPAY_UNBIND");
				// Lets other screens that registered for ALIPAY_UNBIND refresh their own view of
				// the binding.
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) return;
			String action = intent.getAction();
			switch (action) {
				case "ALIPAY_BIND":
					// The nick is optional, as in initViews: without it the screen still switches
					// to its bound labels but leaves the nick view as it was.
					if (!TextUtils.isEmpty(userPrefs.getAliNick())) {
						aliNickView.setText(userPrefs.getAliNick());
						aliNickView.setVisibility(View.VISIBLE);
					}
					bindTipView.setText(getString(R.string.unbind));
					tipView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Static and weakly referencing the activity, so a late reply after the activity is collected
	 * is ignored instead of touching its views.
	 */
	private static class AlipayHandler extends Handler {
		private final WeakReference<BindAlipayActivity> activityRef;

		public AlipayHandler(BindAlipayActivity activity) {
			activityRef = new WeakReference<BindAlipayActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			BindAlipayActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					activity.handleUnbindResult((String) msg.obj);
					break;
				default:
					break;
			}
		}
	}
}
