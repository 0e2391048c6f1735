package com.vallelin.work.model;

import org.json.JSONObject;

/**
 * 中奖名单
 */
public class PrizeRank implements IKey {

    private String uid;
    private String prizeIntro;
    private String ctimestr;
    private User userInfo;

    public String getPrizeIntro() {
        return prizeIntro;
    }

    public String getCtimestr() {
        return ctimestr;
    }

    public User getUserInfo() {
        return userInfo;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        uid = json.optString("uid");
        prizeIntro = json.optString("prizeIntro");
        ctimestr = json.optString("ctimestr");
        JSONObject userInfoJson = json.optJSONObject("userInfo");
        if (userInfoJson != null) {
            userInfo = new User();
            userInfo.parse(userInfoJson);
        }
    }

    @Override
    public String getKey() {
        return uid + prizeIntro + ctimestr;
    }
}
