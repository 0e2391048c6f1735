/*
 * Keeps the logged-in user's profile, login flags, notice counters, gold balance, location, text
 * drafts and clock-in settings in one private SharedPreferences file. getInstance returns a single
 * shared object opened on the file named in the first call. Each setter writes one key through the
 * shared editor and commits at once, and each getter reads that key with its own fallback value. A
 * few methods, such as getTotalNoticeNum and the gold helpers, are built from these single-key
 * accessors.
 */
package com.vallelin.work.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.vallelin.work.R;

public class UserPrefs {

    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static UserPrefs instance;

    private Context appContext;
    private SharedPreferences prefs;
    /**
     * A single Editor kept for the whole lifetime of the object and shared by every setter; each
     * setter commits right after its own put.
     */
    private SharedPreferences.Editor editor;

    /**
     * Public, so constructing one directly opens a separate object on any file name, outside the
     * shared instance. The lint suppression covers the edit() call, which is not committed here.
     */
    @SuppressLint("CommitPrefEdits")
    public UserPrefs(Context context, String name) {
        // The application context is kept instead of the caller's, so the shared instance does not
        // hold an Activity; getCityName later uses it to read a string resource.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The name is used only on the first call; later calls get the first instance back, whatever
     * name they pass.
     */
    public synchronized static UserPrefs getInstance(Context context, String name) {
        if (instance == null) {
            instance = new UserPrefs(context, name);
        }
        return instance;
    }

    public void setMainTerm(boolean isMain) {
        editor.putBoolean("main_term", isMain);
        // commit() writes to disk synchronously on the calling thread; its boolean result is not
        // checked.
        editor.commit();
    }

    public boolean isMainTerm() {
        // Reads false when the key has never been written.
        return prefs.getBoolean("main_term", false);
    }

    //登录用户id
    public void setUid(String uid) {
        editor.putString("uid", uid);
        editor.commit();
    }

    public String getUid() {
        // Reads an empty string when no uid has been stored, as do the other string getters that
        // fall back to "".
        return prefs.getString("uid", "");
    }

    //用户token
    public void setUserToken(String userToken) {
        editor.putString("user_token", userToken);
        editor.commit();
    }

    public String getUserToken() {
        return prefs.getString("user_token", "");
    }

    //第三方登录
    public void setSnsLogin(boolean snsLogin) {
        editor.putBoolean("snsLogin", snsLogin);
        editor.commit();
    }

    public void setWxOpenid(String wxOpenid) {
        editor.putString("wxOpenid", wxOpenid);
        editor.commit();
    }

    public String getWxOpenid() {
        return prefs.getString("wxOpenid", "");
    }

    public void setWxNick(String wxNick) {
        editor.putString("wxNick", wxNick);
        editor.commit();
    }

    public String getWxNick() {
        return prefs.getString("wxNick", "");
    }

    //支付宝登录
    public void setAlipayUserid(String alipayUserid) {
        editor.putString("alipay_userid", alipayUserid);
        editor.commit();
    }

    public String getAlipayUserid() {
        return prefs.getString("alipay_userid", "");
    }

    public void setAliNick(String aliNick) {
        editor.putString("aliNick", aliNick);
        editor.commit();
    }

    public String getAliNick() {
        return prefs.getString("aliNick", "");
    }

    // 是否手机号登录
    public void setSmsLogin(boolean smsLogin) {
        editor.putBoolean("smsLogin", smsLogin);
        editor.commit();
    }

    // 昵称
    public void setNick(String nick) {
        editor.putString("nick", nick);
        editor.commit();
    }

    public String getNick() {
        return prefs.getString("nick", "");
    }

    // 性别
    public void setGender(String gender) {
        editor.putString("gender", gender);
        editor.commit();
    }

    public String getGender() {
        return prefs.getString("gender", "");
    }

    // 性别字符串
    public void setGenderstr(String genderstr) {
        editor.putString("genderstr", genderstr);
        editor.commit();
    }

    public String getGenderstr() {
        return prefs.getString("genderstr", "");
    }

    // 生日
    public void setBirthday(String birthday) {
        editor.putString("birthday", birthday);
        editor.commit();
    }

    public String getBirthday() {
        return prefs.getString("birthday", "");
    }

    public void setCtime(String ctime) {
        editor.putString("ctime", ctime);
        editor.commit();
    }

    public String getCtime() {
        return prefs.getString("ctime", "");
    }

    // 头像小图
    public void setIconurl(String iconurl) {
        editor.putString("iconurl", iconurl);
        editor.commit();
    }

    public String getIconurl() {
        return prefs.getString("iconurl", "");
    }

    // 头像大图
    public void setIconurl2(String iconurl2) {
        editor.putString("iconurl2", iconurl2);
        editor.commit();
    }

    public String getIconurl2() {
        return prefs.getString("iconurl2", "");
    }

    // 头像地址
    public void setIcon(String icon) {
        editor.putString("icon", icon);
        editor.commit();
    }

    public String getIcon() {
        return prefs.getString("icon", "");
    }

    // 个人描述
    public void setIntro(String intro) {
        editor.putString("intro", intro);
        editor.commit();
    }

    public String getIntro() {
        return prefs.getString("intro", "");
    }

    // 登录手机号码
    public void setMobile(String mobile) {
        editor.putString("mobile", mobile);
        editor.commit();
    }

    public String getMobile() {
        return prefs.getString("mobile", "");
    }

    // 登录密码
    public void setPass(String pass) {
        editor.putString("pass", pass);
        editor.commit();
    }

    public String getPass() {
        return prefs.getString("pass", "");
    }

    // 真实姓名
    public void setName(String name) {
        editor.putString("name", name);
        editor.commit();
    }

    public String getName() {
        return prefs.getString("name", "");
    }

    // 学历编码及其字符串
    public void setDegree(String degree) {
        // The code and its display string are kept under separate keys; nothing here keeps the two
        // in step, so callers set both.
        editor.putString("degree", degree);
        editor.commit();
    }

    public void setDegreestr(String degreestr) {
        editor.putString("degreestr", degreestr);
        editor.commit();
    }

    // 家乡编码 并 获取其字符串
    public void setHometown(String hometown) {
        editor.putString("hometown", hometown);
        editor.commit();
    }

    public void setHometownstr(String hometownstr) {
        editor.putString("hometownstr", hometownstr);
        editor.commit();
    }

    public String getHometownstr() {
        return prefs.getString("hometownstr", "");
    }

    // 求职状态编码及其字符串
    public void setJobstate(String jobstate) {
        editor.putString("jobstate", jobstate);
        editor.commit();
    }

    public void setJobstatestr(String jobstatestr) {
        editor.putString("jobstatestr", jobstatestr);
        editor.commit();
    }

    // 目前所在地编码 并 获取其字符串
    public void setCurrentplace(String currentplace) {
        editor.putString("currentplace", currentplace);
        editor.commit();
    }

    public void setCurrentplacestr(String currentplacestr) {
        editor.putString("currentplacestr", currentplacestr);
        editor.commit();
    }

    public String getCurrentplacestr() {
        return prefs.getString("currentplacestr", "");
    }

    // 求职意向地编码 并 获取其字符串
    public void setWishplace(String wishplace) {
        editor.putString("wishplace", wishplace);
        editor.commit();
    }

    public void setWishplacestr(String wishplacestr) {
        editor.putString("wishplacestr", wishplacestr);
        editor.commit();
    }

    public String getWishplacestr() {
        return prefs.getString("wishplacestr", "");
    }

    // 求职类型编码
    public void setType(String type) {
        editor.putString("type", type);
        editor.commit();
    }

    //是否通知提醒
    public void setNoticeRemind(boolean noticeRemind) {
        editor.putBoolean("noticeRemind", noticeRemind);
        editor.commit();
    }

    public boolean isNoticeRemind() {
        // Defaults to true, so reminders stay on until they are explicitly turned off.
        return prefs.getBoolean("noticeRemind", true);
    }

    // 各种类型消息数
    public void setNoticeNum(int num) {
        // Stored under its own key, which is not one of the counters that getTotalNoticeNum adds
        // up.
        editor.putInt("noticeNum", num);
        editor.commit();
    }

    /**
     * Adds the system, job, forum, message, comment and like counters; friend requests, answerNum,
     * followAnswerNum and noticeNum are left out. For example, 2 system, 1 comment and 3 like
     * notices give 6.
     */
    public int getTotalNoticeNum() {
        return getSystemNoticeNum() + getJobNoticeNum() + getForumNoticeNum() + getMessageNoticeNum() + getCommentNoticeNum() + getLikeNoticeNum();
    }

    public void setSystemNoticeNum(int systemNoticeNum) {
        editor.putInt("systemNoticeNum", systemNoticeNum);
        editor.commit();
    }

    public int getSystemNoticeNum() {
        return prefs.getInt("systemNoticeNum", 0);
    }

    public void setJobNoticeNum(int jobNoticeNum) {
        editor.putInt("jobNoticeNum", jobNoticeNum);
        editor.commit();
    }

    public int getJobNoticeNum() {
        return prefs.getInt("jobNoticeNum", 0);
    }

    public void setForumNoticeNum(int forumNoticeNum) {
        editor.putInt("forumNoticeNum", forumNoticeNum);
        editor.commit();
    }

    public int getForumNoticeNum() {
        return prefs.getInt("forumNoticeNum", 0);
    }

    public void setMessageNoticeNum(int messageNoticeNum) {
        editor.putInt("messageNoticeNum", messageNoticeNum);
        editor.commit();
    }

    public int getMessageNoticeNum() {
        return prefs.getInt("messageNoticeNum", 0);
    }

    // 加好友请求消息数
    public void setFriendRequestNum(int friendRequestNum) {
        // Kept apart from the counters that make up getTotalNoticeNum.
        editor.putInt("friendRequestNum", friendRequestNum);
        editor.commit();
    }

    public int getFriendRequestNum() {
        return prefs.getInt("friendRequestNum", 0);
    }

    // 评论消息数
    public void setCommentNoticeNum(int commentNoticeNum) {
        editor.putInt("commentNoticeNum", commentNoticeNum);
        editor.commit();
    }

    public int getCommentNoticeNum() {
        return prefs.getInt("commentNoticeNum", 0);
    }

    public void setLikeNoticeNum(int likeNoticeNum) {
        editor.putInt("likeNoticeNum", likeNoticeNum);
        editor.commit();
    }

    public int getLikeNoticeNum() {
        return prefs.getInt("likeNoticeNum", 0);
    }

    //我的回答新答案数
    public void setAnswerNum(int answerNum) {
        // Counted on its own; it does not feed into getTotalNoticeNum.
        editor.putInt("answerNum", answerNum);
        editor.commit();
    }

    public int getAnswerNum() {
        return prefs.getInt("answerNum", 0);
    }

    //我的回答更新的用户名
    public void setAnswerUser(String answerUser) {
        editor.putString("answerUser", answerUser);
        editor.commit();
    }

    public String getAnswerUser() {
        return prefs.getString("answerUser", "");
    }

    //关注的帖子新回帖
    public void setFollowAnswerNum(int followAnswerNum) {
        // Also outside getTotalNoticeNum, with its matching user name stored under
        // followAnswerUser.
        editor.putInt("followAnswerNum", followAnswerNum);
        editor.commit();
    }

    public int getFollowAnswerNum() {
        return prefs.getInt("followAnswerNum", 0);
    }

    //关注的帖子新回帖的用户名
    public void setFollowAnswerUser(String followAnswerUser) {
        editor.putString("followAnswerUser", followAnswerUser);
        editor.commit();
    }

    public String getFollowAnswerUser() {
        return prefs.getString("followAnswerUser", "");
    }


    // 累计获取的金币数
    public void setAccgold(int accgold) {
        // The lifetime total, which only addGold raises; deductGold leaves it unchanged.
        editor.putInt("accgold", accgold);
        editor.commit();
    }

    public int getAccgold() {
        return prefs.getInt("accgold", 0);
    }

    // 当前剩余金币数
    public void setNowgold(int nowgold) {
        editor.putInt("nowgold", nowgold);
        editor.commit();
    }

    public int getNowgold() {
        return prefs.getInt("nowgold", 0);
    }

    /**
     * Raises both the current balance and the lifetime total, with two separate commits that each
     * read the stored value again. For example, nowgold 50 and accgold 200 plus 30 give 80 and
     * 230.
     */
    public void addGold(int amount) {
        setNowgold(getNowgold() + amount);
        setAccgold(getAccgold() + amount);
    }

    /**
     * Lowers only the current balance, with no lower bound: nowgold 20 minus 30 stores -10.
     */
    public void deductGold(int amount) {
        setNowgold(getNowgold() - amount);
    }

    // 排行
    public void setRank(int rank) {
        editor.putInt("rank", rank);
        editor.commit();
    }

    public int getRank() {
        return prefs.getInt("rank", 0);
    }

    // 定位得到的城市名字
    public void setCityName(String cityName) {
        editor.putString("cityName", cityName);
        editor.commit();
    }

    public String getCityName() {
        // The fallback is a string resource, read through the application context each time the
        // key is missing.
        return prefs.getString("cityName", appContext.getString(R.string.default_city_name));
    }

    // 定位得到的位置
    public void setPosition(String position) {
        editor.putString("position", position);
        editor.commit();
    }

    public String getPosition() {
        return prefs.getString("position", "");
    }

    // 城市cityid
    public void setCityid(String cityid) {
        editor.putString("cityid", cityid);
        editor.commit();
    }

    // 发帖的内容
    public void setPostContent(String postContent) {
        editor.putString("postContent", postContent);
        editor.commit();
    }

    public String getPostContent() {
        return prefs.getString("postContent", "");
    }

    // 帖子评论的内容
    public String getPostComment(String postId) {
        // One draft per post, stored under "postComment" followed by the post id, for example
        // "postComment42".
        return prefs.getString("postComment" + postId, "");
    }

    // 聊天界面的输入内容
    public void setDialogueContent(String user, String dialogueContent) {
        // One draft per chat partner, keyed by "dialogueContent" plus the user string; a null user
        // becomes the text "null" in the key through string concatenation.
        editor.putString("dialogueContent" + user, dialogueContent);
        editor.commit();
    }

    public String getDialogueContent(String user) {
        return prefs.getString("dialogueContent" + user, "");
    }

    // 基准工资
    public void setBasePay(String basePay) {
        editor.putString("basePay", basePay);
        editor.commit();
    }

    public String getBasePay() {
        // Pay amounts are stored as strings; the "0" fallback gives callers that parse the value a
        // zero instead of an empty string.
        return prefs.getString("basePay", "0");
    }

    // 加班时薪
    public void setHourPay(String hourPay) {
        editor.putString("hourPay", hourPay);
        editor.commit();
    }

    public String getHourPay() {
        return prefs.getString("hourPay", "0");
    }

    // 打卡周期，为多少天一个周期
    public void setPeriodDay(int periodDay) {
        editor.putInt("periodDay", periodDay);
        editor.commit();
    }

    public int getPeriodDay() {
        // Defaults to a period of one day when none has been set.
        return prefs.getInt("periodDay", 1);
    }

    // 打卡提醒 小时 默认21点
    public void setRemindHour(int remindHour) {
        editor.putInt("remindHour", remindHour);
        editor.commit();
    }

    public int getRemindHour() {
        // Defaults to hour 21, which together with the minute default of 0 gives a 21:00 reminder.
        return prefs.getInt("remindHour", 21);
    }

    // 打卡提醒 分钟 默认0分
    public void setRemindMinute(int remindMinute) {
        editor.putInt("remindMinute", remindMinute);
        editor.commit();
    }

    public int getRemindMinute() {
        return prefs.getInt("remindMinute", 0);
    }

    //是否提醒当天记录
    public void setDayRemind(boolean dayRemind) {
        editor.putBoolean("dayRemind", dayRemind);
        editor.commit();
    }

    public boolean isDayRemind() {
        // Defaults to true, so the daily reminder is on until it is disabled.
        return prefs.getBoolean("dayRemind", true);
    }

    // 打卡记录
    public void setRecord(String record) {
        // The whole clock-in record is held as one string value; its format is left to the
        // callers.
        editor.putString("record", record);
        editor.commit();
    }

    public String getRecord() {
        return prefs.getString("record", "");
    }

    //视频播放时是否有声音
    public void setVideoVoice(boolean videoVoice) {
        editor.putBoolean("video_voice", videoVoice);
        editor.commit();
    }

    public boolean isVideoVoice() {
        // Defaults to true, so videos play with sound unless the user has switched it off.
        return prefs.getBoolean("video_voice", true);
    }

    // 应用权限设置
    public void setPermission(String key, long requestTime) {
        // Each permission key gets the prefix "permission_", and the value is stored as a long
        // time value.
        editor.putLong("permission_" + key, requestTime);
        editor.commit();
    }

    public long getPermission(String key) {
        // Returns -1 when nothing has been stored for that key, which callers can use to tell
        // "never recorded" apart from a real time.
        return prefs.getLong("permission_" + key, -1);
    }
}
