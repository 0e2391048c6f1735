/*
 * Shows the user's WeChat binding from userPrefs, where a stored openid means bound. An unbound
 * tap sends a WeChat SendAuth request; the bind result comes back as a WX_BIND local broadcast,
 * and the receiver reads the nick from the prefs. A bound tap opens a confirm dialog, and on
 * confirm unbindWx posts the uid and shows a progress dialog. The reply, tagged with what code 1,
 * travels through WxHandler to handleUnbindResult, which on ret 1 clears the openid and nick,
 * resets the views and broadcasts WX_UNBIND.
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

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.StatusBarUtil;
import com.vallelin.work.util.WxApiManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindWxActivity extends BaseActivity {
	private TextView bindTipView;
	private TextView wxNickView;
	private TextView tipView;
	private UploadProgressDialog progressDialog;

	/**
	 * Reply target for unbindWx; it holds the activity weakly so a pending request does not keep
	 * it alive.
	 */
	private WxHandler handler = new WxHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_wx);
		StatusBarUtil.setTranslucent(this, true);
		StatusBarUtil.apply(this);
		StatusBarUtil.setLightMode(this, true);
		progressDialog = new UploadProgressDialog(this, getString(R.string.unbinding), R.drawable.upload_anim, R.style.Custom_Progress);
		initViews();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("WX_BIND");
		// Paired with unregisterReceiver in onDestroy so broadcasts stop reaching views of a
		// destroyed activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(bindReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bindReceiver);
		// Nulling happens only when the dialog was showing, which is why handleUnbindResult checks
		// for null before dismissing.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void initViews() {
		tipView = (TextView) findViewById(R.id.tip);
		wxNickView = (TextView) findViewById(R.id.wx_nick);
		bindTipView = (TextView) findViewById(R.id.bind_tip);
		String nickStr = userPrefs.getWxNick();
		// The bound state is shown when the openid is stored. The click handler checks the openid
		// too.
		if (!TextUtils.isEmpty(userPrefs.getWxOpenid())) {
			// Unlike the Alipay screen, the nick is shown whenever an openid is stored, even if
			// the stored nick is empty.
			wxNickView.setText(nickStr);
			wxNickView.setVisibility(View.VISIBLE);
			bindTipView.setText(getString(R.string.unbind));
			tipView.setVisibility(View.INVISIBLE);
		}

		LinearLayout bindWxLayout = (LinearLayout) findViewById(R.id.layout_bind_wx);
		bindWxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(userPrefs.getWxOpenid())) {
					startWxAuth();
				} else {
					showUnbindConfirm();
				}
			}
		});

		TextView realNameView = (TextView) findViewById(R.id.real_name);
		realNameView.setText(userPrefs.getName());
	}

	private void startWxAuth() {
		IWXAPI wxApi = WxApiManager.getInstance().getWxApi();
		// Without the WeChat app no auth request is sent; the user only gets a toast.
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(this, getString(R.string.weixin_not_install), Toast.LENGTH_SHORT).show();
		} else {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// WeChat returns state in its auth response, so the code that handles that response
			// can recognize it as this bind request.
			req.state = "weixin_bind";
			wxApi.sendReq(req);
		}
	}

	private void showUnbindConfirm() {
		// unbindWx runs only from onConfirm, so dismissing the dialog leaves the binding
		// unchanged.
		ConfirmDialog confirmDialog = new ConfirmDialog(BindWxActivity.this, getString(R.string.unbind));
		confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				unbindWx();
			}
		});
		confirmDialog.show();
	}

	private void unbindWx() {
		String url = ApiUrls.buildApiUrl("/user/unbind_wx.php", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", userPrefs.getUid());
		RequestManager requestManager = RequestManager.getInstance();
		// What code 1 matches the single case in WxHandler; the progress dialog is shown after the
		// post is queued and closed in handleUnbindResult.
		requestManager.postForm(url, 1, handler, params);
		progressDialog.show();
	}

	private void handleUnbindResult(String result) {
		// onDestroy may already have set the field to null when the reply arrives, hence the
		// check.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// "error" is the reply value that skips parsing; on it, and on any ret other than 1, the
		// screen stays in its bound state.
		if (TextUtils.equals(result, "error")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			int ret = json.getInt("ret");
			if (ret == 1) {
				// Clearing the openid is what makes later taps go to startWxAuth instead of the
				// confirm dialog.
				userPrefs.setWxOpenid("");
				userPrefs.setWxNick("");
				wxNickView.setText("");
				wxNickView.setVisibility(View.GONE);
				bindTipView.setText(getString(R.string.bind_wx_account));
				tipView.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				intent.setAction("WX_UNBIND");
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
				case "WX_BIND":
					// The nick comes from the prefs, so the broadcast must be sent only after the
					// sender has stored the nick and openid.
					wxNickView.setText(userPrefs.getWxNick());
					wxNickView.setVisibility(View.VISIBLE);
					bindTipView.setText(getString(R.string.unbind));
					tipView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Static handler with a weak reference; messages that arrive after the activity is collected
	 * are dropped at the null check.
	 */
	private static class WxHandler extends Handler {
		private final WeakReference<BindWxActivity> activityRef;

		public WxHandler(BindWxActivity activity) {
			activityRef = new WeakReference<BindWxActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			BindWxActivity activity = activityRef.get();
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
