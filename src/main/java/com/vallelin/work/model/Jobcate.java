/*
 * A serializable job category with an id and a name; unlike most models here, it has setters for
 * both fields.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 工种
 */
public class Jobcate implements Serializable {

    private String jobcateid;
    private String name;

    public String getJobcateid() {
        return jobcateid;
    }

    public void setJobcateid(String jobcateid) {
        this.jobcateid = jobcateid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
