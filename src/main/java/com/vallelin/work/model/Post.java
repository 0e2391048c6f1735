/*
 * Models one post with its author, counters, like flag, and its photo, liker and comment lists.
 * The like count, comment count and like flag have setters, so a screen can update a post in
 * place. getKey folds those same values into its key, so any change to them changes the key. Each
 * list getter stores an empty list on first read, so callers can add to it without a null check.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子
 */
public class Post implements IKey, Serializable {

    private String postid;
    private String uid;
    private String channelid;
    private String name; //频道名称
    private String content;
    private String address;
    private int likenum;
    private int commentnum;
    private int scannum; //浏览数
    private String isLike; //"1"=已赞
    private User userInfo;
    private List<Photo> photoList;
    private List<User> likeUserList;
    private List<CommentInfo> commentList;

    public String getPostid() {
        return postid;
    }

    public String getUid() {
        return uid;
    }

    public String getChannelid() {
        return channelid;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getAddress() {
        return address;
    }

    public int getLikenum() {
        return likenum;
    }

    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }

    public int getCommentnum() {
        return commentnum;
    }

    public void setCommentnum(int commentnum) {
        this.commentnum = commentnum;
    }

    public int getScannum() {
        return scannum;
    }

    public String getIsLike() {
        return isLike;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public List<Photo> getPhotoList() {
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

    public List<CommentInfo> getCommentList() {
        if (commentList == null) {
            commentList = new ArrayList<>();
        }
        return commentList;
    }

    /**
     * Joins id, content and the counters with no separator. The poster's info is not part of it;
     * the lists compare its age apart.
     */
    @Override
    public String getKey() {
        // Null strings print as "null". For example, postid "12", content "hi", likenum 3,
        // commentnum 0, scannum 5 and isLike "1" give "12hi3051". Because nothing separates the
        // parts, different field values can join into the same key.
        return postid + content + likenum + commentnum + scannum + isLike;
    }
}
