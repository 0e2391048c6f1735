// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar): one nearby user, by id, and the
// distance in metres.
package com.baidu.mapapi.radar;

public class RadarNearbyInfo {

    public String userID;
    public int distance;
}
