// Stand-in for the Baidu location SDK (com.baidu.location): the options of a LocationClient.
// Priority picks which of Android's providers is asked first, openGps whether GPS is asked at all,
// isNeedAddress whether the fix is reverse geocoded. The coordinate type is kept but not applied:
// positions are reported as Android's LocationManager gives them.
package com.baidu.location;

public class LocationClientOption {

    public static final int GpsFirst = 1;
    public static final int NetWorkFirst = 2;

    boolean needAddress;
    boolean openGps;
    String coorType = "gcj02";
    int priority = NetWorkFirst;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
