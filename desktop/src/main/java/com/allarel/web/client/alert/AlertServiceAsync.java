/*
 * Client-side counterpart of AlertService for GWT RPC: each method keeps the same name and
 * parameters, returns nothing, and adds an AsyncCallback typed with the boxed result, so a boolean
 * arrives as Boolean and any value only once the server replies.
 */
package com.allarel.web.client.alert;

import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.web.common.AlertScriptModel;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;
import java.util.List;

public interface AlertServiceAsync {
    void getAlerts(PagingLoadConfig config, AsyncCallback<PagingLoadResult<Alert>> asyncCallback);

    void getAlertSettings(long agentId, AsyncCallback<AlertSettings> asyncCallback);

    public void removeAlerts(List<Long> ids, AsyncCallback<Boolean> asyncCallback);

    public void saveDefaultAlertSettings(AlertSettings settings, AsyncCallback<String> asyncCallback);

    public void getDefaultAlertSettings(AsyncCallback<AlertSettings> asyncCallback);

    public void removeAlerts(Date startTime, Date endTime, AsyncCallback<Boolean> asyncCallback);

    /**
     * The scripts panel's proxy calls this for every page load and passes the result straight to
     * its loader.
     */
    public void getAlertScripts(long agentId, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<AlertScriptModel>> asyncCallback);

    public void getAlertScript(long scriptId, AsyncCallback<AlertScriptModel> asyncCallback);

    public void addAlertScript(AlertScriptModel script, AsyncCallback<Boolean> asyncCallback);

    public void removeAlertScript(long scriptId, AsyncCallback<Boolean> asyncCallback);

    /**
     * The scripts panel sends every id to delete here in one call and treats a false result as
     * failure.
     */
    public void deleteAlertScripts(List<Long> ids, AsyncCallback<Boolean> asyncCallback);
}
