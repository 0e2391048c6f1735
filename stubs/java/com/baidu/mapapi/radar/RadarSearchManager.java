// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar): nearby-user search needs Baidu's
// service, which is not here, so every search answers RADAR_NO_RESULT with an empty page to each
// listener on the main thread. No position is ever uploaded.
package com.baidu.mapapi.radar;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RadarSearchManager {

    private static RadarSearchManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RadarSearchListener> listeners = new ArrayList<>();

    private RadarSearchManager() {
    }

    public static synchronized RadarSearchManager getInstance() {
        if (instance == null) {
            instance = new RadarSearchManager();
        }
        return instance;
    }

    public void stopUploadAuto() {
        // Nothing to stop: this stand-in never starts an automatic upload of the position.
    }

    public void addNearbyInfoListener(RadarSearchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeNearbyInfoListener(RadarSearchListener listener) {
        listeners.remove(listener);
    }

    public boolean nearbyInfoRequest(RadarNearbySearchOption option) {
        if (option.center == null) {
            return false;
        }
        final RadarNearbyResult result = new RadarNearbyResult();
        result.pageIndex = option.pageIndex;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RadarSearchListener listener : new ArrayList<>(listeners)) {
                    listener.onGetNearbyInfoList(result, RadarSearchError.RADAR_NO_RESULT);
                }
            }
        });
        return true;
    }

    public void destroy() {
        synchronized (RadarSearchManager.class) {
            listeners.clear();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
