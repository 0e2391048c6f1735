// Stand-in for the Baidu map SDK (com.baidu.mapapi): initialization. It keeps the application
// context, which GeoCoder needs; there is no key or service to set up. It also holds the one
// android.location.Geocoder that GeoCoder and LocationClient ask for addresses (under Robolectric a
// test sets its answers with shadowOf(SDKInitializer.getGeocoder(context)).setFromLocation(...)).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {

    private static volatile Context appContext;
    private static Geocoder geocoder;
    private static Context geocoderContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initialize, or null before it has run. */
    public static Context getContext() {
        return appContext;
    }

    /** The Geocoder for the context's application, made on first use. */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (geocoder == null || geocoderContext != app) {
            geocoder = new Geocoder(app);
            geocoderContext = app;
        }
        return geocoder;
    }
}
