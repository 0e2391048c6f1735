package com.vallelin.work.model;

import org.json.JSONObject;

/**
 * 省份
 */
public class Province {

    private String name;
    private int type;

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        name = json.optString("name");
        type = json.optInt("type");
    }
}
