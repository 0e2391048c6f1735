package com.vallelin.work.model;

import org.json.JSONObject;

/**
 * 金库任务
 */
public class CofferTask implements IKey {

    private int type; //任务类型
    private String title;
    private String taskIntro;
    private String goldnum; //奖励金豆
    private int num; //已完成次数
    private int maxnum; //可完成次数，-1=不限
    private String jump; //跳转按钮文字

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTaskIntro() {
        return taskIntro;
    }

    public String getGoldnum() {
        return goldnum;
    }

    public int getNum() {
        return num;
    }

    public int getMaxnum() {
        return maxnum;
    }

    public String getJump() {
        return jump;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        type = json.optInt("type");
        title = json.optString("title");
        taskIntro = json.optString("taskIntro");
        goldnum = json.optString("goldnum");
        num = json.optInt("num");
        maxnum = json.optInt("maxnum");
        jump = json.optString("jump");
    }

    @Override
    public String getKey() {
        return type + title + taskIntro + goldnum + num + maxnum + jump;
    }
}
