/*
 * Carries the extra parameters for a list load of event records: the agent, the log names and a
 * day count, on top of GXT's list load settings.
 */
package com.allarel.web.client;

import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.data.BaseListLoadConfig;

public class WinEventLoadConfig extends BaseListLoadConfig {
    private AgentInfo _agentInfo;
    private String[] _logs;
    /**
     * Stays one when setDays is never called.
     */
    private int _days = 1;
    public AgentInfo getAgentInfo() {
        return _agentInfo;
    }
    public void setAgentInfo(AgentInfo agentInfo) {
        this._agentInfo = agentInfo;
    }
    public String[] getLogs() {
        return _logs;
    }
    public void setLogs(String[] logs) {
        this._logs = logs;
    }
    public int getDays() {
        return _days;
    }
    public void setDays(int d) {
        this._days = d;
    }
}
