// Stand-in for the Baidu location SDK (com.baidu.location): one position report of a
// LocationClient. Without a position, latitude and longitude are Double.MIN_VALUE, as in the SDK.
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String city;
    private final String district;
    private final String addrStr;

    BDLocation(double latitude, double longitude, String city, String district, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.district = district;
        this.addrStr = addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
