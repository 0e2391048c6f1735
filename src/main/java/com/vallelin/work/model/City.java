package com.vallelin.work.model;

import org.json.JSONObject;

/**
 * 城市
 */
public class City {

    private String cityid;
    private String name;

    public String getCityid() {
        return cityid;
    }

    public String getName() {
        return name;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        cityid = json.optString("cityid");
        name = json.optString("name");
    }
}
