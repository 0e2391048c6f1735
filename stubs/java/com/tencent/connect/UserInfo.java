// Stand-in for the QQ connect SDK (com.tencent.connect): the QQ user's profile. Fetching it goes
// through QQ, which is not installed, so getUserInfo reports that through the listener's onError,
// on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ未安装", "QQ is not installed"));
            }
        });
    }
}
