/*
 * Pairs a job reminder with its job. Of all the fields, only remind can be changed after the
 * object is built.
 */
package com.vallelin.work.model;

/**
 * 职位提醒
 */
public class Remind implements IKey {

    private String jobid;
    private String ctime;
    private int remind; //1=已提醒
    private Job jobInfo;

    public String getJobid() {
        return jobid;
    }

    public String getCtime() {
        return ctime;
    }

    public int getRemind() {
        return remind;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public Job getJobInfo() {
        return jobInfo;
    }

    @Override
    public String getKey() {
        // The key joins jobid, ctime and remind. Calling setRemind to change 0 to 1 changes the
        // key's last character, so a row's key changes once it is marked as reminded.
        return jobid + ctime + remind;
    }
}
