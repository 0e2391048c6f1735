/*
 * Holds one conversation entry: owner uid, dialogue id, uids, mid, unread count, open flag, two
 * times, a User for the other side and a Message, with all ids and counts kept as strings. Its
 * IKey key is built from four of these fields, so the key changes when the dialogue, unread count,
 * mid or open flag changes.
 */
package com.vallelin.work.model;

public class Inbox implements IKey {

    private String uid;
    private String dialogueid;
    private String uids;
    private String mid;
    private String unreadnum;
    private String isopen;
    private String ctime;
    private String mtime;

    private User toUserInfo;
    private Message messageInfo;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDialogueid() {
        return dialogueid;
    }

    public void setDialogueid(String dialogueid) {
        this.dialogueid = dialogueid;
    }

    public String getUids() {
        return uids;
    }

    public void setUids(String uids) {
        this.uids = uids;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getUnreadnum() {
        return unreadnum;
    }

    public void setUnreadnum(String unreadnum) {
        this.unreadnum = unreadnum;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getMtime() {
        return mtime;
    }

    public void setMtime(String mtime) {
        this.mtime = mtime;
    }

    public User getToUserInfo() {
        return toUserInfo;
    }

    public void setToUserInfo(User toUserInfo) {
        this.toUserInfo = toUserInfo;
    }

    public Message getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(Message messageInfo) {
        this.messageInfo = messageInfo;
    }

    public String getIsopen() {
        return isopen;
    }

    public void setIsopen(String isopen) {
        this.isopen = isopen;
    }

    /**
     * Joins dialogueid, unreadnum, mid and isopen with no separator, nulls appearing as "null";
     * for dialogueid "12", unreadnum "3", mid "45" and isopen "1" the key is "123451". Times,
     * uids, toUserInfo and messageInfo do not affect it.
     */
    @Override
    public String getKey() {
        return dialogueid + unreadnum + mid + isopen;
    }

    /**
     * toUserInfo and messageInfo print through their own toString methods, or as null when unset.
     */
    @Override
    public String toString() {
        return "Inbox{" +
                "uid='" + uid + '\'' +
                ", dialogueid='" + dialogueid + '\'' +
                ", uids='" + uids + '\'' +
                ", mid='" + mid + '\'' +
                ", unreadnum='" + unreadnum + '\'' +
                ", isopen='" + isopen + '\'' +
                ", ctime='" + ctime + '\'' +
                ", mtime='" + mtime + '\'' +
                ", toUserInfo=" + toUserInfo +
                ", messageInfo=" + messageInfo +
                '}';
    }
}
