/*
 * Links a topicid to a uid, with a creation time and an embedded Topic, and defines equality on
 * those links.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

public class TopicFollow {
    private String topicid;
    private String uid;
    private String ctime;
    private Topic topicInfo;

    public String getTopicid() {
        return topicid;
    }

    public void setTopicid(String topicid) {
        this.topicid = topicid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    /**
     * Creates an empty Topic on demand, so callers always get an object; the field itself stays
     * null until this runs or the setter is called.
     */
    public Topic getTopicInfo() {
        if (topicInfo == null)
            topicInfo = new Topic();

        return topicInfo;
    }

    public void setTopicInfo(Topic topicInfo) {
        this.topicInfo = topicInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (getClass() != obj.getClass())
            return false;

        // TextUtils.equals treats two nulls as equal, and ctime is not compared. topicInfo is read
        // from the field rather than the getter, so a null Topic equals only another null one.
        TopicFollow p = (TopicFollow) obj;
        if (!TextUtils.equals(topicid, p.topicid) || !TextUtils.equals(uid, p.uid)
                || (topicInfo == null ? p.topicInfo != null : !topicInfo.equals(p.topicInfo)))
            return false;

        return true;
    }
}
