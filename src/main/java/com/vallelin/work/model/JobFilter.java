/*
 * One home-page job filter entry: an id, a type such as "jobcate", a name, a job count kept as
 * text, an icon URL, and city and district strings.
 */
package com.vallelin.work.model;

/**
 * 首页职位筛选入口
 */
public class JobFilter {

    private String id;
    private String type; //"jobcate"=按工种
    private String name;
    private String num; //职位数
    private String url; //图标
    private String city;
    private String dist;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }

    public String getUrl() {
        return url;
    }

    public String getCity() {
        return city;
    }

    public String getDist() {
        return dist;
    }
}
