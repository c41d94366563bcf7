/*
 * Declares the synchronous GWT RPC contract for alerts, per-agent and default alert settings, and
 * alert scripts; AlertServiceAsync mirrors it for client calls.
 */
package com.allarel.web.client.alert;

import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.web.common.AlertScriptModel;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Date;
import java.util.List;

public interface AlertService extends RemoteService {

    public PagingLoadResult<Alert> getAlerts(PagingLoadConfig config);

    public AlertSettings getAlertSettings(long agentId);

    public String saveDefaultAlertSettings(AlertSettings settings);

    public AlertSettings getDefaultAlertSettings();

    /**
     * Two overloads: delete alerts by a list of ids, or by a start and end time.
     */
    public boolean removeAlerts(List<Long> ids);

    public boolean removeAlerts(Date startTime, Date endTime);

    /**
     * Returns one page of an agent's scripts, shaped by the config's offset, limit and sort.
     */
    public PagingLoadResult<AlertScriptModel> getAlertScripts(long agentId, PagingLoadConfig loadConfig);

    public AlertScriptModel getAlertScript(long scriptId);

    public boolean addAlertScript(AlertScriptModel script);

    public boolean removeAlertScript(long scriptId);

    public boolean deleteAlertScripts(List<Long> ids);
}
