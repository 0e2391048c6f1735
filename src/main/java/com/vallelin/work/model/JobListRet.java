/*
 * A job-list reply: a return code and four lists: jobs, typed jobs, headlines and filter entries.
 * Each getter creates its list empty on first call and returns that same list afterwards, so
 * callers can iterate or add without null checks, and changes persist in the object.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class JobListRet {

    private int ret;
    private List<Job> jobList;
    private List<Job> typeJobList;
    private List<Headline> headlineList;
    private List<JobFilter> filterList;

    public int getRet() {
        return ret;
    }

    public List<Job> getJobList() {
        if (jobList == null) {
            jobList = new ArrayList<>();
        }
        return jobList;
    }

    public List<Job> getTypeJobList() {
        if (typeJobList == null) {
            typeJobList = new ArrayList<>();
        }
        return typeJobList;
    }

    public List<Headline> getHeadlineList() {
        if (headlineList == null) {
            headlineList = new ArrayList<>();
        }
        return headlineList;
    }

    public List<JobFilter> getFilterList() {
        if (filterList == null) {
            filterList = new ArrayList<>();
        }
        return filterList;
    }
}
