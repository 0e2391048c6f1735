/*
 * Holds one punch record of an advance-pay order. The class sets no field itself and has no
 * setters, so each getter returns whatever value the object was filled with, or the default (null
 * or 0). It is Serializable, so a whole record can be passed on as one object.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 预支工资订单的一次打卡或补卡
 */
public class AdvpayPunch implements Serializable {

    /**
     * type is an int code with its values listed beside it; typestr is a separate string and is
     * not derived from type here.
     */
    private int type; //1=上班 2=下班 3=补考勤
    private String typestr;
    private String day; //日期
    private String ctime; //打卡时间 yyyy-MM-dd HH:mm:ss
    private String address;
    private String pos; //坐标
    private int photoid;
    private String url; //打卡照片
    private int state; //审核状态
    private String statestr;
    private String reason;

    public int getType() {
        return type;
    }

    public String getTypestr() {
        return typestr;
    }

    public String getDay() {
        return day;
    }

    public String getCtime() {
        return ctime;
    }

    public String getAddress() {
        return address;
    }

    public String getPos() {
        return pos;
    }

    public int getPhotoid() {
        return photoid;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public String getStatestr() {
        return statestr;
    }

    public String getReason() {
        return reason;
    }
}
