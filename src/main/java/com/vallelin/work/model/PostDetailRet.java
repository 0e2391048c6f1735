/*
 * Pairs a ret code with one Post; toString prints both, using Post's own toString, or null when
 * postInfo is unset.
 */
package com.vallelin.work.model;

public class PostDetailRet {
    private int ret;
    private Post postInfo;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public Post getPostInfo() {
        return postInfo;
    }

    public void setPostInfo(Post postInfo) {
        this.postInfo = postInfo;
    }

    @Override
    public String toString() {
        return "PostDetailRet{" +
                "ret=" + ret +
                ", postInfo=" + postInfo +
                '}';
    }
}
