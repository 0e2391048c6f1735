/*
 * Describes a store agent, with value equality over the name, avatar link, phone number and
 * off-work flag.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 门店经纪人
 */
public class Staff implements Serializable {

    private String agentname;
    private String iconurl;
    private String mobile;
    private String offwork; //"1"=下班

    public String getAgentname() {
        return agentname;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOffwork() {
        return offwork;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Staff staff = (Staff) o;
        // TextUtils.equals is null-safe, so two agents with the same null fields compare equal.
        return TextUtils.equals(agentname, staff.agentname) &&
                TextUtils.equals(iconurl, staff.iconurl) &&
                TextUtils.equals(mobile, staff.mobile) &&
                TextUtils.equals(offwork, staff.offwork);
    }

    @Override
    public int hashCode() {
        // The hash uses agentname only, so setMobile changes equality but never the hash. Equal
        // agents always share a name and so share a hash, and a null name hashes to 0.
        return agentname != null ? agentname.hashCode() : 0;
    }
}
