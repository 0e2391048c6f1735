/*
 * A serializable job tag with an id and a name; unlike most models here, it has setters for both
 * fields.
 */
package com.vallelin.work.model;

import java.io.Serializable;

/**
 * 职位标签
 */
public class Jobtag implements Serializable {

    private String jobtagid;
    private String name;

    public String getJobtagid() {
        return jobtagid;
    }

    public void setJobtagid(String jobtagid) {
        this.jobtagid = jobtagid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
