// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar): the order of nearby users.
package com.baidu.mapapi.radar;

public enum RadarNearbySearchSortType {
    distance_from_near_to_far,
    distance_from_far_to_near
}
