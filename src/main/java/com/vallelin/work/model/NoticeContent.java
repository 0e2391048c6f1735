/*
 * The content a notice points at: object id and type, post id, content and body text, the
 * replied-to user and an image URL, all plain strings.
 */
package com.vallelin.work.model;

/**
 * 通知指向的内容
 */
public class NoticeContent {

    private String oid; //对象id
    private String otype; //对象类型，"5"=回答
    private String postid;
    private String content;
    private String body;
    private String touid; //被回复的用户
    private String imgurl;

    public String getOid() {
        return oid;
    }

    public String getOtype() {
        return otype;
    }

    public String getPostid() {
        return postid;
    }

    public String getContent() {
        return content;
    }

    public String getBody() {
        return body;
    }

    public String getTouid() {
        return touid;
    }

    public String getImgurl() {
        return imgurl;
    }
}
