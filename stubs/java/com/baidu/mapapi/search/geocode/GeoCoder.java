// Stand-in for the Baidu map SDK search (com.baidu.mapapi.search.geocode): reverse geocoding
// through Android's Geocoder (SDKInitializer.getGeocoder), up to 10 addresses, each made a
// PoiInfo, on a worker thread, with the result given to the listener on the main thread. It needs
// the context that SDKInitializer.initialize kept; without it, or without a Geocoder, the result
// is empty.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

    private static final int MAX_RESULTS = 10;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        if (point == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult(lookUp(point));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnGetGeoCoderResultListener l = listener;
                        if (l != null) {
                            l.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }, "GeoCoder").start();
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static List<PoiInfo> lookUp(LatLng point) {
        List<PoiInfo> pois = new ArrayList<>();
        Context context = SDKInitializer.getContext();
        if (context == null || !Geocoder.isPresent()) {
            return pois;
        }
        try {
            List<Address> addresses = SDKInitializer.getGeocoder(context).getFromLocation(point.latitude, point.longitude, MAX_RESULTS);
            if (addresses == null) {
                return pois;
            }
            for (Address address : addresses) {
                PoiInfo info = new PoiInfo();
                info.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                info.name = address.getFeatureName() != null ? address.getFeatureName() : info.address;
                info.location = address.hasLatitude() && address.hasLongitude()
                        ? new LatLng(address.getLatitude(), address.getLongitude()) : point;
                pois.add(info);
            }
        } catch (Exception e) {
            // Geocoder unavailable or failed: no places.
            pois.clear();
        }
        return pois;
    }
}
