package com.vallelin.work.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.WxApiManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WeChat's answer to the app's requests. A sign-in with state "weixin_bind" (BindWxActivity) binds
 * the account and broadcasts "WX_BIND"; one with state "weixin_login" + index (LoginActivity) goes
 * back to LoginActivity with the code, which logs in as for QQ. Anything else just closes.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	/**
	 * Server replies to the bind request arrive with what = 1. The activity is held weakly.
	 */
	private WxEntryHandler handler = new WxEntryHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WxApiManager.getInstance().getWxApi().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			if (TextUtils.equals(authResp.state, "weixin_bind")) {
				// Closes when the server has answered.
				bindWx(authResp.code);
				return;
			}
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("code", authResp.code);
			intent.putExtra("index", Integer.parseInt(authResp.state.substring("weixin_login".length())));
			startActivity(intent);
		}
		finish();
	}

	private void bindWx(String code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", userPrefs.getUid());
		params.put("code", code);
		RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/bind_wx.php", ""), 1, handler, params);
	}

	/**
	 * Only ret == 1 stores the openid and nick and broadcasts "WX_BIND".
	 */
	private void handleBindResult(String result) {
		finish();
		if (TextUtils.equals(result, "error")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("ret") == 1) {
				userPrefs.setWxOpenid(json.optString("openid"));
				userPrefs.setWxNick(json.optString("nick"));
				Intent intent = new Intent();
				intent.setAction("WX_BIND");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static class WxEntryHandler extends Handler {
		private final WeakReference<WXEntryActivity> activityRef;

		public WxEntryHandler(WXEntryActivity activity) {
			activityRef = new WeakReference<WXEntryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WXEntryActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					activity.handleBindResult((String) msg.obj);
					break;
				default:
					break;
			}
		}
	}
}
