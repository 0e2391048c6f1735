/*
 * Stores one user's login state, profile fields, notification counters, gold balance, drafts and
 * attendance settings as key–value pairs in one private SharedPreferences file. A single shared
 * editor handles every write, and each setter commits right away, so a getter called afterwards
 * sees the new value. Each getter returns a fixed default when its key is missing. A few keys are
 * built from a caller's id or tag name, and several getters combine other stored values instead of
 * reading one key.
 */
package com.vallelin.work.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallelin.work.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SharePreferenceUtil {

	/**
	 * Opened once in the constructor. The file name passed there decides which preferences file
	 * every later read uses.
	 */
	private SharedPreferences mPreferences;
	/**
	 * One editor is kept and reused for all writes rather than calling edit() each time; every
	 * setter puts its value and then commits it through this same object.
	 */
	private SharedPreferences.Editor mEditor;
	/**
	 * Holds the instance created by the first getInstance call.
	 */
	private static SharePreferenceUtil mInstance;
	private Context mContext;

	/**
	 * The constructor is public, so callers can also build separate instances bound to other
	 * preference file names alongside the shared one.
	 */
	public SharePreferenceUtil(Context context, String name) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}

	/**
	 * The first call decides the context and file name. Later calls return that same object even
	 * if they pass a different name. The method is synchronized so two threads cannot both see
	 * null and create two instances.
	 */
	public static synchronized SharePreferenceUtil getInstance(Context context,
			String name) {
		if (mInstance == null) {
			mInstance = new SharePreferenceUtil(context, name);
		}
		return mInstance;
	}

	public void setUid(String uid) {
		mEditor.putString("uid", uid);
		// commit writes to storage synchronously before returning, so the value persists even if
		// the process ends right after this call.
		mEditor.commit();
	}

	public String getUid() {
		// Returns an empty string when no uid has been stored, so callers cannot tell "never set"
		// from "set to empty".
		return mPreferences.getString("uid", "");
	}

	public void setUserToken(String user_token) {
		mEditor.putString("user_token", user_token);
		mEditor.commit();
	}

	public String getUserToken() {
		return mPreferences.getString("user_token", "");
	}

	public void setSnsLogin(boolean snsLogin) {
		mEditor.putBoolean("snsLogin", snsLogin);
		mEditor.commit();
	}

	public boolean getSnsLogin() {
		// Defaults to false until set.
		return mPreferences.getBoolean("snsLogin", false);
	}

	public void setSmsLogin(boolean smsLogin) {
		mEditor.putBoolean("smsLogin", smsLogin);
		mEditor.commit();
	}

	public boolean getSmsLogin() {
		return mPreferences.getBoolean("smsLogin", false);
	}

	public void setNick(String nick) {
		mEditor.putString("nick", nick);
		mEditor.commit();
	}

	public String getNick() {
		return mPreferences.getString("nick", "");
	}

	public void setGender(String gender) {
		mEditor.putString("gender", gender);
		mEditor.commit();
	}

	public String getGender() {
		return mPreferences.getString("gender", "");
	}

	/**
	 * Kept under its own key, separate from "gender"; writing one of the pair does not update the
	 * other.
	 */
	public void setGenderstr(String genderstr) {
		mEditor.putString("genderstr", genderstr);
		mEditor.commit();
	}

	public String getGenderstr() {
		return mPreferences.getString("genderstr", "");
	}

	public void setDisposition(String disposition) {
		mEditor.putString("disposition", disposition);
		mEditor.commit();
	}

	public String getDisposition() {
		return mPreferences.getString("disposition", "");
	}

	public void setDispositionstr(String dispositionstr) {
		mEditor.putString("dispositionstr", dispositionstr);
		mEditor.commit();
	}

	public String getDispositionstr() {
		return mPreferences.getString("dispositionstr", "");
	}

	public void setBirthday(String birthday) {
		mEditor.putString("birthday", birthday);
		mEditor.commit();
	}

	public String getBirthday() {
		return mPreferences.getString("birthday", "");
	}

	public void setIconurl(String iconurl) {
		mEditor.putString("iconurl", iconurl);
		mEditor.commit();
	}

	public String getIconurl() {
		return mPreferences.getString("iconurl", "");
	}

	public void setIcon(String icon) {
		mEditor.putString("icon", icon);
		mEditor.commit();
	}

	public String getIcon() {
		return mPreferences.getString("icon", "");
	}

	public void setIntro(String intro) {
		mEditor.putString("intro", intro);
		mEditor.commit();
	}

	public String getIntro() {
		return mPreferences.getString("intro", "");
	}

	public void setMobile(String mobile) {
		mEditor.putString("mobile", mobile);
		mEditor.commit();
	}

	public String getMobile() {
		return mPreferences.getString("mobile", "");
	}

	public void setPass(String pass) {
		mEditor.putString("pass", pass);
		mEditor.commit();
	}

	public String getPass() {
		return mPreferences.getString("pass", "");
	}
	
	public void setName(String name) {
		mEditor.putString("name", name);
		mEditor.commit();
	}

	public String getName() {
		return mPreferences.getString("name", "");
	}

	public void setDegree(String degree) {
		mEditor.putString("degree", degree);
		mEditor.commit();
	}

	public String getDegree() {
		return mPreferences.getString("degree", "");
	}

	public void setDegreestr(String degreestr) {
		mEditor.putString("degreestr", degreestr);
		mEditor.commit();
	}

	public String getDegreestr() {
		return mPreferences.getString("degreestr", "");
	}

	public void setHometown(String hometown) {
		mEditor.putString("hometown", hometown);
		mEditor.commit();
	}

	public String getHometown() {
		return mPreferences.getString("hometown", "");
	}

	public void setHometownstr(String hometownstr) {
		mEditor.putString("hometownstr", hometownstr);
		mEditor.commit();
	}

	public String getHometownstr() {
		return mPreferences.getString("hometownstr", "");
	}

	public void setJobstate(String jobstate) {
		mEditor.putString("jobstate", jobstate);
		mEditor.commit();
	}

	public String getJobstate() {
		return mPreferences.getString("jobstate", "");
	}

	public void setJobstatestr(String jobstatestr) {
		mEditor.putString("jobstatestr", jobstatestr);
		mEditor.commit();
	}

	public String getJobstatestr() {
		return mPreferences.getString("jobstatestr", "");
	}

	public void setCurrentplace(String currentplace) {
		mEditor.putString("currentplace", currentplace);
		mEditor.commit();
	}

	public String getCurrentplace() {
		return mPreferences.getString("currentplace", "");
	}

	public void setCurrentplacestr(String currentplacestr) {
		mEditor.putString("currentplacestr", currentplacestr);
		mEditor.commit();
	}

	public String getCurrentplacestr() {
		return mPreferences.getString("currentplacestr", "");
	}

	public void setWishplace(String wishplace) {
		mEditor.putString("wishplace", wishplace);
		mEditor.commit();
	}

	public String getWishplace() {
		return mPreferences.getString("wishplace", "");
	}

	public void setWishplacestr(String wishplacestr) {
		mEditor.putString("wishplacestr", wishplacestr);
		mEditor.commit();
	}

	public String getWishplacestr() {
		return mPreferences.getString("wishplacestr", "");
	}

	public void setType(String type) {
		mEditor.putString("type", type);
		mEditor.commit();
	}

	public String getType() {
		return mPreferences.getString("type", "");
	}
	
	public void setNoticeRemind(boolean noticeRemind){
		mEditor.putBoolean("noticeRemind", noticeRemind);
		mEditor.commit();
	}

	public boolean getNoticeRemind() {
		// Unlike the other booleans here, this one defaults to true, so reminders are on until
		// explicitly turned off.
		return mPreferences.getBoolean("noticeRemind", true);
	}
	
	public void setNoticeNum(int noticeNum){
		mEditor.putInt("noticeNum", noticeNum);
		mEditor.commit();
	}

	public int getNoticeNum() {
		// Built from the four per-category counters rather than read from one key. For example,
		// system 2, job 0, forum 3 and message 1 give 6. The friend-request count is not part of
		// this total.
		return getSystemNoticeNum() + getJobNoticeNum() + getForumNoticeNum() + getMessageNoticeNum();
	}
	
	public void setSystemNoticeNum(int systemNoticeNum){
		mEditor.putInt("systemNoticeNum", systemNoticeNum);
		mEditor.commit();
	}

	public int getSystemNoticeNum() {
		return mPreferences.getInt("systemNoticeNum", 0);
	}
	
	public void setJobNoticeNum(int jobNoticeNum){
		mEditor.putInt("jobNoticeNum", jobNoticeNum);
		mEditor.commit();
	}

	public int getJobNoticeNum() {
		return mPreferences.getInt("jobNoticeNum", 0);
	}
	
	public void setForumNoticeNum(int forumNoticeNum){
		mEditor.putInt("forumNoticeNum", forumNoticeNum);
		mEditor.commit();
	}

	public int getForumNoticeNum() {
		return mPreferences.getInt("forumNoticeNum", 0);
	}
	
	public void setMessageNoticeNum(int messageNoticeNum){
		mEditor.putInt("messageNoticeNum", messageNoticeNum);
		mEditor.commit();
	}

	public int getMessageNoticeNum() {
		return mPreferences.getInt("messageNoticeNum", 0);
	}
	
	public void setFriendRequestNum(int friendRequestNum){
		mEditor.putInt("friendRequestNum", friendRequestNum);
		mEditor.commit();
	}

	public int getFriendRequestNum() {
		return mPreferences.getInt("friendRequestNum", 0);
	}
	
	/**
	 * Lifetime total of gold earned; only earnGold raises it, and costGold leaves it unchanged.
	 */
	public void setAccgold(int accgold){
		mEditor.putInt("accgold", accgold);
		mEditor.commit();
	}

	public int getAccgold() {
		return mPreferences.getInt("accgold", 0);
	}

	public void setNowgold(int nowgold){
		mEditor.putInt("nowgold", nowgold);
		mEditor.commit();
	}

	public int getNowgold() {
		return mPreferences.getInt("nowgold", 0);
	}

	/**
	 * Raises both the current and the accumulated balance. For example, with nowgold 10 and
	 * accgold 50, earnGold(5) stores 15 and 55. These are two separate commits, so nowgold is
	 * written before accgold.
	 */
	public void earnGold(int num){
		setNowgold(getNowgold() + num);
		setAccgold(getAccgold() + num);
	}

	public void costGold(int num){
		// Only the current balance drops. Nothing stops it from going below zero: 3 minus 5 stores
		// -2.
		setNowgold(getNowgold() - num);
	}

	public void setRank(int rank){
		mEditor.putInt("rank", rank);
		mEditor.commit();
	}

	public int getRank() {
		return mPreferences.getInt("rank", 0);
	}

	public void setCityName(String cityName){
		mEditor.putString("cityName", cityName);
		mEditor.commit();
	}

	public String getCityName() {
		// The fallback city comes from a string resource looked up on each call, so it follows the
		// device locale until a city name is saved.
		return mPreferences.getString("cityName", mContext.getString(R.string.default_city_name));
	}

	public void setPosition(String position){
		mEditor.putString("position", position);
		mEditor.commit();
	}

	public String getPosition() {
		return mPreferences.getString("position", "");
	}

	public void setCityid(String cityid){
		mEditor.putString("cityid", cityid);
		mEditor.commit();
	}

	public String getCityid() {
		return mPreferences.getString("cityid", "");
	}

	//存入本地，每个标签对应的次数
	public void setJobTag(HashMap<String, Integer> tags) {
		// Every tag name becomes a raw key in the same file as all the other settings, so tags
		// share one key space with them. All entries are written first and then saved with a
		// single commit.
		Set<Map.Entry<String, Integer>> set = tags.entrySet();
		for (Map.Entry<String, Integer> entry : set) {
			String key = entry.getKey();
			int value = entry.getValue();
			mEditor.putInt(key, value);
		}
		mEditor.commit();
	}

	//取出本地标签次数
	public int getJobTag(String key) {
		// Returns 0 for a tag that was never recorded.
		return mPreferences.getInt(key, 0);
	}

	//发帖草稿存本地
	public void setPostContent(String postContent){
		mEditor.putString("postContent", postContent);
		mEditor.commit();
	}

	//取出发帖草稿
	public String getPostContent() {
		return mPreferences.getString("postContent", "");
	}

	//评论草稿存本地
	public void setPostComment(String tid, String comment){
		// The key joins a fixed prefix with the post id, so each post keeps its own draft. For
		// example, tid "42" is stored under "postComment42".
		mEditor.putString("postComment" + tid, comment);
		mEditor.commit();
	}

	//取出评论草稿
	public String getPostComment(String tid) {
		return mPreferences.getString("postComment" + tid, "");
	}

	//对话草稿存本地
	public void setDialogueContent(String uid, String content){
		// Each conversation partner gets a separate draft under "dialogueContent" plus their uid.
		// The same prefix pattern is used by getDialogueContent.
		mEditor.putString("dialogueContent" + uid, content);
		mEditor.commit();
	}

	//取出对话草稿
	public String getDialogueContent(String uid) {
		return mPreferences.getString("dialogueContent" + uid, "");
	}

	//是否显示新图标
	public void setShowNewIcon(String key, boolean isShow){
		// The caller's key is used as is, with no prefix, so it must not match any other key in
		// this file.
		mEditor.putBoolean(key, isShow);
		mEditor.commit();
	}

	public boolean isShowNewIcon(String key) {
		// Returns true for any key never written, so a new icon shows until setShowNewIcon stores
		// false.
		return mPreferences.getBoolean(key, true);
	}

	//基本工资
	public void setBasePay(String basePay){
		mEditor.putString("basePay", basePay);
		mEditor.commit();
	}

	public String getBasePay() {
		// The pay values are stored as strings, and the default is the text "0" rather than empty,
		// so callers parsing it get zero.
		return mPreferences.getString("basePay", "0");
	}

	//小时工资
	public void setHourPay(String hourPay){
		mEditor.putString("hourPay", hourPay);
		mEditor.commit();
	}

	public String getHourPay() {
		return mPreferences.getString("hourPay", "0");
	}

	//考勤日期周期
	public void setPeriodDay(int periodDay){
		mEditor.putInt("periodDay", periodDay);
		mEditor.commit();
	}

	public int getPeriodDay() {
		// The attendance period day defaults to 1 when unset.
		return mPreferences.getInt("periodDay", 1);
	}

	//考勤提醒小时
	public void setRemindHour(int remindHour){
		mEditor.putInt("remindHour", remindHour);
		mEditor.commit();
	}

	public int getRemindHour() {
		// Together with the minute default of 0, the reminder time defaults to 21:00.
		return mPreferences.getInt("remindHour", 21);
	}

	//考勤提醒分钟
	public void setRemindMinute(int remindMinute){
		mEditor.putInt("remindMinute", remindMinute);
		mEditor.commit();
	}

	public int getRemindMinute() {
		return mPreferences.getInt("remindMinute", 0);
	}

	//是否提醒日常考勤
	public void setDayRemind(boolean dayRemind){
		mEditor.putBoolean("dayRemind", dayRemind);
		mEditor.commit();
	}

	public boolean getDayRemind() {
		// The daily attendance reminder is on by default.
		return mPreferences.getBoolean("dayRemind", true);
	}

	//最近搜索
	public void setSearchRecord(String record){
		// The whole search history is one string under the key "record"; any list format inside it
		// is up to the caller.
		mEditor.putString("record", record);
		mEditor.commit();
	}

	public String getSearchRecord() {
		return mPreferences.getString("record", "");
	}

}
