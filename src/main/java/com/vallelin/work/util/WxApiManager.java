/*
 * getInstance lazily builds one shared WeChat API object from the application context and
 * registers the app id immediately after creating it. Callers get the object through getWxApi. A
 * direct constructor call creates a separate one.
 */
package com.vallelin.work.util;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vallelin.work.activity.MyApplication;

public class WxApiManager {

    private static WxApiManager instance;
    private IWXAPI wxApi;

    public WxApiManager() {
        wxApi = WXAPIFactory.createWXAPI(MyApplication.getAppContext(), "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static synchronized WxApiManager getInstance() {
        if (instance == null) {
            instance = new WxApiManager();
        }
        return instance;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

}
