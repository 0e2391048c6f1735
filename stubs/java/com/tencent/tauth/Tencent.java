// Stand-in for the QQ connect SDK (com.tencent.tauth): QQ sign-in and share. There is no QQ app to
// hand the request to, so login, shareToQQ and shareToQzone report "QQ not installed" through the
// listener's onError, on the main thread. The session (access token, its expiry, open id) is kept
// as set, and onActivityResultData hands a result intent that carries a QQ response to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {

    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_QZONE_SHARE = 10102;

    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        reportNotInstalled(listener);
        return -1;
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(listener);
    }

    /**
     * Passes a QQ activity result to the listener: a cancelled result to onCancel, a JSON
     * response in the "key_response" extra to onComplete. Returns whether it was a QQ result.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if ((requestCode != REQUEST_LOGIN && requestCode != REQUEST_QZONE_SHARE) || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        String response = data != null ? data.getStringExtra("key_response") : null;
        if (response == null) {
            listener.onError(new UiError(-6, "QQ返回数据为空", null));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "QQ返回数据格式错误", response));
        }
        return true;
    }

    /** Reports to the listener, on the main thread, that the QQ app is not installed. */
    private static void reportNotInstalled(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ未安装", "QQ is not installed"));
            }
        });
    }
}
