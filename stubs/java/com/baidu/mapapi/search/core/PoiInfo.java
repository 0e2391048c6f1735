// Stand-in for the Baidu map SDK search (com.baidu.mapapi.search.core): one place found by a
// search: its name, address and position.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String address;
    public LatLng location;
}
