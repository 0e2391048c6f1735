/*
 * A serializable hotel listing: id, type code and type text, photo id and URL, description, price,
 * address, phone and a "lng,lat" position string.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 酒店
 */
public class Hotel implements Serializable {

    private String hotelid;
    private int type;
    private String typestr;
    private int photoid;
    private String url;
    private String intro;
    private String price;
    private String address;
    private String mobile;
    private String pos; //坐标 lng,lat

    public String getHotelid() {
        return hotelid;
    }

    public int getType() {
        return type;
    }

    public String getTypestr() {
        return typestr;
    }

    public int getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public String getIntro() {
        return intro;
    }

    public String getPrice() {
        return price;
    }

    public String getAddress() {
        return address;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPos() {
        return pos;
    }

    /**
     * Compares every field, strings with TextUtils.equals so two nulls match; two listings with
     * the same id but a different price are therefore unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hotel hotel = (Hotel) o;
        return TextUtils.equals(hotelid, hotel.hotelid) &&
                type == hotel.type &&
                TextUtils.equals(typestr, hotel.typestr) &&
                photoid == hotel.photoid &&
                TextUtils.equals(url, hotel.url) &&
                TextUtils.equals(intro, hotel.intro) &&
                TextUtils.equals(price, hotel.price) &&
                TextUtils.equals(address, hotel.address) &&
                TextUtils.equals(mobile, hotel.mobile) &&
                TextUtils.equals(pos, hotel.pos);
    }

    /**
     * Only the id feeds the hash, 0 when null; since equal hotels share an id, this keeps the
     * hashCode contract.
     */
    @Override
    public int hashCode() {
        return hotelid != null ? hotelid.hashCode() : 0;
    }
}
