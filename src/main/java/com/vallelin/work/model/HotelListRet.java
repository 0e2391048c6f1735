/*
 * Result wrapper holding an int ret code, a Hotel list, an int total and a center string.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class HotelListRet {

    private int ret;

    private List<Hotel> hotelList;

    private int total;

    private String center;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<Hotel> getHotelList() {
        // An empty list is created and kept on first read, so callers can loop or add without a
        // null check; unlike ForumNoticeRet, total here is an int.
        if (hotelList == null) {
            hotelList = new ArrayList<>();
        }
        return hotelList;
    }

    public void setHotelList(List<Hotel> hotelList) {
        this.hotelList = hotelList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

}
