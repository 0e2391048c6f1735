// Stand-in for the Baidu location SDK (com.baidu.location): a location client backed by Android's
// LocationManager. start() takes the last known location of the network and GPS providers (in the
// order the option's priority gives; GPS only with openGps), reverse geocodes it through Android's
// Geocoder (SDKInitializer.getGeocoder) when the option asks for an address, and reports it once
// to every registered listener on the main thread. A fix it already has is reported from inside
// start(), before start() returns, when start() is called on the main thread (the callers register
// their listeners first and read the stored position right after). With no known location the
// report carries Double.MIN_VALUE coordinates, as the SDK's failed fixes do, and comes later,
// posted to the main thread. Under Robolectric a test sets the position through
// ShadowLocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final LocationClientOption opt = option;
        if (Looper.myLooper() == Looper.getMainLooper() && lastKnownLocation(opt) != null) {
            report(locate(opt));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate(opt);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(location);
                    }
                });
            }
        }, "LocationClient").start();
    }

    private void report(BDLocation location) {
        if (!started) {
            return;
        }
        List<BDLocationListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (BDLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate(LocationClientOption opt) {
        Location fix = lastKnownLocation(opt);
        if (fix == null) {
            return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null, null, null);
        }
        String city = null, district = null, addrStr = null;
        if (opt.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = SDKInitializer.getGeocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    city = address.getLocality();
                    district = address.getSubLocality();
                    addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                }
            } catch (Exception e) {
                // No address: the position is reported without one.
            }
        }
        return new BDLocation(fix.getLatitude(), fix.getLongitude(), city, district, addrStr);
    }

    private Location lastKnownLocation(LocationClientOption opt) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        List<String> providers = new ArrayList<>();
        if (opt.priority == LocationClientOption.GpsFirst && opt.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        if (opt.openGps && !providers.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission for, or no such, provider: try the next one.
            }
        }
        return null;
    }
}
