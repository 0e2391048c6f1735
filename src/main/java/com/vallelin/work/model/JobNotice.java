/*
 * A job notice: its id, the job id, text and time.
 */
package com.vallelin.work.model;

/**
 * 职位通知
 */
public class JobNotice implements IKey {

    private String noticeid;
    private String jobid;
    private String content;
    private String ctime;

    public String getNoticeid() {
        return noticeid;
    }

    public String getJobid() {
        return jobid;
    }

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }

    /**
     * Joins id, content and time; jobid is left out, so a change to it does not change the key.
     */
    @Override
    public String getKey() {
        return noticeid + content + ctime;
    }
}
