/*
 * Describes one order entry: ids, type, state, times, price text, company text and region data.
 * The class is Serializable, so it can be written out whole together with its region list. Value
 * equality covers ten of its fifteen fields. Two entries that differ only in worktime, ctime,
 * oostatestr, typestr or regionList therefore compare equal.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OO implements Serializable {
    private String ooid;        //接单id
    private String intro;//工种简介
    private int type;            //工种id
    private String worktime;
    private int sole;           //独家
    private String price;//价格简介
    private String company;//企业brief
    private String gathertime;//集合时间
    private int orderid;//订单id
    private int oostate;        //订单状态
    private String oostatestr;
    private String typestr;
    private String ctime;//生成时间
    /**
     * regionids and regionList are set independently; nothing here splits the id string into the
     * list or keeps the two in step.
     */
    private String regionids;//地区ids
    private List<String> regionList;            //地区

    public String getOoid() {
        return ooid;
    }

    public void setOoid(String ooid) {
        this.ooid = ooid;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSole() {
        return sole;
    }

    public void setSole(int sole) {
        this.sole = sole;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getGathertime() {
        return gathertime;
    }

    public void setGathertime(String gathertime) {
        this.gathertime = gathertime;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public int getOrderid() {
        return orderid;
    }

    public void setOrderid(int orderid) {
        this.orderid = orderid;
    }

    public int getOostate() {
        return oostate;
    }

    public void setOostate(int oostate) {
        this.oostate = oostate;
    }

    public String getOostatestr() {
        return oostatestr;
    }

    public void setOostatestr(String oostatestr) {
        this.oostatestr = oostatestr;
    }

    public String getTypestr() {
        return typestr;
    }

    public void setTypestr(String typestr) {
        this.typestr = typestr;
    }

    public String getWorktime() {
        return worktime;
    }

    public void setWorktime(String worktime) {
        this.worktime = worktime;
    }

    public String getRegionids() {
        return regionids;
    }

    public void setRegionids(String regionids) {
        this.regionids = regionids;
    }

    /**
     * Never returns null: when the field is null, an empty ArrayList is created and stored, so
     * later additions persist.
     */
    public List<String> getRegionList() {
        if (regionList == null) {
            regionList = new ArrayList<>();
        }
        return regionList;
    }

    public void setRegionList(List<String> regionList) {
        this.regionList = regionList;
    }

    /**
     * The identity check returns early. The getClass comparison rejects null and any subclass
     * instance, so a subclass object never equals a plain OO.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OO areaList = (OO) o;

        // TextUtils.equals treats two nulls as equal and null against non-null as unequal. For
        // example, two entries with null ooid and all other compared fields matching are equal.
        // The four int fields are compared with ==.
        return TextUtils.equals(ooid, areaList.ooid)
                && TextUtils.equals(company, areaList.company)
                && TextUtils.equals(price, areaList.price)
                && TextUtils.equals(gathertime, areaList.gathertime)
                && TextUtils.equals(intro, areaList.intro)
                && TextUtils.equals(regionids, areaList.regionids)
                && type == areaList.type
                && sole == areaList.sole
                && orderid == areaList.orderid
                && oostate == areaList.oostate;
    }
}
