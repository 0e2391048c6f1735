/*
 * One gold-bean entry of the coffer: an action text, a signed change kept as text, and a date
 * string.
 */
package com.vallelin.work.model;

/**
 * 金库一条金豆记录
 */
public class CofferRecord {

    private String content; //动作
    private String goldnum; //金豆变化，带符号
    private String ctimestr; //日期

    public String getContent() {
        return content;
    }

    public String getGoldnum() {
        return goldnum;
    }

    public String getCtimestr() {
        return ctimestr;
    }
}
