// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar): the outcome of a radar request.
package com.baidu.mapapi.radar;

public enum RadarSearchError {
    RADAR_NO_ERROR,
    RADAR_NO_RESULT
}
