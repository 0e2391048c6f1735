/*
 * Holds one video or picture post: author, company, topic, job id, video, cover, width-to-height
 * ratio, likes, photos and liking users. Only the like count and the like flag have setters.
 * Because the post is Serializable, the nested User, the list holders and every Photo in photoList
 * must also be serializable when it is written out. The list getters put an empty list in place of
 * null, so callers can add to the returned list and the post keeps the change.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频或图片动态
 */
public class VideoPost implements Serializable {

    private String vpostid;
    private String uid;
    private String content;
    private String ctime;
    private int companyid;
    private String companyname;
    private int topicid;
    private String topicname;
    private String jobid;
    private int videoid;
    private String videourl;
    private int vphotoid; //封面
    private String vphotourl;
    private float ratio; //宽高比
    private int likenum;
    private boolean isLike;
    private User userInfo;
    private List<Photo> photoList;
    private List<User> likeUserList;

    public String getVpostid() {
        return vpostid;
    }

    public String getUid() {
        return uid;
    }

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }

    public int getCompanyid() {
        return companyid;
    }

    public String getCompanyname() {
        return companyname;
    }

    public int getTopicid() {
        return topicid;
    }

    public String getTopicname() {
        return topicname;
    }

    public String getJobid() {
        return jobid;
    }

    public int getVideoid() {
        return videoid;
    }

    public String getVideourl() {
        return videourl;
    }

    public int getVphotoid() {
        return vphotoid;
    }

    public String getVphotourl() {
        return vphotourl;
    }

    public float getRatio() {
        return ratio;
    }

    public int getLikenum() {
        return likenum;
    }

    /**
     * Neither like setter touches likeUserList, so the count and the list of likers can disagree
     * until the post is filled again.
     */
    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public List<Photo> getPhotoList() {
        // The new list is stored in the field, so later calls return the same instance.
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    public List<User> getLikeUserList() {
        if (likeUserList == null) {
            likeUserList = new ArrayList<>();
        }
        return likeUserList;
    }
}
