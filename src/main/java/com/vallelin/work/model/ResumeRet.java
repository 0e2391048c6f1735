/*
 * Pairs a ret code with one Resume; toString prints both, using Resume's own toString, or null
 * when resumeInfo is unset.
 */
package com.vallelin.work.model;

public class ResumeRet {
    private int ret;
    private Resume resumeInfo;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public Resume getResumeInfo() {
        return resumeInfo;
    }

    public void setResumeInfo(Resume resumeInfo) {
        this.resumeInfo = resumeInfo;
    }

    @Override
    public String toString() {
        return "ResumeRet{" +
                "ret=" + ret +
                ", resumeInfo=" + resumeInfo +
                '}';
    }
}
