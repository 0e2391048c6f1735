package com.vallelin.work.model;

import org.json.JSONObject;

/**
 * 区县
 */
public class District {

    private String districtid;
    private String name;

    public String getDistrictid() {
        return districtid;
    }

    public String getName() {
        return name;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        districtid = json.optString("districtid");
        name = json.optString("name");
    }
}
