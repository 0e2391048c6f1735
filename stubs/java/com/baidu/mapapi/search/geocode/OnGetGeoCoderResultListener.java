// Stand-in for the Baidu map SDK search (com.baidu.mapapi.search.geocode): receives a GeoCoder's
// results on the main thread.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
