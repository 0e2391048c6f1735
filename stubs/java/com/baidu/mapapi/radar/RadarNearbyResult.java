// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar): one page of nearby users, with the
// page's index and the number of pages.
package com.baidu.mapapi.radar;

import java.util.ArrayList;
import java.util.List;

public class RadarNearbyResult {

    public int pageIndex;
    public int pageNum;
    public List<RadarNearbyInfo> infoList = new ArrayList<>();
}
