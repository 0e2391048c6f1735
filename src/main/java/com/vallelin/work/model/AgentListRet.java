/*
 * Pairs a ret code with a list of Staff; getAgentList never returns null, since it stores and
 * returns an empty list the first time it finds none.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class AgentListRet {

    private int ret;
    private List<Staff> agentList;

    public int getRet() {
        return ret;
    }

    public List<Staff> getAgentList() {
        if (agentList == null) {
            agentList = new ArrayList<>();
        }
        return agentList;
    }
}
