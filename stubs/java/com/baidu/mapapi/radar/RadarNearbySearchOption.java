// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar): a nearby-user search around a point.
package com.baidu.mapapi.radar;

import com.baidu.mapapi.model.LatLng;

public class RadarNearbySearchOption {

    LatLng center;
    int pageIndex;
    int radius;
    int pageCapacity = 10;
    RadarNearbySearchSortType sortType = RadarNearbySearchSortType.distance_from_near_to_far;

    public RadarNearbySearchOption centerPt(LatLng center) {
        this.center = center;
        return this;
    }

    /** The index of the page asked for. */
    public RadarNearbySearchOption pageNum(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }

    public RadarNearbySearchOption radius(int radius) {
        this.radius = radius;
        return this;
    }

    public RadarNearbySearchOption sortType(RadarNearbySearchSortType sortType) {
        this.sortType = sortType;
        return this;
    }

    public RadarNearbySearchOption pageCapacity(int pageCapacity) {
        this.pageCapacity = pageCapacity;
        return this;
    }
}
