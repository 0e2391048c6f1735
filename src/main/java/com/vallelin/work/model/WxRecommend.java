/*
 * Holds one WeChat recommendation with nick, headimg and state, all strings. equals compares all
 * three with TextUtils.equals, so null matches null. hashCode uses nick alone, which keeps the
 * hashes of equal objects equal.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 微信推荐
 */
public class WxRecommend {

    private String nick;
    private String headimg;
    private String state;

    public String getNick() {
        return nick;
    }

    public String getHeadimg() {
        return headimg;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WxRecommend wxRecommend = (WxRecommend) o;
        return TextUtils.equals(nick, wxRecommend.nick) &&
                TextUtils.equals(headimg, wxRecommend.headimg) &&
                TextUtils.equals(state, wxRecommend.state);
    }

    @Override
    public int hashCode() {
        return nick != null ? nick.hashCode() : 0;
    }
}
