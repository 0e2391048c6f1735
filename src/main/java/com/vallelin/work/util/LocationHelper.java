/*
 * Sets the given Baidu LocationClient to network-first positioning with GPS enabled, bd09ll
 * coordinates and address data. A listener is registered and the client is started. For each
 * usable fix, the listener stores "longitude,latitude" in the "job" prefs. If the "user" prefs
 * hold a non-empty uid, it also posts the position to the server, with the reply going to the
 * caller's handler under the caller's what code.
 */
package com.vallelin.work.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.vallelin.work.api.ApiUrls;

import java.util.HashMap;
import java.util.Map;

public class LocationHelper {

    public void startLocating(LocationClient client, Context context, Handler handler, int what){
        
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);// 需要地址信息
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll");// 设置坐标类型
        option.setPriority(LocationClientOption.NetWorkFirst);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null){
                    return;
                }
                // 保存位置
                if (location.getLatitude() != Double.MIN_VALUE
                        && location.getLongitude() != Double.MIN_VALUE) {
                    String pos = location.getLongitude() + "," + location.getLatitude();

                    UserPrefs userPrefs = UserPrefs.getInstance(context, "job");
                    userPrefs.setPosition(pos);
                    if (!TextUtils.isEmpty(UserPrefs.getInstance(context, "user").getUid())) {
                        Map<String, String> params = new HashMap<>();
                        params.put("pos", pos);

                        String interfaceUrl = ApiUrls.buildApiUrl("/user/pos.php", "");

                        RequestManager.getInstance().postForm(interfaceUrl, what, handler, params);
                    }
                }
            }
        });
        client.start();
    }
}
