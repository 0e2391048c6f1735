/*
 * Holds one user's profile, mostly as strings, with many codes paired with a display text, such as
 * gender and genderstr or degree and degreestr. parse overwrites every field from a JSONObject,
 * while only uid, nick, iconurl and the follow flag have setters. The three identity methods use
 * different fields. getKey joins nine fields, vtime and online among them. equals compares eight
 * fields, type among them but not vtime or online. hashCode uses uid alone, which stays consistent
 * with equals because equal users always share a uid.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 用户信息。Serializable, for it travels in Intents and inside CommentInfo; parse fills it from a
 * hand-read JSON object with the same keys Gson uses.
 */
public class User implements IKey, Serializable {

    private String uid; //用户id
    private String nick; //昵称
    private String name; //真实姓名
    private String icon; //头像标识，"0"为未上传
    private String iconurl; //头像地址
    private String iconurl2; //大头像地址
    private int type; //用户类型，2为认证用户
    private String gender; //性别 1=男
    private String genderstr;
    private String age;
    private String birthday;
    private String mobile;
    private String intro; //个人简介
    private String company; //所在公司
    private String note; //好友备注
    private String hometown; //家乡
    private String hometownstr;
    private String currentplace; //现居地
    private String currentplacestr;
    private String wishplace; //期望工作地
    private String wishplacestr;
    private String degree; //学历
    private String degreestr;
    private String jobstate; //求职状态
    private String jobstatestr;
    private String ctime; //注册时间
    private String vtime; //来访时间，秒
    private String money; //余额
    private int digiccy; //数字币
    private String accgold; //总金豆
    private String invitenum; //一级邀请人数
    private String invitenum2; //二级邀请人数
    private boolean isFollow; //是否已关注
    private boolean online; //是否在线

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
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

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getIconurl2() {
        return iconurl2;
    }

    public int getType() {
        return type;
    }

    public String getGender() {
        return gender;
    }

    public String getGenderstr() {
        return genderstr;
    }

    public String getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIntro() {
        return intro;
    }

    public String getCompany() {
        return company;
    }

    public String getNote() {
        return note;
    }

    public String getHometown() {
        return hometown;
    }

    public String getHometownstr() {
        return hometownstr;
    }

    public String getCurrentplace() {
        return currentplace;
    }

    public String getCurrentplacestr() {
        return currentplacestr;
    }

    public String getWishplace() {
        return wishplace;
    }

    public String getWishplacestr() {
        return wishplacestr;
    }

    public String getDegree() {
        return degree;
    }

    public String getDegreestr() {
        return degreestr;
    }

    public String getJobstate() {
        return jobstate;
    }

    public String getJobstatestr() {
        return jobstatestr;
    }

    public String getCtime() {
        return ctime;
    }

    public String getVtime() {
        return vtime;
    }

    public String getMoney() {
        return money;
    }

    public int getDigiccy() {
        return digiccy;
    }

    public String getAccgold() {
        return accgold;
    }

    public String getInvitenum() {
        return invitenum;
    }

    public String getInvitenum2() {
        return invitenum2;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Fills the fields from one JSON object of the back end, key by key; a missing key leaves
     * the default of opt*: "" for strings, 0 for numbers, false for flags.
     */
    public void parse(JSONObject json) {
        // optString turns a number into its text, so a numeric uid such as 1024 becomes "1024"; a
        // JSON null value becomes the string "null", not "".
        uid = json.optString("uid");
        nick = json.optString("nick");
        name = json.optString("name");
        icon = json.optString("icon");
        iconurl = json.optString("iconurl");
        iconurl2 = json.optString("iconurl2");
        // optInt also accepts a numeric string such as "2"; any other value, or a missing key,
        // gives 0.
        type = json.optInt("type");
        gender = json.optString("gender");
        genderstr = json.optString("genderstr");
        age = json.optString("age");
        birthday = json.optString("birthday");
        mobile = json.optString("mobile");
        intro = json.optString("intro");
        company = json.optString("company");
        note = json.optString("note");
        hometown = json.optString("hometown");
        hometownstr = json.optString("hometownstr");
        currentplace = json.optString("currentplace");
        currentplacestr = json.optString("currentplacestr");
        wishplace = json.optString("wishplace");
        wishplacestr = json.optString("wishplacestr");
        degree = json.optString("degree");
        degreestr = json.optString("degreestr");
        jobstate = json.optString("jobstate");
        jobstatestr = json.optString("jobstatestr");
        ctime = json.optString("ctime");
        vtime = json.optString("vtime");
        money = json.optString("money");
        digiccy = json.optInt("digiccy");
        accgold = json.optString("accgold");
        invitenum = json.optString("invitenum");
        invitenum2 = json.optString("invitenum2");
        // optBoolean also accepts the strings "true" and "false" in any case; any other value
        // gives false.
        isFollow = json.optBoolean("isFollow");
        online = json.optBoolean("online");
    }

    /**
     * Joins the shown values with no separator; a null field appears as "null". A change of nick,
     * picture, intro, note, visit time or follow/online state gives another key.
     */
    @Override
    public String getKey() {
        return uid + nick + icon + iconurl + intro + note + vtime + isFollow + online;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain User.
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;
        // TextUtils.equals treats two nulls as equal. Name, mobile, vtime, online and the other
        // profile details are left out, so two users that differ only there compare equal.
        return TextUtils.equals(uid, user.uid) &&
                TextUtils.equals(nick, user.nick) &&
                TextUtils.equals(icon, user.icon) &&
                TextUtils.equals(iconurl, user.iconurl) &&
                type == user.type &&
                TextUtils.equals(intro, user.intro) &&
                TextUtils.equals(note, user.note) &&
                isFollow == user.isFollow;
    }

    @Override
    public int hashCode() {
        // Users with the same uid but another nick share a hash bucket yet still differ under
        // equals; a null uid hashes to 0.
        return uid != null ? uid.hashCode() : 0;
    }
}
