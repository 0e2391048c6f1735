/*
 * Models one store: its id, name, icon fields, street and mail addresses, opening hours, a
 * position string, and lists of photos, agents, chat groups and questions. Each list getter stores
 * an empty list on first read, so none of them returns null. getKey builds an identity string from
 * the basic fields only.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 门店
 */
public class Store implements IKey, Serializable {

    private String storeid;
    private String name;
    private String icon; //"0"=无图标
    private String iconurl;
    private String address;
    private String mailaddr;
    private String ontime;
    private String offtime;
    private String pos; //坐标 lng,lat
    private List<Photo> photoList;
    private List<Staff> staffList;
    private List<QQqun> qqqunList;
    private List<Question> questionList;

    public String getStoreid() {
        return storeid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getAddress() {
        return address;
    }

    public String getMailaddr() {
        return mailaddr;
    }

    public String getOntime() {
        return ontime;
    }

    public String getOfftime() {
        return offtime;
    }

    public String getPos() {
        return pos;
    }

    public List<Photo> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    public List<Staff> getStaffList() {
        if (staffList == null) {
            staffList = new ArrayList<>();
        }
        return staffList;
    }

    public List<QQqun> getQqqunList() {
        if (qqqunList == null) {
            qqqunList = new ArrayList<>();
        }
        return qqqunList;
    }

    public List<Question> getQuestionList() {
        if (questionList == null) {
            questionList = new ArrayList<>();
        }
        return questionList;
    }

    @Override
    public String getKey() {
        // Leaves out the hours, the mail address and every list, so a change in staff or photos
        // keeps the same key. Null parts appear as "null": storeid "5" with every other part null
        // gives "5nullnullnullnullnull".
        return storeid + name + icon + iconurl + address + pos;
    }
}
