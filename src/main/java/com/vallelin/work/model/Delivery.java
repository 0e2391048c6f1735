/*
 * One application record: the job id, the time, a state where 1 means expired, and the job
 * details; time and state can be changed in place.
 */
package com.vallelin.work.model;

/**
 * 投递记录
 */
public class Delivery implements IKey {

    private String jobid;
    private String ctime; //投递时间
    private int state; //1=已过期
    private Job jobInfo;

    public String getJobid() {
        return jobid;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Job getJobInfo() {
        return jobInfo;
    }

    /**
     * Joins id, time and state, so a state change gives a new key; with jobid "7", ctime null and
     * state 1 it is "7null1".
     */
    @Override
    public String getKey() {
        return jobid + ctime + state;
    }
}
