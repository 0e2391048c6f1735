package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 筛选项或搜索建议。Fields are public: the filter screens read and flip them directly.
 * key is the request parameter, value its value, name the text shown.
 */
public class SearchItem implements Serializable {

    public String key;
    public String name;
    public String value;
    public String type; //建议的类别
    public String tip; //建议的说明
    public boolean selected; //已选中
    public boolean temp; //弹窗中暂选，确定后写入 selected
}
