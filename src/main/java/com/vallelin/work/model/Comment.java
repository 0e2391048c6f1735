/*
 * Pairs a main post with its list of replies, both of type CommentInfo. getReply creates an empty
 * list when none is present.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class Comment {
    private CommentInfo thread; //主帖
    private List<CommentInfo> reply; // 回复贴

    public CommentInfo getThread() {
        return thread;
    }

    public void setThread(CommentInfo thread) {
        this.thread = thread;
    }

    public List<CommentInfo> getReply() {
        if (reply == null) {
            reply = new ArrayList<CommentInfo>();
        }
        return reply;
    }

    public void setReply(List<CommentInfo> reply) {
        this.reply = reply;
    }

    @Override
    public String toString() {
        // Reads the reply field directly, so it shows null until getReply or setReply has filled
        // it.
        return "Comment{" +
                "thread=" + thread +
                ", reply=" + reply +
                '}';
    }
}
